-- Sales lines of an order.
-- ?1 order _id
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
       p.sort
FROM doc_order_items i
LEFT JOIN product p ON p._id = i.product_id
WHERE i.doc_id = ?1
ORDER BY p.sort, p.name
