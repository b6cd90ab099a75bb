-- Product catalog for the returns of an order: price of the order's price type and the
-- product's return line in this order (NULL line columns = not returned).
-- ?1     price type _id (OrderInfo.priceId)
-- ?2     order _id
-- ?3, ?4 category _id, '-1' = all. A category includes its subcategories.
-- ?5..?7 pattern %TEXT% on name, sku and code, ?8 '1' when searching, '' otherwise
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?4 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT p._id,
       p.name,
       p.sku,
       IFNULL(r.price, IFNULL((SELECT pp.price FROM product_price pp
                                WHERE pp.product_id = p._id AND pp.price_id = ?1 LIMIT 1), '0')) AS price,
       r.qty,
       r.qty_display,
       r.row_sum,
       r.unit_id,
       r.unit_name,
       IFNULL(r.base_unit_name, (SELECT u.name FROM product_unit u
                                  WHERE u.product_id = p._id AND CAST(u.coefficient AS REAL) = 1 LIMIT 1)) AS base_unit_name,
       r.coefficient
FROM product p
LEFT JOIN doc_order_return r ON r.doc_id = ?2 AND r.product_id = p._id
WHERE (?3 = '-1' OR p.category_id IN (SELECT _id FROM cat))
  AND (?8 = '' OR UPPER(p.name) LIKE ?5 OR UPPER(p.sku) LIKE ?6 OR UPPER(p.code) LIKE ?7)
ORDER BY p.sort, p.name
