-- Order total: sum of the sales lines (returns are not counted). Always one row.
-- ?1 order _id
SELECT CAST(IFNULL(SUM(row_sum), 0) AS TEXT) AS total_sum
FROM doc_order_items
WHERE doc_id = ?1
