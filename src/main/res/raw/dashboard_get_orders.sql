-- Home screen: sum of the orders made in the period.
-- ?1 start 'yyyy-MM-dd 00:00:00' (inclusive), ?2 end (exclusive)
SELECT CAST(IFNULL(SUM(doc_sum), 0) AS TEXT) AS total_orders
FROM doc_order
WHERE doc_date >= ?1 AND doc_date < ?2
