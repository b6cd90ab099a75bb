-- Products of a visit with the visit's line for each product (NULL line columns = no line).
-- A product without a line gets the price of the visit client's price type.
-- ?1     visit _id
-- ?2, ?3 category _id, '-1' = all. A category includes its subcategories.
-- ?4, ?5 pattern %TEXT% on name and sku, ?6 '1' when searching, '' otherwise
-- ?7     '1' = only products in stock
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?3 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT p._id,
       p.name,
       p.sku,
       vp.qty,
       vp.qty_display,
       IFNULL(vp.price, (SELECT pp.price FROM product_price pp
                          WHERE pp.product_id = p._id
                            AND pp.price_id = (SELECT c.price_id FROM doc_visit v
                                                 JOIN client c ON c._id = v.client_id
                                                WHERE v._id = ?1)
                          LIMIT 1)) AS price,
       vp.unit_id,
       vp.unit_name,
       IFNULL(vp.base_unit_name, (SELECT u.name FROM product_unit u
                                   WHERE u.product_id = p._id AND CAST(u.coefficient AS REAL) = 1 LIMIT 1)) AS base_unit_name,
       vp.coefficient
FROM product p
LEFT JOIN doc_visit_prod vp ON vp.doc_id = ?1 AND vp.product_id = p._id
WHERE (?2 = '-1' OR p.category_id IN (SELECT _id FROM cat))
  AND (?6 = '' OR UPPER(p.name) LIKE ?4 OR UPPER(p.sku) LIKE ?5)
  AND (?7 <> '1' OR (SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = p._id) > 0)
ORDER BY p.sort, p.name
