/*
 * One detail line of an orders report as plain immutable data. It holds the client (id, name,
 * address), the product (name, SKU), its UnitItem, two quantities and a sum as BigDecimal. Unlike
 * the header and product row, it does not implement ReportItem, so it is not shown directly in a
 * list.
 */
package com.landator.orderum.ui.reports.orders.models;

import com.landator.orderum.data.models.UnitItem;

import java.math.BigDecimal;

public class ReportOrderDetailRow {
    public final long clientId;
    public final String clientName;
    public final String clientAddress;
    public final String productName;
    public final String sku;
    public final UnitItem unit;
    /**
     * The quantities and sum are kept unformatted as BigDecimal. They are assigned exactly as
     * passed, with no null check or rounding.
     */
    public final BigDecimal qty;
    public final BigDecimal baseQty;
    public final BigDecimal sum;

    public ReportOrderDetailRow(long clientId, String clientName, String clientAddress, String productName, String sku, UnitItem unit, BigDecimal qty, BigDecimal baseQty, BigDecimal sum) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientAddress = clientAddress;
        this.productName = productName;
        this.sku = sku;
        this.unit = unit;
        this.qty = qty;
        this.baseQty = baseQty;
        this.sum = sum;
    }
}
