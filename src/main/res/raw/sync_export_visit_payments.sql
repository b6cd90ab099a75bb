-- Payments of a visit to upload (number and date of the paid debt document, paid sum).
-- ?1 visit _id
SELECT doc_number, doc_date, doc_sum
FROM doc_visit_payments
WHERE doc_id = ?1
ORDER BY _id
