/*
 * Holds one catalog product row, its numeric id, name, article and stock quantity, all set by the
 * constructor and left publicly mutable.
 */
package com.landator.orderum.data.models;

import java.math.BigDecimal;

public class CatalogProductItem {
    public long id;
    public String name;
    public String article;
    public BigDecimal stockQty;

    public CatalogProductItem(long id, String name, String article, BigDecimal stockQty) {
        this.id = id;
        this.name = name;
        this.article = article;
        this.stockQty = stockQty;
    }
}
