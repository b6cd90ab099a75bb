-- Orders to upload. visit is sent as the doc_number of the order's visit ('' = none),
-- the number the visit itself is uploaded with.
-- Normal upload: ?1, ?2 = '2' (ready), ?3, ?4 = ''.
-- Re-upload of a day: ?1, ?2 = '-1' (any state except editing), ?3, ?4 = yyyy-MM-dd.
SELECT o._id,
       o.doc_number,
       o.doc_date,
       o.doc_delivery,
       o.client_id,
       o.price_id,
       o.payment_id,
       o.comment,
       o.doc_sum,
       IFNULL((SELECT v.doc_number FROM doc_visit v WHERE v._id = o.visit), '') AS visit,
       o.main_warehouse,
       o.call_phone,
       o.return_status
FROM doc_order o
WHERE ((?1 = '-1' AND o.archive <> 0) OR o.archive = ?2)
  AND (?3 = '' OR substr(o.doc_date, 1, 10) = ?4)
ORDER BY o.doc_date, o._id
