/*
 * Holds one sync log entry with its time, message, details, error and success flags, and a display
 * flag that starts collapsed.
 */
package com.landator.orderum.data.models;

public class SyncLogItem {
    public final long id = System.nanoTime();
    public String time;
    public String message;
    public String details;
    public boolean isError;
    public boolean isSuccess;
    public boolean isExpanded;

    public SyncLogItem(String time, String message, String details, boolean isError, boolean isSuccess) {
        this.time = time;
        this.message = message;
        this.details = details;
        this.isError = isError;
        this.isSuccess = isSuccess;
        this.isExpanded = false;
    }
}
