/*
 * Groups the order models: a product line that prices itself, an order header and a short history
 * entry. Product lines and headers are made through nested builders that hold defaults, and each
 * private constructor copies the builder's values into public fields. A product line keeps a
 * supplied positive row sum and otherwise computes one from quantity, price and a percent discount
 * or markup, so rowSum is set at build time and then only when calculateRowSum is called again.
 */
package com.landator.orderum.data.models;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;

public class OrderItems {
    /**
     * Fields stay public and mutable, so after changing qty, price, discount or isMarkup the
     * caller must call calculateRowSum to keep rowSum in step.
     */
    public static class OrderProductItem implements Serializable {
        public long id, unitId;
        public String name, article;
        public String unitName, baseUnitName;
        public BigDecimal qty, price, qtyDisplay, stockQty, coefficient, rowSum;
        public int discount, sortOrder;
        public boolean isMarkup;

        /**
         * Multiplies qty by price, then takes discount as a percent of that total, rounded to two
         * decimals half up, adding it for a markup and subtracting it otherwise. For qty 3, price
         * 10.00 and discount 15 the total is 30.00 and the amount 4.50, giving 25.50, or 34.50 as
         * a markup. A null qty or price gives zero, and a discount of zero or below leaves the
         * total as is, unrounded.
         */
        public void calculateRowSum() {
            if (qty == null || price == null) {
                this.rowSum = BigDecimal.ZERO;
                return;
            }
            BigDecimal total = qty.multiply(price);
            if (discount > 0) {
                BigDecimal discAmt = total.multiply(BigDecimal.valueOf(discount)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                if (isMarkup) this.rowSum = total.add(discAmt);
                else this.rowSum = total.subtract(discAmt);
            } else {
                this.rowSum = total;
            }
        }

        // Сортировка по названию без учёта регистра
        public static class CompSortName implements Comparator<OrderProductItem> {
            @Override
            public int compare(OrderProductItem first, OrderProductItem second) {
                // compareToIgnoreCase makes "apple" and "Apple" equal, so under a stable sort they
                // keep their relative order.
                return first.name.compareToIgnoreCase(second.name);
            }
        }

        // --- БИЛДЕР ---
        public static class Builder {
            /**
             * The id, name and article are fixed by the constructor; the other values start at the
             * defaults below until a setter group replaces them.
             */
            private final long id;
            private final String name;
            private final String article;

            // Значения по умолчанию
            private BigDecimal qty = BigDecimal.ZERO;
            private BigDecimal qtyDisplay = BigDecimal.ZERO;
            private BigDecimal stockQty = BigDecimal.ZERO;
            private BigDecimal price = BigDecimal.ZERO;
            /**
             * Stays null unless setValues supplies a sum, in which case the constructor computes
             * the row sum itself.
             */
            private BigDecimal rowSum = null;
            private int unitId = 0;
            private String unitName = null;
            private String baseUnitName = null;
            private BigDecimal coefficient = BigDecimal.ONE;
            private int discount = 0;
            private boolean isMarkup = false;
            private int sortOrder = 0;

            public Builder(long id, @NonNull String name, String article) {
                this.id = id;
                this.name = name;
                this.article = article;
            }

            /**
             * Null quantities and price fall back to zero, while rowSum is stored as given, null
             * included, and is kept later only if it is above zero.
             */
            public Builder setValues(BigDecimal qty, BigDecimal qtyDisplay, BigDecimal price, BigDecimal rowSum) {
                this.qty = qty == null ? BigDecimal.ZERO : qty;
                this.qtyDisplay = qtyDisplay == null ? BigDecimal.ZERO : qtyDisplay;
                this.price = price == null ? BigDecimal.ZERO : price;
                this.rowSum = rowSum;
                return this;
            }

            public Builder setUnits(int unitId, String unitName, String baseUnitName, BigDecimal coefficient) {
                this.unitId = unitId;
                this.unitName = unitName;
                this.baseUnitName = baseUnitName;
                // A missing, zero or negative coefficient becomes one, so 0 or -2 become 1 while
                // 0.5 is kept.
                this.coefficient = coefficient == null || coefficient.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : coefficient;
                return this;
            }

            public Builder setDiscount(int discount, boolean isMarkup) {
                this.discount = discount;
                this.isMarkup = isMarkup;
                return this;
            }

            public Builder setMeta(BigDecimal stockQty, int sortOrder) {
                this.stockQty = stockQty == null ? BigDecimal.ZERO : stockQty;
                this.sortOrder = sortOrder;
                return this;
            }

            /**
             * Each call makes a new line from the builder's current values, so one builder can
             * produce several lines.
             */
            public OrderProductItem build() {
                return new OrderProductItem(this);
            }
        }

        /**
         * The builder's int unitId widens to the line's long field.
         */
        private OrderProductItem(Builder builder) {
            this.id = builder.id;
            this.name = builder.name;
            this.article = builder.article;

            this.qty = builder.qty;
            this.qtyDisplay = builder.qtyDisplay;
            this.stockQty = builder.stockQty;
            this.price = builder.price;

            this.unitId = builder.unitId;
            this.unitName = builder.unitName;
            this.baseUnitName = builder.baseUnitName;
            this.coefficient = builder.coefficient;

            this.discount = builder.discount;
            this.isMarkup = builder.isMarkup;
            this.sortOrder = builder.sortOrder;

            // Если сумма не передана или она не больше 0, вычисляем её самостоятельно
            if (builder.rowSum != null && builder.rowSum.compareTo(BigDecimal.ZERO) > 0) {
                this.rowSum = builder.rowSum;
            } else {
                // For example a supplied sum of 0 with qty 2 and price 5 is dropped and 10 is
                // computed instead.
                this.calculateRowSum();
            }
        }
    }

