-- Client card.
-- ?1 client _id
SELECT c._id,
       c.name,
       c.address,
       c.phone,
       c.contact,
       c.comment,
       c.code,
       cc.name AS client_category,
       pt.name AS payment_type,
       pr.name AS price_type,
       CAST(IFNULL((SELECT SUM(d.doc_sum) FROM debt d WHERE d.client_id = c._id), 0) AS TEXT) AS total_debt
FROM client c
LEFT JOIN client_category cc ON cc._id = c.category_id
LEFT JOIN payment_type pt ON pt._id = c.payment_id
LEFT JOIN price_type pr ON pr._id = c.price_id
WHERE c._id = ?1
