-- Payments of a visit. doc_date holds the paid debt document's date as it was picked.
-- ?1 visit _id
SELECT _id,
       doc_name,
       doc_number,
       IFNULL(strftime('%d.%m.%Y', doc_date), doc_date) AS doc_date_short,
       doc_sum
FROM doc_visit_payments
WHERE doc_id = ?1
ORDER BY _id
