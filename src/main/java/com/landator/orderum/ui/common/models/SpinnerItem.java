/*
 * Mutable holder for one selectable entry; the two-argument constructor delegates to the
 * three-argument one, so both construction paths set the same three fields.
 */
package com.landator.orderum.ui.common.models;

/**
 * Элемент списка: id, название и необязательная иконка.
 * iconRes 0 означает "без иконки". toString() возвращает название, так что ArrayAdapter
 * показывает его в выпадающем списке.
 */
public class SpinnerItem {
    public int id;
    public String name;
    public int iconRes;

    public SpinnerItem(int id, String name, int iconRes) {
        this.id = id;
        this.name = name;
        this.iconRes = iconRes;
    }

    // Конструктор без иконки
    public SpinnerItem(int id, String name) {
        this(id, name, 0);
    }

    @Override
    public String toString() {
        // Returns name as stored, so renaming an item after it was added to an adapter changes the
        // label the adapter shows the next time it draws.
        return name;
    }
}
