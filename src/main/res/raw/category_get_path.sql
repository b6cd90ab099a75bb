-- Path of a category from the root down to the category itself (the last row).
-- ?1 category _id
WITH RECURSIVE path(_id, name, parent_id, depth) AS (
    SELECT _id, name, parent_id, 0
    FROM product_category
    WHERE _id = ?1
    UNION ALL
    SELECT c._id, c.name, c.parent_id, path.depth + 1
    FROM product_category c
    JOIN path ON c._id = path.parent_id
)
SELECT name, parent_id
FROM path
ORDER BY depth DESC
