-- Number of product lines of a visit.
-- ?1 visit _id
SELECT COUNT(*) AS selected_count
FROM doc_visit_prod
WHERE doc_id = ?1
