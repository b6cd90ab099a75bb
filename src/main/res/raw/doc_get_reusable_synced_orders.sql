-- Sent orders, the newest first: Java keeps the first one dated before today per client.
-- ?1 '1' (sent)
SELECT _id, client_id, doc_date
FROM doc_order
WHERE archive = ?1
ORDER BY doc_date DESC, _id DESC