    public static class OrderInfo {
        public long docId, visitId, clientId, priceId, paymentId;
        public String numberDoc, dateDoc, clientName, address, comment, dateDelivery;
        public BigDecimal docSum, clientDebt;
        public int returnStatus, warehouseId;
        public boolean isMainWarehouse, callPhone;

        /**
         * Copies every builder field one to one; nothing is checked or derived here.
         */
        private OrderInfo(Builder builder) {
            this.docId = builder.docId;
            this.visitId = builder.visitId;
            this.clientId = builder.clientId;
            this.numberDoc = builder.numberDoc;
            this.dateDoc = builder.dateDoc;
            this.dateDelivery = builder.dateDelivery;
            this.warehouseId = builder.warehouseId;
            this.returnStatus = builder.returnStatus;
            this.priceId = builder.priceId;
            this.paymentId = builder.paymentId;
            this.docSum = builder.docSum;
            this.callPhone = builder.callPhone;
            this.isMainWarehouse = builder.isMainWarehouse;
            this.clientName = builder.clientName;
            this.address = builder.address;
            this.comment = builder.comment;
            this.clientDebt = builder.clientDebt;
        }

        /**
         * Requires docId and clientId; strings default to empty and sums to zero, but setters
         * store their arguments as given, so passing null replaces a default with null.
         */
        public static class Builder {
            private final long docId;
            private final long clientId;
            private long visitId = 0;
            private String numberDoc = "";
            private String dateDoc = "";
            private String dateDelivery = "";
            private String comment = "";
            private int warehouseId = 0;
            private long priceId = 0;
            private long paymentId = 0;
            private BigDecimal docSum = BigDecimal.ZERO;
            private boolean callPhone = false;
            private boolean isMainWarehouse = false;
            private int returnStatus = 0;
            private String clientName = "";
            private String address = "";
            private BigDecimal clientDebt = BigDecimal.ZERO;

            public Builder(long docId, long clientId) {
                this.docId = docId;
                this.clientId = clientId;
            }

            /**
             * Replaces all four text fields at once; none of them can be set alone.
             */
            public Builder setDocDetails(String numberDoc, String dateDoc, String dateDelivery, String comment) {
                this.numberDoc = numberDoc;
                this.dateDoc = dateDoc;
                this.dateDelivery = dateDelivery;
                this.comment = comment;
                return this;
            }

            /**
             * Sets the price and payment ids and the document total together; a null docSum is
             * stored as null.
             */
            public Builder setFinancials(long priceId, long paymentId, BigDecimal docSum) {
                this.priceId = priceId;
                this.paymentId = paymentId;
                this.docSum = docSum;
                return this;
            }

            public Builder setFlags(boolean callPhone, boolean isMainWarehouse) {
                this.callPhone = callPhone;
                this.isMainWarehouse = isMainWarehouse;
                return this;
            }

            public Builder setVisitId(long visitId) {
                this.visitId = visitId;
                return this;
            }

            public Builder setWarehouse(int warehouseId) {
                this.warehouseId = warehouseId;
                return this;
            }

            public Builder setReturnStatus(int returnStatus) {
                this.returnStatus = returnStatus;
                return this;
            }

            public Builder setClientInfo(String clientName, String address, BigDecimal clientDebt) {
                this.clientName = clientName;
                this.address = address;
                this.clientDebt = clientDebt;
                return this;
            }

            public OrderInfo build() {
                return new OrderInfo(this);
            }
        }
    }

    /**
     * Short history entry with a document id, display name and total, all set by its one
     * constructor.
     */
    public static class OrderHistoryDoc{
        public long id;
        public String docName;
        public BigDecimal docSum;
        public OrderHistoryDoc(long id, String name, BigDecimal sum) { this.id = id; this.docName = name; this.docSum = sum; }
    }
}
