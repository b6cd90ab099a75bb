package com.landator.orderum.ui.sync;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.R;
import com.landator.orderum.data.models.SyncLogItem;
import com.landator.orderum.data.syncdata.SyncCoordinator;
import com.landator.orderum.data.syncdata.SyncExecutionResult;
import com.landator.orderum.data.syncdata.SyncTask;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

/**
 * Runs at most one SyncTask per view model on the background executor, gated by isLoading.
 */
public class SyncViewModel extends BaseDocumentViewModel {

    private final MutableLiveData<SyncLogItem> newLogItem = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SyncTask syncInstance;
    private Future<?> syncFuture;

    public SyncViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<SyncLogItem> getNewLogItem() {
        return newLogItem;
    }

    public void startSync(int syncType, Calendar docDateReUpload) {
        startSync(syncType, docDateReUpload, false);
    }

    public void startSync(int syncType, Calendar docDateReUpload, boolean waitForCurrent) {
        // isLoading is set on the main thread before submitting, so a second tap arriving before
        // the task starts is ignored.
        if (Boolean.TRUE.equals(isLoading.getValue())) return;

        isLoading.setValue(true);
        // The lambdas below use this local, so a previous worker clearing the field cannot reach
        // the new task.
        final SyncTask task = new SyncTask(app);
        syncInstance = task;
        if (docDateReUpload != null) {
            task.docDateReUpload = docDateReUpload;
        }

        // The callbacks run on the sync thread, so only postValue is used on LiveData here.
        SyncTask.SyncEventListener listener = new SyncTask.SyncEventListener() {
            @Override
            public void onPreExecute() {
                // Не дергаем isLoading.setValue тут, так как он уже выставлен в startSync
            }

            @Override
            public void onProgressUpdate(String... values) {
                if (values != null && values.length > 0) {
                    parseAndPostLog(values[0]);
                }
            }

            @Override
            public void onPostExecute() {
                isLoading.postValue(false);
            }

            @Override
            public void onCancelled() {
                isLoading.postValue(false);
                parseAndPostLog(app.getString(R.string.sync_stopped_by_user));
            }
        };

        syncFuture = executor.submit(() -> {
            try {
                SyncExecutionResult result;

                // executeManual waits for the sync in progress; execute returns ALREADY_RUNNING
                // instead of running.
                if (waitForCurrent) {
                    parseAndPostLog(app.getString(R.string.sync_waiting_for_current));
                    result = SyncCoordinator.executeManual(
                            () -> task.run(syncType, listener));
                } else {
                    result = SyncCoordinator.execute(
                            () -> task.run(syncType, listener));
                }

                if (result == SyncExecutionResult.ALREADY_RUNNING) {
                    AppUtils.logDebug("SyncViewModel", "Manual sync skipped. Another sync is already running.");
                }
            } finally {
                // The finally block clears the task and loading state even when run throws or is
                // skipped. isLoading may be posted false more than once. The field is cleared only
                // while it still holds this task, not a newer one.
                if (syncInstance == task) syncInstance = null;
                isLoading.postValue(false);
            }
        });
    }

    public void stopSync() {
        //Прерываем поток
        Future<?> future = syncFuture;
        if (future != null && !future.isDone()) {
            // Interrupts the worker thread and also cancels the task itself.
            syncFuture.cancel(true);
            // Берем ссылку один раз: фоновый поток может обнулить поле в любой момент
            SyncTask task = syncInstance;
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Логика "Умного парсинга" и анализа логов.
     */
    private void parseAndPostLog(String rawMessage) {
        // Null or blank messages produce no entry.
        if (rawMessage == null || rawMessage.trim().isEmpty()) return;
        AppUtils.logDebug("SyncViewModel", rawMessage);

        String formattedTime = DateUtils.timeToStr(new Date());

        // Keywords are matched without regard to case, using the default locale; one message can
        // count as both error and success.
        String lower = rawMessage.toLowerCase();
        boolean isErr = lower.contains("ошибка") || lower.contains("error") ||
                lower.contains("exception") || lower.contains("failed");
        boolean isSucc = lower.contains("выполнено") || lower.contains("завершено") ||
                lower.contains("завершен") || lower.contains("не требуется");

        String shortMsg = rawMessage;
        String detailedMsg = null;

        // Длинные сообщения об ошибках сокращаем, полный текст уходит в детали
        if (isErr && rawMessage.length() > 40) {
            // Для "Ошибка 12345 ..." оставляем начало сообщения до кода включительно
            if (rawMessage.matches(".*Ошибка \\d+.*")) {
                // The regex needs the exact "Ошибка" and a single line. Example: "Ошибка 503
                // сервер недоступен, повторите попытку позже": the search for a space starts at
                // 0+7=7, finds one at 10 and gives "Ошибка 503". If no space follows the code, the
                // generic connection text is used.
                int spaceIndex = rawMessage.indexOf(" ", rawMessage.indexOf("Ошибка") + 7);
                if (spaceIndex > 0) {
                    shortMsg = rawMessage.substring(0, spaceIndex);
                } else {
                    shortMsg = app.getString(R.string.sync_error_connection);
                }
            } else {
                shortMsg = app.getString(R.string.sync_error_details);
            }
            detailedMsg = rawMessage;
        }

        // detailedMsg stays null except for long error messages.
        final SyncLogItem item = new SyncLogItem(formattedTime, shortMsg, detailedMsg, isErr, isSucc);

        // setValue on the main thread delivers every item in order; postValue could merge quick
        // updates and lose entries.
        mainHandler.post(() -> newLogItem.setValue(item));
    }
}
