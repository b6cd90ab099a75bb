-- Orders report lines: one row per sales line of the orders delivered in the period,
-- the rows of a client together.
-- ?1, ?2 period yyyy-MM-dd, both days included (delivery date)
-- ?3, ?4 client _id, ?5, ?6 client category _id, ?7, ?8 product category _id (with its
-- subcategories), ?9, ?10 product _id. '0' = no filter.
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?8 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT o.client_id,
       cl.name AS client_name,
       cl.address AS client_address,
       p.sku,
       p.name AS product_name,
       i.unit_id,
       i.unit_name,
       i.qty_display AS row_qty,
       i.row_sum,
       i.qty AS row_base_qty,
       i.base_unit_name,
       i.coefficient
FROM doc_order o
JOIN doc_order_items i ON i.doc_id = o._id
LEFT JOIN client cl ON cl._id = o.client_id
LEFT JOIN product p ON p._id = i.product_id
WHERE substr(o.doc_delivery, 1, 10) BETWEEN ?1 AND ?2
  AND (?3 = '0' OR o.client_id = ?4)
  AND (?5 = '0' OR cl.category_id = ?6)
  AND (?7 = '0' OR p.category_id IN (SELECT _id FROM cat))
  AND (?9 = '0' OR i.product_id = ?10)
ORDER BY cl.name, o.client_id, p.name, o.doc_delivery
