-- Orders of a day for the documents screen.
-- ?1 day yyyy-MM-dd, ?2, ?3 state: '-1' all, else archive = state
-- doc_type 1 = order. is_history = sent and dated before today.
SELECT o._id,
       1 AS doc_type,
       c.name,
       o.doc_name,
       o.doc_sum,
       strftime('%d.%m.%Y', o.doc_delivery) AS doc_delivery,
       strftime('%d.%m.%Y %H:%M', o.archive_date) AS archive_date,
       o.archive,
       (o.archive = 1 AND substr(o.doc_date, 1, 10) < date('now', 'localtime')) AS is_history
FROM doc_order o
LEFT JOIN client c ON c._id = o.client_id
WHERE substr(o.doc_date, 1, 10) = ?1
  AND (?2 = '-1' OR o.archive = ?3)
ORDER BY o.doc_date, o._id
