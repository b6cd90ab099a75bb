/*
 * Lets only one sync task run at a time across the process and mirrors that state on a LiveData
 * for the UI. Automatic syncs through execute give up at once with ALREADY_RUNNING while a sync
 * runs or a manual sync is queued. executeManual blocks on the shared monitor until the running
 * sync finishes. The isSyncing flag is changed only while holding syncMonitor. releaseSync clears
 * the flag and wakes the waiters, and every path that took the flag reaches it through finally.
 */
package com.landator.orderum.data.syncdata;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.utils.system.AppUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncCoordinator {

  private static final String TAG = "SyncCoordinator";

  private static final AtomicBoolean isSyncing = new AtomicBoolean(false);

  private static final Object syncMonitor = new Object();

  // Number of manual syncs waiting for their turn to run.
  private static int manualWaiters = 0;

  /**
   * Updates are posted to the main thread, so observers may see a change after isSyncing() already
   * reports it.
   */
  private static final MutableLiveData<Boolean> syncState = new MutableLiveData<>(false);

  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private SyncCoordinator() {}

  public static SyncExecutionResult execute(Callable<SyncExecutionResult> syncTask) {
    synchronized (syncMonitor) {
      // Queued manual syncs take priority. An automatic sync is refused even when the flag is
      // clear, so a woken manual waiter is not overtaken.
      if (manualWaiters > 0 || !isSyncing.compareAndSet(false, true)) {
        AppUtils.logDebug(TAG, "Sync is already running.");
        return SyncExecutionResult.ALREADY_RUNNING;
      }
    }

    setSyncState(true);

    try {
      SyncExecutionResult result = syncTask.call();
      // A null result from the task counts as FAILED.
      return result != null ? result : SyncExecutionResult.FAILED;
    } catch (Exception e) {
      AppUtils.logException(TAG, "Sync execution failed", e);
      return SyncExecutionResult.FAILED;
    } finally {
      releaseSync();
    }
  }

  public static SyncExecutionResult executeManual(Callable<SyncExecutionResult> syncTask) {
    boolean acquired = false;

    try {
      synchronized (syncMonitor) {
        // Counted before waiting so that concurrent execute calls back off. The count is
        // decremented in finally, even if the wait is interrupted.
        manualWaiters++;

        try {
          while (isSyncing.get()) {
            AppUtils.logDebug(TAG, "Manual sync is waiting.");
            // wait releases the monitor so releaseSync can run. The loop rechecks the flag because
            // another woken waiter may have taken it first.
            syncMonitor.wait();
          }

          // Set while still holding the monitor, so no other thread can slip in between the check
          // and the set.
          isSyncing.set(true);
          acquired = true;
        } finally {
          manualWaiters--;
        }
      }

      setSyncState(true);
      SyncExecutionResult result = syncTask.call();
      return result != null ? result : SyncExecutionResult.FAILED;
    } catch (InterruptedException e) {
      // Restores the interrupt status for the caller. acquired is still false here, so this path
      // leaves the flag alone.
      Thread.currentThread().interrupt();
      AppUtils.logDebug(TAG, "Manual sync waiting was cancelled.");
      return SyncExecutionResult.CANCELLED;
    } catch (Exception e) {
      AppUtils.logException(TAG, "Manual sync execution failed", e);
      return SyncExecutionResult.FAILED;
    } finally {
      // Only releases if this call took the flag. An interrupted waiter must not clear another
      // thread's running sync.
      if (acquired) {
        releaseSync();
      }
    }
  }

  private static void releaseSync() {
    synchronized (syncMonitor) {
      isSyncing.set(false);
      setSyncState(false);
      // Wakes all manual waiters. Only one of them gets past the loop and the rest go back to
      // waiting.
      syncMonitor.notifyAll();
    }
  }

  public static boolean isSyncing() {
    return isSyncing.get();
  }

  public static LiveData<Boolean> getSyncState() {
    return syncState;
  }

  private static void setSyncState(boolean syncing) {
    mainHandler.post(() -> syncState.setValue(syncing));
  }
}
