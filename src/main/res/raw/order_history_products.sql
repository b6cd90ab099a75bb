-- Sales lines of one earlier order, with the current stock in base units.
-- ?1     order _id
-- ?2, ?3 pattern %TEXT% on name and sku, ?4 '1' when searching, '' otherwise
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
FROM doc_order_items i
LEFT JOIN product p ON p._id = i.product_id
WHERE i.doc_id = ?1
  AND (?4 = '' OR UPPER(p.name) LIKE ?2 OR UPPER(p.sku) LIKE ?3)
ORDER BY p.sort, p.name
