/*
 * Copies values between visit and order line items and the shared ProductPosition model, so one
 * editing flow can serve both. toPosition builds a new position from an item using the rowId the
 * caller supplies, with order mode off for visits and on for orders. toVisitItem and toOrderItem
 * write the edited values back into the existing item in place.
 */
package com.landator.orderum.utils.system;

import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.data.models.VisitItems;

/**
 * Универсальный конвертер между разными классами позиций.
 */
public class PositionConverter {

    // VisitProductItem ↔ ProductPosition

    public static ProductPosition toPosition(VisitItems.VisitProductItem item, long rowId) {
        // A null item throws NullPointerException here, while the write-back methods simply return
        // on null. The write-back puts position.qtyBase into item.qty, so qty is handled as the
        // base-unit amount in both directions.
        return new ProductPosition.Builder(rowId, item.id, item.name, item.article)
                .setValues(item.qty, item.qtyDisplay, item.price)
                .setUnits(item.unitId, item.unitName, item.baseUnitName, item.coefficient)
                .setDiscount(item.discount, item.isMarkup)
                .setOrderMode(false)
                .build();
    }

    public static void toVisitItem(ProductPosition position, VisitItems.VisitProductItem item) {
        // If either argument is null, nothing is copied and the item is left unchanged.
        if (position == null || item == null) return;
        // Only editable values and unit data are copied back. id, name and article stay as they
        // were.
        item.qty = position.qtyBase;
        item.qtyDisplay = position.qtyDisplay;
        item.price = position.price;
        item.discount = position.discount;
        item.isMarkup = position.isMarkup;
        item.unitId = position.unitId;
        item.unitName = position.unitName;
        item.baseUnitName = position.baseUnitName;
        item.coefficient = position.coefficient;
    }

    // OrderProductItem ↔ ProductPosition

    public static ProductPosition toPosition(OrderItems.OrderProductItem item, long rowId) {
        return new ProductPosition.Builder(rowId, item.id, item.name, item.article)
                .setValues(item.qty, item.qtyDisplay, item.price)
                .setUnits(item.unitId, item.unitName, item.baseUnitName, item.coefficient)
                .setDiscount(item.discount, item.isMarkup)
                .setOrderMode(true)
                .build();
    }

    public static void toOrderItem(ProductPosition position, OrderItems.OrderProductItem item) {
        if (position == null || item == null) return;
        item.qty = position.qtyBase;
        item.qtyDisplay = position.qtyDisplay;
        item.price = position.price;
        item.discount = position.discount;
        item.isMarkup = position.isMarkup;
        item.unitId = position.unitId;
        item.unitName = position.unitName;
        item.baseUnitName = position.baseUnitName;
        item.coefficient = position.coefficient;
        // The row sum is recalculated after the copy because qty, price or discount may have
        // changed. Visit items have no such step.
        item.calculateRowSum();
    }
}
