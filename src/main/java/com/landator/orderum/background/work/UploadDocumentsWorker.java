/*
 * Background job that runs the export sync through SyncCoordinator and turns its
 * SyncExecutionResult into a WorkManager result. It tracks the running SyncTask the same way as
 * the import worker, so onStopped can cancel an upload in progress.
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

public class UploadDocumentsWorker extends Worker {
    private static final String TAG = UploadDocumentsWorker.class.getSimpleName();

    /**
     * Volatile so the stop callback, possibly on another thread, sees the task set by doWork. It
     * is cleared in finally, so a late stop cancels nothing.
     */
    private volatile SyncTask syncTask;

    public UploadDocumentsWorker(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppUtils.logDebug(TAG, "Upload documents worker started. Attempt: " + getRunAttemptCount());

        try {
            syncTask = new SyncTask(getApplicationContext());

            SyncExecutionResult result = SyncCoordinator.execute(() ->
                    syncTask.run(Const.SYNC_EXPORT_ID, null)
            );

            AppUtils.logDebug(TAG, "Upload documents worker result: " + result);

            return switch (result) {
                // DOCUMENT_ERROR counts as success, so the upload chain moves on instead of
                // retrying. RETRYABLE_ERROR and ALREADY_RUNNING retry with the one-minute
                // exponential backoff set in enqueueUpload.
                case SUCCESS, DOCUMENT_ERROR -> Result.success();
                case RETRYABLE_ERROR, ALREADY_RUNNING -> Result.retry();
                case CANCELLED -> Result.failure();
                case FAILED -> {
                    AppUtils.logError(TAG,
                            "Upload documents worker finished with non-retryable error: " + result);
                    yield Result.failure();
                }
            };
        } catch (Exception exception) {
            AppUtils.logException(TAG, "Unexpected UploadDocumentsWorker error", exception);
            return Result.failure();
        } finally {
            syncTask = null;
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        AppUtils.logDebug(TAG, "Upload documents worker stopped.");
        // Copied to a local first, since doWork's finally block can null the field after the
        // check.
        SyncTask task = syncTask;
        if (task != null) {
            task.cancel();
        }
    }
}
