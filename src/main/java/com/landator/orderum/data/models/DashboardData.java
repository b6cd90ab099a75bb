/*
 * Holds three dashboard figures in final fields: a visited-client count, an order sum and a
 * payment sum. They are set either through the public constructor or through the nested Builder,
 * whose unset values default to zero.
 */
package com.landator.orderum.data.models;

import androidx.annotation.NonNull;

import java.math.BigDecimal;

public class DashboardData {
    public final int visitedClients;
    public final BigDecimal ordersSum;
    public final BigDecimal paymentsSum;

    // Конструктор для всех полей
    public DashboardData(int visitedClients, @NonNull BigDecimal ordersSum, @NonNull BigDecimal paymentsSum) {
        this.visitedClients = visitedClients;
        this.ordersSum = ordersSum;
        this.paymentsSum = paymentsSum;
    }

    /**
     * Copies the builder's current values, so changing the builder after build does not affect
     * instances already built.
     */
    private DashboardData(@NonNull Builder builder) {
        this.visitedClients = builder.visitedClients;
        this.ordersSum = builder.ordersSum;
        this.paymentsSum = builder.paymentsSum;
    }

    /**
     * Each setter returns the same builder so calls can be chained, and build with no setters
     * called yields zero totals.
     */
    public static class Builder {
        // Значения по умолчанию
        private int visitedClients = 0;
        private BigDecimal ordersSum = BigDecimal.ZERO;
        private BigDecimal paymentsSum = BigDecimal.ZERO;

        @NonNull
        public Builder setVisitedClients(int visitedClients) {
            this.visitedClients = visitedClients;
            return this;
        }

        @NonNull
        public Builder setOrdersSum(@NonNull BigDecimal ordersSum) {
            this.ordersSum = ordersSum;
            return this;
        }

        @NonNull
        public Builder setPaymentsSum(@NonNull BigDecimal paymentsSum) {
            this.paymentsSum = paymentsSum;
            return this;
        }

        @NonNull
        public DashboardData build() {
            return new DashboardData(this);
        }
    }
}
