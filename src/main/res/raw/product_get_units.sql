-- Units of a product, smallest first.
-- ?1 product _id
SELECT _id, name, coefficient
FROM product_unit
WHERE product_id = ?1
ORDER BY CAST(coefficient AS REAL), _id
