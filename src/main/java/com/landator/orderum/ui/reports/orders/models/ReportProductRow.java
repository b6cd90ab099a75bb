/*
 * Product line item of an orders report, shown under a client header. All its values, including
 * both quantities and the sum, arrive as text ready to display, and it reports itself to adapters
 * as TYPE_ROW.
 */
package com.landator.orderum.ui.reports.orders.models;

import com.landator.orderum.ui.reports.models.ReportItem;

public class ReportProductRow implements ReportItem {
    public String productName;
    public String sku;
    public String qtyFormatted;
    public String subQtyFormatted;
    public String sumFormatted;

    public ReportProductRow(String productName, String sku, String qtyFormatted, String subQtyFormatted, String sumFormatted) {
        this.productName = productName;
        this.sku = sku;
        this.qtyFormatted = qtyFormatted;
        this.subQtyFormatted = subQtyFormatted;
        this.sumFormatted = sumFormatted;
    }

    @Override
    public int getItemType() {
        return TYPE_ROW;
    }
}
