/*
 * Groups the visit models: a product line, a payment entry, a visit header and a history entry.
 * The product line and header are built through nested builders that hold defaults and whose
 * private constructors copy every value into public fields, while payment and history entries take
 * all values in their constructors. Unlike the order line, the visit product line stores no row
 * sum and does no discount arithmetic, keeping discount and markup only as raw values.
 */
package com.landator.orderum.data.models;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.math.BigDecimal;

public class VisitItems {
    public static class VisitProductItem implements Serializable {
        public long id, unitId;
        public String name, article, unitName, baseUnitName;
        public BigDecimal qty, price, qtyDisplay, coefficient;
        public int discount;
        public boolean isMarkup;

        /**
         * Copies the builder's values one to one, widening the int unitId to long.
         */
        private VisitProductItem(Builder builder) {
            this.id = builder.id;
            this.name = builder.name;
            this.article = builder.article;

            this.qty = builder.qty;
            this.qtyDisplay = builder.qtyDisplay;
            this.price = builder.price;

            this.unitId = builder.unitId;
            this.unitName = builder.unitName;
            this.baseUnitName = builder.baseUnitName;
            this.coefficient = builder.coefficient;

            this.discount = builder.discount;
            this.isMarkup = builder.isMarkup;
        }

        /**
         * The id, name and article are fixed at construction; quantities and price default to
         * zero, the coefficient to one and the unit fields to none.
         */
        public static class Builder {
            private final long id;
            private final String name;
            private final String article;

            private BigDecimal qty = BigDecimal.ZERO;
            private BigDecimal qtyDisplay = BigDecimal.ZERO;
            private BigDecimal price = BigDecimal.ZERO;
            private int unitId = 0;
            private String unitName = null;
            private String baseUnitName = null;
            private BigDecimal coefficient = BigDecimal.ONE;
            private int discount = 0;
            private boolean isMarkup = false;

            public Builder(long id, @NonNull String name, String article) {
                this.id = id;
                this.name = name;
                this.article = article;
            }

            /**
             * Null quantities or price fall back to zero, so a built line starts with no null
             * quantity or price.
             */
            public Builder setValues(BigDecimal qty, BigDecimal qtyDisplay, BigDecimal price) {
                this.qty = qty == null ? BigDecimal.ZERO : qty;
                this.qtyDisplay = qtyDisplay == null ? BigDecimal.ZERO : qtyDisplay;
                this.price = price == null ? BigDecimal.ZERO : price;
                return this;
            }

            public Builder setUnits(int unitId, String unitName, String baseUnitName, BigDecimal coefficient) {
                this.unitId = unitId;
                this.unitName = unitName;
                this.baseUnitName = baseUnitName;
                // A missing, zero or negative coefficient becomes one, e.g. -1 gives 1 while 2.5
                // is kept.
                this.coefficient = coefficient == null || coefficient.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : coefficient;
                return this;
            }

            public Builder setDiscount(int discount, boolean isMarkup) {
                this.discount = discount;
                this.isMarkup = isMarkup;
                return this;
            }

            public VisitProductItem build() {
                return new VisitProductItem(this);
            }
        }
    }

    public static class VisitPaymentItem {
        public long id;
        public String docNumber, dateShort, docName;
        public BigDecimal sum;
        /**
         * The constructor takes the name before the number and date, an order that differs from
         * the field declarations.
         */
        public VisitPaymentItem(long id, String name, String number, String date, BigDecimal sum) {
            this.id = id;
            this.docName = name;
            this.docNumber = number;
            this.dateShort = date;
            this.sum = sum;
        }
    }

    public static class VisitInfo {
        public long docId, clientId;
        public String numberDoc, dateDoc, clientName, address, comment, gpsLat, gpsLon;
        public int gpsSat;
        public BigDecimal clientDebt;

        /**
         * Copies all builder fields as they are, including a null clientDebt.
         */
        private VisitInfo(Builder builder) {
            this.docId = builder.docId;
            this.clientId = builder.clientId;
            this.numberDoc = builder.numberDoc;
            this.dateDoc = builder.dateDoc;
            this.clientName = builder.clientName;
            this.address = builder.address;
            this.clientDebt = builder.clientDebt;
            this.comment = builder.comment;
            this.gpsLat = builder.gpsLat;
            this.gpsLon = builder.gpsLon;
            this.gpsSat = builder.gpsSat;
        }

        /**
         * Requires docId and clientId; text fields default to empty and gpsSat to zero, but
         * clientDebt stays null unless setClientInfo supplies it, unlike the order header, which
         * starts at zero.
         */
        public static class Builder {
            private final long docId;
            private final long clientId;
            private String numberDoc = "";
            private String dateDoc = "";
            private String clientName = "";
            private String address = "";
            private String comment = "";
            private String gpsLat = "";
            private String gpsLon = "";
            private int gpsSat;
            private BigDecimal clientDebt;

            public Builder(long docId, long clientId) {
                this.docId = docId;
                this.clientId = clientId;
            }

            /**
             * Sets number, date and comment together; null arguments are stored as null.
             */
            public Builder setDocDetails(String numberDoc, String dateDoc, String comment) {
                this.numberDoc = numberDoc;
                this.dateDoc = dateDoc;
                this.comment = comment;
                return this;
            }

            public Builder setClientInfo(String clientName, String address, BigDecimal clientDebt) {
                this.clientName = clientName;
                this.address = address;
                this.clientDebt = clientDebt;
                return this;
            }

            /**
             * Coordinates are kept as strings exactly as passed, with the satellite count
             * alongside.
             */
            public Builder setGps(String gpsLat, String gpsLon, int gpsSat) {
                this.gpsLat = gpsLat;
                this.gpsLon = gpsLon;
                this.gpsSat = gpsSat;
                return this;
            }

            public VisitInfo build() {
                return new VisitInfo(this);
            }

            // Проверяет валидность координат
            public boolean isGpsValid() {
                // Reads only the latitude held in the builder, so it can be called before build:
                // null, empty or exactly "0.0" count as invalid, "0" or "0.00" pass, and longitude
                // is not looked at.
                return gpsLat != null && !gpsLat.isEmpty() && !gpsLat.equals("0.0");
            }
        }
    }

    /**
     * History entry with id, document name, delivery date and total, all set by its constructor.
     */
    public static class VisitHistoryItem {
        public long id;
        public String docName, deliveryDate;
        public BigDecimal docSum;
        public VisitHistoryItem(long id, String name, String date, BigDecimal sum) {
            this.id = id; this.docName = name; this.deliveryDate = date; this.docSum = sum;
        }
    }
}
