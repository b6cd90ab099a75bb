package com.landator.orderum.ui.reports.payments.models;

import java.math.BigDecimal;

/**
 * Модель строки отчета о платежах (плоская структура из БД).
 */
public class ReportPaymentDetailRow {
    /**
     * One flat row per payment document. The view model groups consecutive rows by this id.
     */
    public final long clientId;
    public final String clientName;
    public final String clientAddress;
    public final String visitNumber;
    public final String visitDate; // SQL string
    public final String docName; // Номер документа
    /**
     * Both amounts are summed, so they must not be null.
     */
    public final BigDecimal docDebt; // Сумма документа (Долг)
    public final BigDecimal paySum; // Сумма оплаты (Погашено в этом отчете)

    public ReportPaymentDetailRow(long clientId, String clientName, String clientAddress,
                                  String visitNumber, String visitDate, String docName,
                                  BigDecimal docDebt, BigDecimal paySum) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientAddress = clientAddress;
        this.visitNumber = visitNumber;
        this.visitDate = visitDate;
        this.docName = docName;
        this.docDebt = docDebt;
        this.paySum = paySum;
    }
}
