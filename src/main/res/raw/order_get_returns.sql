-- Return lines of an order.
-- ?1 order _id
SELECT r.product_id,
       p.name,
       p.sku,
       r.qty,
       r.qty_display,
       r.price,
       r.row_sum,
       r.unit_id,
       r.unit_name,
       r.base_unit_name,
       r.coefficient,
       p.sort
FROM doc_order_return r
LEFT JOIN product p ON p._id = r.product_id
WHERE r.doc_id = ?1
ORDER BY p.sort, p.name
