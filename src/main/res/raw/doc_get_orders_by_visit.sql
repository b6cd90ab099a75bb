-- Orders made on a visit (deleted together with it).
-- ?1 visit _id
SELECT _id
FROM doc_order
WHERE visit = ?1
