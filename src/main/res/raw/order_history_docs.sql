-- The client's other orders that have lines, the newest first.
-- ?1 client _id, ?2 current order _id (excluded)
SELECT o._id, o.doc_name, o.doc_sum
FROM doc_order o
WHERE o.client_id = ?1
  AND o._id <> ?2
  AND EXISTS (SELECT 1 FROM doc_order_items i WHERE i.doc_id = o._id)
ORDER BY o.doc_date DESC, o._id DESC
