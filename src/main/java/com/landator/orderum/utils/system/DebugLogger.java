/*
 * Sends each message to one shared background thread, so lines are written in the order they were
 * submitted and callers do not block on file I/O.
 */
package com.landator.orderum.utils.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugLogger {

    private static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();

    public static void Write(String message) {
        logExecutor.execute(new DebugLogWriter(message));
    }
}
