-- Product categories of one level with the number of their subcategories.
-- ?1 parent category _id, '0' = root (a root may also come from the server as '' or NULL)
SELECT c._id,
       c.name,
       c.parent_id,
       (SELECT COUNT(*) FROM product_category ch WHERE ch.parent_id = c._id) AS child_count
FROM product_category c
WHERE IFNULL(NULLIF(c.parent_id, ''), 0) = CAST(?1 AS INTEGER)
ORDER BY c.name
