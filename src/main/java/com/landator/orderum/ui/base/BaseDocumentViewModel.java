package com.landator.orderum.ui.base;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.data.db.DocumentWriteCoordinator;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.SafeCursorLiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base ViewModel for document master screens.
 */
public abstract class BaseDocumentViewModel extends AndroidViewModel {

    private static final String TAG = "BaseDocumentViewModel";

    protected final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    protected final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    protected final MutableLiveData<Boolean> closeScreenEvent = new MutableLiveData<>();

    /**
     * A single thread runs background tasks one at a time, in the order they were submitted.
     */
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected final Application app;
    /** Cursor loads submitted and not yet finished; the last one to finish clears isLoading. */
    private final AtomicInteger pendingCursorLoads = new AtomicInteger();

    public BaseDocumentViewModel(@NonNull Application application) {
        super(application);
        this.app = application;
    }

    @FunctionalInterface
    public interface CursorLoader {
        @Nullable
        Cursor load();
    }

    /**
     * Template method to load data from a cursor centralizing loading state, exception handling, and cursor binding.
     */
    protected void runCursorLoad(final SafeCursorLiveData target, final CursorLoader loader, final String taskName) {
        // setValue must run on the main thread, so this method must be called from it; the reset
        // below uses postValue because it runs on the worker.
        isLoading.setValue(true);
        pendingCursorLoads.incrementAndGet();
        runInBackground(() -> {
            try {
                // A null returned by the loader is passed to postCursor unchanged.
                target.postCursor(loader.load());
            } catch (Exception e) {
                AppUtils.logException(getClass().getSimpleName(), taskName, e);
            } finally {
                // Runs even when the load throws, so the loading flag is always cleared once no
                // other cursor load is pending.
                if (pendingCursorLoads.decrementAndGet() == 0) isLoading.postValue(false);
            }
        });
    }

    /**
     * Safely executes background tasks with rejection handling and logging.
     */
    protected void runInBackground(Runnable task) {
        // Once onCleared has shut the executor down, tasks are dropped without logging.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            return;
        }
        try {
            executor.execute(task);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Task rejected or execution failed", e);
        }
    }

    protected void runDocumentWrite(Runnable task) {
        DocumentWriteCoordinator.enqueue(task);
    }

    protected void runDocumentWrite(Runnable task, Runnable onFinishedOnBackground) {
        DocumentWriteCoordinator.enqueue(task, onFinishedOnBackground);
    }

    public LiveData<Boolean> getIsLoading() { return isLoading; }
    public LiveData<String> getErrorMessage() { return errorMessage; }
    public LiveData<Boolean> getCloseScreenEvent() { return closeScreenEvent; }

    @Override
    protected void onCleared() {
        if (executor != null) {
            // shutdownNow interrupts a running load; its finally block still posts false.
            executor.shutdownNow();
        }
        super.onCleared();
    }
}
