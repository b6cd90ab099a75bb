-- Open debt documents of a client.
-- ?1 client _id
-- ?2, ?3 filter: '0' all, '1' cashless (form 1), any other value cash (form 2)
-- doc_date_short is NULL when doc_date is not a date SQLite can read, then Java uses doc_date.
SELECT d._id,
       d.doc_number,
       strftime('%d.%m.%Y', d.doc_date) AS doc_date_short,
       d.doc_date,
       d.doc_name,
       d.debt_sum,
       d.paid_sum,
       d.doc_sum
FROM debt d
WHERE d.client_id = ?1
  AND (?2 = '0' OR (CASE WHEN ?3 = '1' THEN d.debt_f1 ELSE d.debt_f2 END) > 0)
ORDER BY d.doc_date, d._id
