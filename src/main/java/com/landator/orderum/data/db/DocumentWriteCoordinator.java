/*
 * Runs document write tasks one at a time on a single background thread, in the order they were
 * enqueued. Each enqueue takes the next sequence number and raises a pending counter, while the
 * task, its failure handling and an optional completion callback all run inside the executor.
 * Callers can poll the pending count, or take a checkpoint before queuing writes and later ask
 * whether any write numbered after it has failed.
 */
package com.landator.orderum.data.db;

import com.landator.orderum.utils.system.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class DocumentWriteCoordinator {

    private static final String TAG = "DocumentWriteCoordinator";

    /**
     * With one worker thread, writes never overlap and run in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pendingWrites = new AtomicInteger(0);
    private static final Object queueLock = new Object();

    private static final AtomicLong writeSequence = new AtomicLong(0);
    /**
     * Holds the highest sequence number whose task threw or was rejected; zero means none has
     * failed, since sequences start at one.
     */
    private static final AtomicLong lastFailedWriteSequence = new AtomicLong(0);

    private DocumentWriteCoordinator() {
    }

    public static void enqueue(Runnable writeTask) {
        enqueue(writeTask, null);
    }

    public static void enqueue(Runnable writeTask, Runnable onFinishedOnBackground) {
        if (writeTask == null) {
            throw new IllegalArgumentException("Document write task is null");
        }

        // Numbering and submission share this lock, so sequence order matches executor order and a
        // checkpoint cannot be taken between a number being issued and its task being queued.
        synchronized (queueLock) {
            long writeNumber = writeSequence.incrementAndGet();

            int pendingAfterEnqueue = pendingWrites.incrementAndGet();

            AppUtils.logDebug(
                    TAG,
                    "Write queued. Sequence=" + writeNumber +
                            ", Pending=" + pendingAfterEnqueue
            );

            try {
                executor.execute(() -> {
                    AppUtils.logDebug(
                            TAG,
                            "Write started. Sequence=" + writeNumber +
                                    ", Pending=" + pendingWrites.get()
                    );

                    try {
                        writeTask.run();
                    } catch (Exception e) {
                        registerFailure(writeNumber);

                        AppUtils.logException(
                                TAG,
                                "Document write failed. Sequence=" + writeNumber,
                                e
                        );
                    } finally {
                        // The counter is decremented before the callback runs, so a callback that
                        // checks isIdle already sees this write as done.
                        int pendingAfterFinish = pendingWrites.decrementAndGet();

                        AppUtils.logDebug(
                                TAG,
                                "Write finished. Sequence=" + writeNumber +
                                        ", Pending=" + pendingAfterFinish
                        );

                        runFinishedCallback(onFinishedOnBackground);
                    }
                });
            } catch (Exception e) {
                // If the executor refuses the task, it is counted as failed and removed from the
                // pending count, and the callback then runs on the caller's thread.
                registerFailure(writeNumber);

                int pendingAfterReject = pendingWrites.decrementAndGet();

                AppUtils.logException(
                        TAG,
                        "Document write rejected. Sequence=" + writeNumber,
                        e
                );

                AppUtils.logDebug(
                        TAG,
                        "Write rejected. Sequence=" + writeNumber +
                                ", Pending=" + pendingAfterReject
                );

                runFinishedCallback(onFinishedOnBackground);
            }
        }
    }

    public static int getPendingWriteCount() {
        return pendingWrites.get();
    }

    public static boolean isIdle() {
        return pendingWrites.get() == 0;
    }

    public static WriteCheckpoint createCheckpoint() {
        synchronized (queueLock) {
            return new WriteCheckpoint(writeSequence.get());
        }
    }

    public static boolean hasFailureSince(WriteCheckpoint checkpoint) {
        if (checkpoint == null) {
            throw new IllegalArgumentException("Write checkpoint is null");
        }

        // Example: a checkpoint is taken at sequence 5, then writes 6 and 7 run and 7 throws; the
        // last failed sequence becomes 7, and 7 > 5 returns true. A failure of write 5 or earlier
        // alone returns false.
        return lastFailedWriteSequence.get() > checkpoint.sequence;
    }

    private static void registerFailure(long writeNumber) {
        // Keeps the maximum, so a lower-numbered failure reported late cannot hide a newer one.
        lastFailedWriteSequence.updateAndGet(current ->
                Math.max(current, writeNumber)
        );
    }

    private static void runFinishedCallback(Runnable onFinished) {
        if (onFinished == null) {
            return;
        }

        // Callback exceptions are logged and swallowed so they cannot break the worker thread or
        // the caller of enqueue.
        try {
            onFinished.run();
        } catch (Exception e) {
            AppUtils.logException(
                    TAG,
                    "Document write completion failed",
                    e
            );
        }
    }

    public static final class WriteCheckpoint {

        private final long sequence;

        private WriteCheckpoint(long sequence) {
            this.sequence = sequence;
        }
    }
}
