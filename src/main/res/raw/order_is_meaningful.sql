-- 1 when the order has sales or return lines, else 0.
-- ?1 order _id
SELECT EXISTS (SELECT 1 FROM doc_order_items WHERE doc_id = ?1)
       OR EXISTS (SELECT 1 FROM doc_order_return WHERE doc_id = ?1) AS is_meaningful
