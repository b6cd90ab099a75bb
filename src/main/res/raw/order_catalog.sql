-- Product catalog of an order: price of the order's price type, stock, and the product's
-- line in this order (NULL line columns = not in the order; a line keeps its own price).
-- ?1     price type _id (OrderInfo.priceId)
-- ?2     order _id
-- ?3, ?4 category _id, '-1' = all. A category includes its subcategories.
-- ?5..?7 pattern %TEXT% on name, sku and code, ?8 '1' when searching, '' otherwise
-- ?9     '1' = only products in stock
WITH RECURSIVE cat(_id) AS (
    SELECT CAST(?4 AS INTEGER)
    UNION
    SELECT c._id FROM product_category c JOIN cat ON c.parent_id = cat._id
)
SELECT p._id,
       p.name,
       p.sku,
       IFNULL(i.price, IFNULL((SELECT pp.price FROM product_price pp
                                WHERE pp.product_id = p._id AND pp.price_id = ?1 LIMIT 1), '0')) AS price,
       i.qty,
       i.qty_display,
       CAST(IFNULL((SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = p._id), 0) AS TEXT) AS stock_qty,
       i.unit_id,
       i.unit_name,
       IFNULL(i.base_unit_name, (SELECT u.name FROM product_unit u
                                  WHERE u.product_id = p._id AND CAST(u.coefficient AS REAL) = 1 LIMIT 1)) AS base_unit_name,
       i.coefficient,
       IFNULL(i.discount, 0) AS discount,
       IFNULL(i.is_markup, 0) AS is_markup,
       p.sort
FROM product p
LEFT JOIN doc_order_items i ON i.doc_id = ?2 AND i.product_id = p._id
WHERE (?3 = '-1' OR p.category_id IN (SELECT _id FROM cat))
  AND (?8 = '' OR UPPER(p.name) LIKE ?5 OR UPPER(p.sku) LIKE ?6 OR UPPER(p.code) LIKE ?7)
  AND (?9 <> '1' OR (SELECT SUM(s.stock_qty) FROM stock s WHERE s.product_id = p._id) > 0)
ORDER BY p.sort, p.name
