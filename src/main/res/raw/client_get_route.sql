-- Clients on the route of a day, with that day's visits, orders and payments.
-- ?1          route date yyyy-MM-dd
-- ?2, ?3, ?4  the same date (visits, orders, payments)
-- ?5          search pattern %TEXT% on the name, ?6 '1' when searching, '' otherwise
-- ?7, ?8      client category _id, '0' = all
-- ?9..?11     visit filter: '0' all, '1' visited, '2' not visited
-- ?12..?14    payment filter: '0' all, '1' paid, '2' not paid
-- ?15..?30    eight (sort type, descending) pairs. Sort type: '0' default (route order),
--             '1' name, '2' orders sum, '3' payments sum. Descending: '1' / '0'
SELECT *
FROM (
    SELECT c._id,
           c.name,
           c.address,
           c.phone,
           c.contact,
           c.gps_lat,
           c.gps_lon,
           r.sort AS route_sort,
           (SELECT COUNT(*) FROM doc_visit v
             WHERE v.client_id = c._id AND substr(v.doc_date, 1, 10) = ?2) AS today_visits,
           (SELECT COUNT(*) FROM doc_order o
             WHERE o.client_id = c._id AND substr(o.doc_date, 1, 10) = ?3) AS today_orders,
           (SELECT IFNULL(SUM(o.doc_sum), 0) FROM doc_order o
             WHERE o.client_id = c._id AND substr(o.doc_date, 1, 10) = ?3) AS today_orders_sum,
           (SELECT IFNULL(SUM(p.doc_sum), 0) FROM doc_visit_payments p
              JOIN doc_visit v ON v._id = p.doc_id
             WHERE v.client_id = c._id AND substr(v.doc_date, 1, 10) = ?4) AS today_payments_sum
    FROM route r
    JOIN client c ON c._id = r.client_id
    WHERE substr(r.visit_date, 1, 10) = ?1
      AND (?6 = '' OR UPPER(c.name) LIKE ?5)
      AND (?7 = '0' OR c.category_id = ?8)
)
WHERE (?9 = '0' OR (?10 = '1' AND today_visits > 0) OR (?11 = '2' AND today_visits = 0))
  AND (?12 = '0' OR (?13 = '1' AND today_payments_sum > 0) OR (?14 = '2' AND today_payments_sum = 0))
ORDER BY
    CASE WHEN ?15 = '0' AND ?16 = '0' THEN route_sort END ASC,
    CASE WHEN ?17 = '0' AND ?18 = '1' THEN route_sort END DESC,
    CASE WHEN ?19 = '1' AND ?20 = '0' THEN name END ASC,
    CASE WHEN ?21 = '1' AND ?22 = '1' THEN name END DESC,
    CASE WHEN ?23 = '2' AND ?24 = '0' THEN today_orders_sum END ASC,
    CASE WHEN ?25 = '2' AND ?26 = '1' THEN today_orders_sum END DESC,
    CASE WHEN ?27 = '3' AND ?28 = '0' THEN today_payments_sum END ASC,
    CASE WHEN ?29 = '3' AND ?30 = '1' THEN today_payments_sum END DESC,
    name
