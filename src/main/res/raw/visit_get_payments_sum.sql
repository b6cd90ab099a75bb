-- Sum of the payments of a visit.
-- ?1 visit _id
SELECT CAST(IFNULL(SUM(doc_sum), 0) AS TEXT) AS total_sum
FROM doc_visit_payments
WHERE doc_id = ?1
