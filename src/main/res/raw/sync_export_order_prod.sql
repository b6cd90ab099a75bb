-- Sales lines of an order to upload.
-- ?1 order _id
SELECT product_id, qty, qty_display, unit_id, unit_name, coefficient, base_unit_name,
       price, row_sum, discount, is_markup
FROM doc_order_items
WHERE doc_id = ?1
