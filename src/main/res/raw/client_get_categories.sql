-- Client categories for the category picker (the "all" item is added in Java).
SELECT _id, name
FROM client_category
ORDER BY name
