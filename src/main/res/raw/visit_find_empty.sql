-- Today's empty visit draft of a client: editing, no products, payments, orders,
-- comment or coordinates. The newest first.
-- ?1 client _id, ?2 'yyyy-MM-dd%'
SELECT v._id
FROM doc_visit v
WHERE v.client_id = ?1
  AND v.doc_date LIKE ?2
  AND v.archive = 0
  AND IFNULL(v.comment, '') = ''
  AND IFNULL(v.gps_lat, '') IN ('', '0.0')
  AND NOT EXISTS (SELECT 1 FROM doc_visit_prod vp WHERE vp.doc_id = v._id)
  AND NOT EXISTS (SELECT 1 FROM doc_visit_payments p WHERE p.doc_id = v._id)
  AND NOT EXISTS (SELECT 1 FROM doc_order o WHERE o.visit = v._id)
ORDER BY v._id DESC
LIMIT 1
