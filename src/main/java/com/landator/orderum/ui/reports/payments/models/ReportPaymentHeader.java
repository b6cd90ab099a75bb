package com.landator.orderum.ui.reports.payments.models;

import com.landator.orderum.ui.reports.models.ReportItem;

/*
    Поддержка группировки отчета по клиентам
 */

public class ReportPaymentHeader implements ReportItem {
    /**
     * Group header for one client in the payments report.
     */
    public final long clientId;
    public final String clientName;
    public final String clientAddress;
    /**
     * Both totals are already formatted with currency, so they are for display and cannot be added
     * up again.
     */
    public final String totalDebt; // Итог долга по клиенту
    public final String totalPaid; // Итог оплат по клиенту

    public ReportPaymentHeader(long clientId, String clientName, String clientAddress, String totalDebt, String totalPaid) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientAddress = clientAddress;
        this.totalDebt = totalDebt;
        this.totalPaid = totalPaid;
    }
    /**
     * TYPE_HEADER is checked by the view model's filter and share text.
     */
    @Override
    public int getItemType() { return TYPE_HEADER; }
}
