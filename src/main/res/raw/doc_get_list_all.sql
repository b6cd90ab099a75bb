-- Visits and orders of a day for the documents screen, in time order. An order made on a
-- visit of the list (is_child = 1) comes right after its visit, sort_date = the visit's date.
-- ?1 day yyyy-MM-dd, ?2, ?3 state (visits); ?4 day, ?5, ?6 state (orders).
-- State '-1' = all, else archive = state. doc_type 1 = order, 2 = visit.
SELECT _id, doc_type, name, doc_name, doc_sum, doc_delivery, archive_date, archive,
       is_history, is_child, sort_date
FROM (
    SELECT v._id,
           2 AS doc_type,
           c.name,
           v.doc_name,
           CAST(IFNULL((SELECT SUM(p.doc_sum) FROM doc_visit_payments p WHERE p.doc_id = v._id), 0) AS TEXT) AS doc_sum,
           NULL AS doc_delivery,
           strftime('%d.%m.%Y %H:%M', v.archive_date) AS archive_date,
           v.archive,
           (v.archive = 1 AND substr(v.doc_date, 1, 10) < date('now', 'localtime')) AS is_history,
           0 AS is_child,
           v.doc_date AS sort_date,
           v._id AS sort_visit,
           v.doc_date AS own_date
    FROM doc_visit v
    LEFT JOIN client c ON c._id = v.client_id
    WHERE substr(v.doc_date, 1, 10) = ?1
      AND (?2 = '-1' OR v.archive = ?3)

    UNION ALL

    SELECT o._id,
           1 AS doc_type,
           c.name,
           o.doc_name,
           o.doc_sum,
           strftime('%d.%m.%Y', o.doc_delivery) AS doc_delivery,
           strftime('%d.%m.%Y %H:%M', o.archive_date) AS archive_date,
           o.archive,
           (o.archive = 1 AND substr(o.doc_date, 1, 10) < date('now', 'localtime')) AS is_history,
           (pv._id IS NOT NULL) AS is_child,
           IFNULL(pv.doc_date, o.doc_date) AS sort_date,
           IFNULL(pv._id, 0) AS sort_visit,
           o.doc_date AS own_date
    FROM doc_order o
    LEFT JOIN client c ON c._id = o.client_id
    LEFT JOIN doc_visit pv ON pv._id = o.visit
                          AND substr(pv.doc_date, 1, 10) = ?4
                          AND (?5 = '-1' OR pv.archive = ?6)
    WHERE substr(o.doc_date, 1, 10) = ?4
      AND (?5 = '-1' OR o.archive = ?6)
)
ORDER BY sort_date, sort_visit DESC, is_child, own_date, _id
