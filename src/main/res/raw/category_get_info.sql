-- Parent of a category.
-- ?1 category _id
SELECT parent_id
FROM product_category
WHERE _id = ?1
