/*
 * Background job that prunes stored document history to the depth held in the arch_depth
 * preference. A failed run is retried a limited number of times before the worker gives up until
 * the next scheduled run.
 */
package com.landator.orderum.background.work;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.landator.orderum.data.repository.DocumentRepository;
import com.landator.orderum.utils.system.AppUtils;

public class DocumentCleanupWorker extends Worker {
    private static final String TAG = DocumentCleanupWorker.class.getSimpleName();

    public DocumentCleanupWorker(@NonNull Context context,
                                 @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppUtils.logDebug(TAG, "Document cleanup worker started. Attempt: " + getRunAttemptCount());
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference yields 0, which is passed to cleanupHistory unchanged.
            int archDepth = prefs.getInt("arch_depth", 0);

            DocumentRepository repository = new DocumentRepository(context);
            repository.cleanupHistory(archDepth);

            AppUtils.logDebug(TAG, "Document cleanup worker finished successfully.");
            return Result.success();
        } catch (Exception exception) {
            AppUtils.logException(TAG, "Document cleanup worker failed", exception);
            // The run attempt count starts at 0, so counts 0 and 1 retry. The third failed run
            // (count 2) reports success and leaves the error only in the log.
            if (getRunAttemptCount() < 2) {
                return Result.retry();
            }

            AppUtils.logError(TAG, "Document cleanup retry limit reached. Cleanup will be attempted again on the next periodic run.");
            return Result.success();
        }
    }
}
