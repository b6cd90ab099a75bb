-- Product catalog (products screen) with stock in base units.
-- ?1, ?2 pattern %text% on name and sku ('%' when not searching)
-- ?3, ?4 category _id, '0' = all. A category includes its subcategories.
-- ?5     '1' = only products in stock
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?4 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT p._id,
       p.name,
       p.sku,
       CAST(IFNULL((SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = p._id), 0) AS TEXT) AS stock_qty,
       (SELECT u.name FROM product_unit u
         WHERE u.product_id = p._id AND CAST(u.coefficient AS REAL) = 1 LIMIT 1) AS unit_name
FROM product p
WHERE (p.name LIKE ?1 OR p.sku LIKE ?2)
  AND (?3 = '0' OR p.category_id IN (SELECT _id FROM cat))
  AND (?5 <> '1' OR (SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = p._id) > 0)
ORDER BY p.sort, p.name
