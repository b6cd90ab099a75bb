/*
 * Delayed job that computes a visit's aggregate result for the visit id passed in its input data.
 * It queues a document upload when that computation says one is needed, and waits by retrying
 * while a GPS search for the same visit is still running.
 */
package com.landator.orderum.background.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.landator.orderum.data.location.VisitGpsCoordinator;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.utils.system.AppUtils;

/**
 * Finalizes the visit result after a delay.
 */
public class FinalizeVisitWorker extends Worker {

    /**
     * Package-private so SyncWorkScheduler writes the visit id under the same key this worker
     * reads.
     */
    static final String INPUT_VISIT_ID = "visit_id";

    private static final String TAG = FinalizeVisitWorker.class.getSimpleName();

    public FinalizeVisitWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long visitId = getInputData().getLong(INPUT_VISIT_ID, 0L);
        // A missing id reads as 0 and fails at once, since retrying cannot supply one.
        if (visitId <= 0) {
            AppUtils.logError(TAG, "Invalid Visit ID");
            return Result.failure();
        }

        AppUtils.logDebug(TAG, "Visit finalization fallback started. VisitId=" + visitId + ", Attempt=" + getRunAttemptCount());

        // While a GPS attempt is active, the aggregate must not be computed early.
        // WorkManager retries this work in a controlled way.
        if (VisitGpsCoordinator.isSearching(visitId)) {
            AppUtils.logDebug(TAG, "GPS is still active. Visit finalization postponed. VisitId=" + visitId);
            // This retry has no attempt limit of its own, so the work keeps returning with growing
            // backoff while the search is active. Each retry here also raises the run attempt
            // count that the catch block below checks.
            return Result.retry();
        }

        try {
            VisitRepository visitRepository = new VisitRepository(getApplicationContext());
            boolean uploadRequired = visitRepository.finalizeVisitAggregate(visitId);
            if (uploadRequired) {
                SyncWorkScheduler.enqueueUpload(getApplicationContext());
            }
            AppUtils.logDebug(TAG, "Visit finalization fallback completed. VisitId=" + visitId + ", UploadRequired=" + uploadRequired);
            return Result.success();
        } catch (Exception exception) {
            AppUtils.logException(TAG, "Visit finalization fallback failed. VisitId=" + visitId, exception);
            // Counts 0 to 2 retry, so an error on the fourth attempt (count 3) fails the work.
            // Earlier GPS postponements count toward this limit too.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
