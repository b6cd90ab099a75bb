-- Client list (all clients) with today's visits, orders and payments.
-- ?1, ?2, ?3  today yyyy-MM-dd (visits, orders, payments)
-- ?4          search pattern %TEXT% on the name, ?5 '1' when searching, '' otherwise
-- ?6, ?7      client category _id, '0' = all
-- ?8..?10     visit filter: '0' all, '1' visited today, '2' not visited today
-- ?11..?13    payment filter: '0' all, '1' paid today, '2' not paid today
-- ?14..?29    eight (sort type, descending) pairs. Sort type: '0' default (name),
--             '1' name, '2' today's orders sum, '3' today's payments sum. Descending: '1' / '0'
SELECT *
FROM (
    SELECT c._id,
           c.name,
           c.address,
           c.phone,
           c.contact,
           c.gps_lat,
           c.gps_lon,
           (SELECT COUNT(*) FROM doc_visit v
             WHERE v.client_id = c._id AND substr(v.doc_date, 1, 10) = ?1) AS today_visits,
           (SELECT COUNT(*) FROM doc_order o
             WHERE o.client_id = c._id AND substr(o.doc_date, 1, 10) = ?2) AS today_orders,
           (SELECT IFNULL(SUM(o.doc_sum), 0) FROM doc_order o
             WHERE o.client_id = c._id AND substr(o.doc_date, 1, 10) = ?2) AS today_orders_sum,
           (SELECT IFNULL(SUM(p.doc_sum), 0) FROM doc_visit_payments p
              JOIN doc_visit v ON v._id = p.doc_id
             WHERE v.client_id = c._id AND substr(v.doc_date, 1, 10) = ?3) AS today_payments_sum
    FROM client c
    WHERE (?5 = '' OR UPPER(c.name) LIKE ?4)
      AND (?6 = '0' OR c.category_id = ?7)
)
WHERE (?8 = '0' OR (?9 = '1' AND today_visits > 0) OR (?10 = '2' AND today_visits = 0))
  AND (?11 = '0' OR (?12 = '1' AND today_payments_sum > 0) OR (?13 = '2' AND today_payments_sum = 0))
ORDER BY
    CASE WHEN ?14 = '0' AND ?15 = '0' THEN name END ASC,
    CASE WHEN ?16 = '0' AND ?17 = '1' THEN name END DESC,
    CASE WHEN ?18 = '1' AND ?19 = '0' THEN name END ASC,
    CASE WHEN ?20 = '1' AND ?21 = '1' THEN name END DESC,
    CASE WHEN ?22 = '2' AND ?23 = '0' THEN today_orders_sum END ASC,
    CASE WHEN ?24 = '2' AND ?25 = '1' THEN today_orders_sum END DESC,
    CASE WHEN ?26 = '3' AND ?27 = '0' THEN today_payments_sum END ASC,
    CASE WHEN ?28 = '3' AND ?29 = '1' THEN today_payments_sum END DESC,
    name
