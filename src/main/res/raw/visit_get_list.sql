-- Visits of a client on a day, the latest first. total_sum = payments taken on the visit.
-- ?1 day yyyy-MM-dd, ?2 client _id
SELECT v._id,
       v.doc_name,
       substr(v.doc_date, 12, 5) AS doc_time,
       (SELECT IFNULL(SUM(p.doc_sum), 0) FROM doc_visit_payments p WHERE p.doc_id = v._id) AS total_sum
FROM doc_visit v
WHERE substr(v.doc_date, 1, 10) = ?1
  AND v.client_id = ?2
ORDER BY v.doc_date DESC, v._id DESC
