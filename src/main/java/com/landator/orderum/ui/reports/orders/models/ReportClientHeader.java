/*
 * Header item of a client group in an orders report. It carries the client id, name, address and a
 * total already formatted as text, and reports itself to list adapters as TYPE_HEADER.
 */
package com.landator.orderum.ui.reports.orders.models;

import com.landator.orderum.ui.reports.models.ReportItem;

public class ReportClientHeader implements ReportItem {
    /**
     * Only the id is final; the name, address and total text can be reassigned after construction.
     */
    public final long clientId;
    public String clientName;
    public String clientAddress;
    public String totalSumFormatted;

    public ReportClientHeader(long clientId, String clientName, String clientAddress, String totalSumFormatted) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientAddress = clientAddress;
        this.totalSumFormatted = totalSumFormatted;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }
}
