-- Return lines of an order to upload.
-- ?1 order _id
SELECT product_id, qty, qty_display, unit_id, unit_name, coefficient, base_unit_name,
       price, row_sum
FROM doc_order_return
WHERE doc_id = ?1
