-- Orders of the visit's client, the newest first (doc_delivery formatted dd.MM.yyyy for display).
-- ?1 client _id
SELECT _id,
       doc_name,
       strftime('%d.%m.%Y', doc_delivery) AS doc_delivery,
       doc_sum
FROM doc_order
WHERE client_id = ?1
ORDER BY doc_date DESC, _id DESC
