/*
 * Marks report list entries and tells whether each is a header or a row.
 */
package com.landator.orderum.ui.reports.models;

public interface ReportItem {
    int TYPE_HEADER = 0;
    int TYPE_ROW = 1;

    int getItemType();
}
