-- Today's empty order draft of a client (editing, no lines), the newest first.
-- ?1 client _id, ?2 'yyyy-MM-dd%'
SELECT o._id
FROM doc_order o
WHERE o.client_id = ?1
  AND o.doc_date LIKE ?2
  AND o.archive = 0
  AND NOT EXISTS (SELECT 1 FROM doc_order_items i WHERE i.doc_id = o._id)
  AND NOT EXISTS (SELECT 1 FROM doc_order_return r WHERE r.doc_id = o._id)
ORDER BY o._id DESC
LIMIT 1
