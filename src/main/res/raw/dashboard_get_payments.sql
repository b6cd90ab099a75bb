-- Home screen: sum of the payments taken on visits of the period.
-- A payment row holds the debt document's date, so the visit date is used.
-- ?1 start 'yyyy-MM-dd 00:00:00' (inclusive), ?2 end (exclusive)
SELECT CAST(IFNULL(SUM(p.doc_sum), 0) AS TEXT) AS total_payments
FROM doc_visit_payments p
JOIN doc_visit v ON v._id = p.doc_id
WHERE v.doc_date >= ?1 AND v.doc_date < ?2
