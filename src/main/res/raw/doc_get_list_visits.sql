-- Visits of a day for the documents screen. doc_sum = payments taken on the visit.
-- ?1 day yyyy-MM-dd, ?2, ?3 state: '-1' all, else archive = state
-- doc_type 2 = visit. is_history = sent and dated before today.
SELECT v._id,
       2 AS doc_type,
       c.name,
       v.doc_name,
       CAST(IFNULL((SELECT SUM(p.doc_sum) FROM doc_visit_payments p WHERE p.doc_id = v._id), 0) AS TEXT) AS doc_sum,
       NULL AS doc_delivery,
       strftime('%d.%m.%Y %H:%M', v.archive_date) AS archive_date,
       v.archive,
       (v.archive = 1 AND substr(v.doc_date, 1, 10) < date('now', 'localtime')) AS is_history
FROM doc_visit v
LEFT JOIN client c ON c._id = v.client_id
WHERE substr(v.doc_date, 1, 10) = ?1
  AND (?2 = '-1' OR v.archive = ?3)
ORDER BY v.doc_date, v._id
