/*
 * Background job that runs a partial reference-data import through SyncCoordinator and maps the
 * resulting SyncExecutionResult onto a WorkManager result. The SyncTask it creates is kept in a
 * field while the run lasts so that onStopped can cancel it, and the field is cleared when doWork
 * ends.
 */
package com.landator.orderum.background.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.landator.orderum.data.syncdata.SyncCoordinator;
import com.landator.orderum.data.syncdata.SyncExecutionResult;
import com.landator.orderum.data.syncdata.SyncTask;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.system.AppUtils;

public class ReferenceImportWorker extends Worker {
    private static final String TAG = ReferenceImportWorker.class.getSimpleName();

    /**
     * Volatile because onStopped can run on a different thread from doWork and must see the task
     * that doWork created.
     */
    private volatile SyncTask syncTask;

    public ReferenceImportWorker(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppUtils.logDebug(TAG, "Reference import worker started. Attempt: " + getRunAttemptCount());

        try {
            syncTask = new SyncTask(getApplicationContext());

            SyncExecutionResult result = SyncCoordinator.execute(() ->
                    syncTask.run(Const.SYNC_IMPORT_PARTIAL_ID, null)
            );

            AppUtils.logDebug(TAG, "Reference import worker result: " + result);

            // A switch expression over the enum with no default, so adding a SyncExecutionResult
            // constant stops this from compiling until it is mapped. ALREADY_RUNNING retries so
            // the import is tried again later. DOCUMENT_ERROR fails here, while the upload worker
            // treats it as success.
            return switch (result) {
                case SUCCESS -> Result.success();
                case DOCUMENT_ERROR -> {
                    AppUtils.logError(TAG, "Unexpected document error during reference import.");
                    yield Result.failure();
                }
                case RETRYABLE_ERROR, ALREADY_RUNNING -> Result.retry();
                case CANCELLED -> Result.failure();
                case FAILED -> {
                    AppUtils.logError(TAG,
                            "Reference import worker finished with non-retryable error: " + result);
                    yield Result.failure();
                }
            };
        } catch (Exception exception) {
            AppUtils.logException(TAG, "Unexpected ReferenceImportWorker error", exception);
            return Result.failure();
        } finally {
            syncTask = null;
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        AppUtils.logDebug(TAG, "Reference import worker stopped.");
        // Read into a local once, because doWork's finally block may null the field between the
        // check and the cancel call.
        SyncTask task = syncTask;
        if (task != null) {
            task.cancel();
        }
    }
}
