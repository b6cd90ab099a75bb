/*
 * Static entry points that enqueue and cancel WorkManager jobs for document upload, startup and
 * nightly reference import, daily document cleanup, and per-visit delayed finalization. Each job
 * gets a unique work name, and the existing-work policy chosen for that name decides whether a
 * repeated call chains, keeps or replaces. Network-bound jobs share the connected-network
 * constraint. The two daily jobs use getDelayUntilHour so their first run lands on a fixed local
 * hour.
 */
package com.landator.orderum.background.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class SyncWorkScheduler {
    private static final String TAG_IMPORT_WORK = "sync_reference_import";
    /**
     * Holds the same string as UNIQUE_UPLOAD_WORK. One names the unique chain, and the other is a
     * tag added to each upload request.
     */
    private static final String TAG_UPLOAD_WORK = "sync_upload_documents";

    private static final String UNIQUE_UPLOAD_WORK = "sync_upload_documents";
    private static final String UNIQUE_STARTUP_IMPORT_WORK = "sync_startup_reference_import";
    private static final String UNIQUE_PERIODIC_IMPORT_WORK = "sync_periodic_reference_import";
    private static final String UNIQUE_PERIODIC_CLEANUP_WORK = "document_periodic_cleanup";
    private static final String TAG_CLEANUP_WORK = "document_cleanup";

    /**
     * Local hours of day fed to getDelayUntilHour: 2 for the import and 23 for cleanup.
     */
    private static final int REFERENCE_IMPORT_HOUR_OF_DAY = 2;
    private static final int CLEANUP_HOUR_OF_DAY = 23;

    private static final String UNIQUE_VISIT_FINALIZE_PREFIX = "finalize_visit_";

    /**
     * Each reschedule restarts this 90-second wait, because the old request is replaced rather
     * than kept.
     */
    private static final long VISIT_FINALIZE_DELAY_SECONDS = 90L;

    private SyncWorkScheduler() {
    }

    public static void enqueueUpload(@NonNull Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadDocumentsWorker.class)
                .setConstraints(createNetworkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .addTag(TAG_UPLOAD_WORK)
                .build();

        // APPEND_OR_REPLACE chains a new upload after a pending or running one, so repeated calls
        // run uploads one after another. If the previous work failed or was cancelled, it is
        // replaced instead of blocking the new one.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                UNIQUE_UPLOAD_WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
        );
    }

    public static void enqueueStartupImport(@NonNull Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReferenceImportWorker.class)
                .setConstraints(createNetworkConstraints())
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .addTag(TAG_IMPORT_WORK)
                .build();

        // KEEP ignores this request while an earlier startup import is still enqueued or running,
        // so repeated calls do not stack imports. The 5-second delay comes before the first
        // attempt.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                UNIQUE_STARTUP_IMPORT_WORK,
                ExistingWorkPolicy.KEEP,
                request
        );
    }

    public static void scheduleNightlyImport(@NonNull Context context) {
        long initialDelay = getDelayUntilHour(REFERENCE_IMPORT_HOUR_OF_DAY);

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                ReferenceImportWorker.class,
                1,
                TimeUnit.DAYS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(createNetworkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .addTag(TAG_IMPORT_WORK)
                .build();

        // KEEP leaves an already scheduled periodic import untouched. Changing the hour,
        // constraints or backoff here therefore has no effect where the work already exists.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_IMPORT_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request
        );
    }

    public static void schedulePeriodicDocumentCleanup(@NonNull Context context) {
        long initialDelay = getDelayUntilHour(CLEANUP_HOUR_OF_DAY);

        // Unlike the import and upload jobs, cleanup has no network constraint.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(DocumentCleanupWorker.class, 1, TimeUnit.DAYS)
                        .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                        .addTag(TAG_CLEANUP_WORK)
                        .build();

        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC_CLEANUP_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request
        );
    }

    public static void enqueueDocumentCleanupNow(@NonNull Context context) {
    }

    /**
     * Replaces the visit's existing finalization work with a new one.
     */
    public static void scheduleVisitFinalization(@NonNull Context context, long visitId) {
        // Non-positive ids throw here, whereas cancelVisitFinalization ignores them quietly.
        if (visitId <= 0) {
            throw new IllegalArgumentException("Visit ID must be greater than zero. VisitId=" + visitId);
        }

        Data inputData = new Data.Builder()
                .putLong(FinalizeVisitWorker.INPUT_VISIT_ID, visitId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FinalizeVisitWorker.class)
                .setInputData(inputData)
                .setInitialDelay(VISIT_FINALIZE_DELAY_SECONDS, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();

        // REPLACE policy ensures that only one finalization task remains scheduled per visit.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                getVisitFinalizationWorkName(visitId),
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /**
     * Cancels the visit's pending finalization work.
     */
    public static void cancelVisitFinalization(@NonNull Context context, long visitId) {
        if (visitId <= 0) {
            // Ids that scheduleVisitFinalization would reject can never have work to cancel, so
            // they are skipped.
            return;
        }

        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(
                getVisitFinalizationWorkName(visitId));
    }

    @NonNull
    private static String getVisitFinalizationWorkName(long visitId) {
        // Visit 42 gives "finalize_visit_42". Schedule and cancel both build the name here, so
        // they address the same work.
        return UNIQUE_VISIT_FINALIZE_PREFIX + visitId;
    }

    @NonNull
    private static Constraints createNetworkConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    private static long getDelayUntilHour(int hourOfDay) {
        Calendar now = Calendar.getInstance();
        Calendar target = (Calendar) now.clone();
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // Equal times also roll over, so exactly 02:00:00.000 gives a full day. For example, at
        // 23:30 with hour 2, today's 02:00 is past, so the target moves to tomorrow 02:00 and the
        // delay is 2.5 hours, or 9,000,000 ms.
        if (!target.after(now)) {
            target.add(Calendar.DATE, 1);
        }

        return target.getTimeInMillis() - now.getTimeInMillis();
    }
}
