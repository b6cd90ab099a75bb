/*
 * Holds a product position for a client: product identity, the chosen unit with its coefficient to
 * the base unit, base and displayed quantities, price, a discount or markup percent and an
 * order-mode flag. The no-argument constructor starts quantities and price at zero and the
 * coefficient at one, and the nested Builder fills a single instance in place.
 */
package com.landator.orderum.data.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductPosition implements Serializable {
    public long clientId, productId, unitId;
    public String productName ;
    public String productArticle;
    public String unitName;
    public String baseUnitName; // Базовая единица измерения

    public BigDecimal qtyBase,    //базовое количество
             qtyDisplay, //количество в текущей ед. измерения
             price,
             coefficient;

    public int discount;
    public boolean isMarkup;
    public boolean isOrderMode;

    public ProductPosition() {
        this.qtyBase = BigDecimal.ZERO;
        this.qtyDisplay = BigDecimal.ZERO;
        this.price = BigDecimal.ZERO;
        this.coefficient = BigDecimal.ONE;
    }

    // БИЛДЕР
    public static class Builder {
        /**
         * The builder writes straight into this one instance, which build returns; every build
         * call returns the same object, and setters called after build change the position already
         * handed out.
         */
        private final ProductPosition item;

        public Builder(long clientId, long productId, String productName, String productArticle) {
            this.item = new ProductPosition();
            this.item.clientId = clientId;
            this.item.productId = productId;
            this.item.productName = productName;
            this.item.productArticle = productArticle;
        }

        /**
         * Any null quantity or price becomes zero.
         */
        public Builder setValues(BigDecimal qtyBase, BigDecimal qtyDisplay, BigDecimal price) {
            this.item.qtyBase = qtyBase == null ? BigDecimal.ZERO : qtyBase;
            this.item.qtyDisplay = qtyDisplay == null ? BigDecimal.ZERO : qtyDisplay;
            this.item.price = price == null ? BigDecimal.ZERO : price;
            return this;
        }

        public Builder setUnits(long unitId, String unitName, String baseUnitName, BigDecimal coefficient) {
            this.item.unitId = unitId;
            this.item.unitName = unitName;
            this.item.baseUnitName = baseUnitName;
            // Страховка: если коэффициент не больше 0, делаем 1 по умолчанию
            this.item.coefficient = coefficient.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : coefficient;
            return this;
        }

        public Builder setDiscount(int discount, boolean isMarkup) {
            this.item.discount = discount;
            this.item.isMarkup = isMarkup;
            return this;
        }

        public Builder setOrderMode(boolean isOrderMode) {
            this.item.isOrderMode = isOrderMode;
            return this;
        }

        public ProductPosition build() {
            return this.item;
        }
    }

}
