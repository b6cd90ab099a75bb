-- Orders report totals: orders, lines, base quantity and sum of the sales lines of the
-- orders delivered in the period. base_unit_name is the common base unit, or '' if mixed.
-- ?1, ?2 period yyyy-MM-dd, both days included (delivery date)
-- ?3, ?4 client _id, ?5, ?6 client category _id, ?7, ?8 product category _id (with its
-- subcategories), ?9, ?10 product _id. '0' = no filter.
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?8 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT COUNT(DISTINCT o._id) AS allCount,
       COUNT(i.product_id) AS allPositions,
       CAST(IFNULL(SUM(i.qty), 0) AS TEXT) AS allQty,
       CAST(IFNULL(SUM(i.row_sum), 0) AS TEXT) AS allSum,
       CASE WHEN COUNT(DISTINCT i.base_unit_name) = 1 THEN MAX(i.base_unit_name) ELSE '' END AS base_unit_name
FROM doc_order o
JOIN doc_order_items i ON i.doc_id = o._id
LEFT JOIN client cl ON cl._id = o.client_id
LEFT JOIN product p ON p._id = i.product_id
WHERE substr(o.doc_delivery, 1, 10) BETWEEN ?1 AND ?2
  AND (?3 = '0' OR o.client_id = ?4)
  AND (?5 = '0' OR cl.category_id = ?6)
  AND (?7 = '0' OR p.category_id IN (SELECT _id FROM cat))
  AND (?9 = '0' OR i.product_id = ?10)
