/*
 * Describes a measurement unit by id, name, base unit name and coefficient, with the name as its
 * text form.
 */
package com.landator.orderum.data.models;

import java.io.Serializable;
import java.math.BigDecimal;

public class UnitItem implements Serializable {
    public long id;
    public String name;
    public String baseUnitName;
    public BigDecimal coeff;

    public UnitItem(long id, String name, String baseUnitName, BigDecimal coeff) {
        this.id = id;
        this.name = name;
        this.baseUnitName = baseUnitName;
        // Only null becomes one; unlike the product builders, zero or negative coefficients are
        // kept.
        this.coeff = coeff == null ? BigDecimal.ONE : coeff;
    }

    // Конструктор без базовой единицы измерения
    public UnitItem(long id, String name, BigDecimal coeff) {
        this(id, name, null, coeff);
    }

    @Override
    public String toString() {
        return name;
    }
}
