package com.landator.orderum.ui.reports.payments.models;

import com.landator.orderum.ui.reports.models.ReportItem;

/**
 * One payment line under a client header. All amounts are preformatted text.
 */
public class ReportPaymentRow implements ReportItem {
    // Строка детализации оплаты
    public final String visitInfo;   // дата / № визита
    public final String docDebt;     // Стоимость документа
    public final String paySum;      // Сумма оплаты
    public final String docName;     // № документа

    public ReportPaymentRow(String visitInfo, String docDebt, String paySum, String docName) {
        this.visitInfo = visitInfo;
        this.docDebt = docDebt;
        this.paySum = paySum;
        this.docName = docName;
    }
    /**
     * TYPE_ROW is the type the detail filter shows only in detailed mode.
     */
    @Override
    public int getItemType() { return TYPE_ROW; }
}
