-- Products from all other orders of the client: one row per product, taken from the
-- newest order that has it, with the current stock in base units.
-- ?1     client _id
-- ?2     current order _id (excluded)
-- ?3, ?4 pattern %TEXT% on name and sku, ?5 '1' when searching, '' otherwise
SELECT i.product_id,
       p.name,
       p.sku,
       i.qty,
       i.qty_display,
       i.price,
       i.row_sum,
       i.unit_id,
       i.unit_name,
       i.base_unit_name,
       i.coefficient,
       i.discount,
       i.is_markup,
       p.sort,
       CAST(IFNULL((SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = i.product_id), 0) AS TEXT) AS stock_qty
FROM doc_order o
JOIN doc_order_items i ON i.doc_id = o._id
LEFT JOIN product p ON p._id = i.product_id
WHERE o.client_id = ?1
  AND o._id <> ?2
  AND o._id = (SELECT o2._id
               FROM doc_order o2
               JOIN doc_order_items i2 ON i2.doc_id = o2._id
               WHERE o2.client_id = ?1
                 AND o2._id <> ?2
                 AND i2.product_id = i.product_id
               ORDER BY o2.doc_date DESC, o2._id DESC
               LIMIT 1)
  AND (?5 = '' OR UPPER(p.name) LIKE ?3 OR UPPER(p.sku) LIKE ?4)
ORDER BY p.sort, p.name
