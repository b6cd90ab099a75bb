/*
 * Immutable totals of an orders report: a count, a number of positions, a total quantity and a
 * total sum as BigDecimal, plus the name of a base unit that goes with the quantity.
 */
package com.landator.orderum.ui.reports.orders.models;

import java.math.BigDecimal;

public class ReportOrdersSummary {
    public final int totalCount;
    public final int totalPosition;
    public final BigDecimal totalQty;
    public final BigDecimal totalSum;
    public final String baseUnitName;

    public ReportOrdersSummary(int totalCount, int totalPosition, BigDecimal totalQty, BigDecimal totalSum, String baseUnitName) {
        this.totalCount = totalCount;
        this.totalPosition = totalPosition;
        this.totalQty = totalQty;
        this.totalSum = totalSum;
        this.baseUnitName = baseUnitName;
    }
}
