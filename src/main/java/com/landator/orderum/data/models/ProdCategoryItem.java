/*
 * Plain mutable holder for one product category: the constructor sets all four public fields as
 * given, with no validation, and any field may be reassigned later.
 */
package com.landator.orderum.data.models;

/**
 * Категория товаров: id, родитель, название и признак наличия подкатегорий.
 */
public class ProdCategoryItem {
    public int id;
    public int parentId;
    public String name;
    public boolean hasChildren;

    public ProdCategoryItem(int id, int parentId, String name, boolean hasChildren) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.hasChildren = hasChildren;
    }
}
