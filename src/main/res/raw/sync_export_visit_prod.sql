-- Product lines of a visit to upload.
-- ?1 visit _id
SELECT product_id, qty, qty_display, unit_id, unit_name, coefficient, base_unit_name
FROM doc_visit_prod
WHERE doc_id = ?1
