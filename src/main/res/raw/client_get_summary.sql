-- Client data for an order or visit header, with the client's default price and payment types.
-- ?1 client _id
SELECT c.name,
       c.address,
       CAST(IFNULL((SELECT SUM(d.doc_sum) FROM debt d WHERE d.client_id = c._id), 0) AS TEXT) AS total_debt,
       c.price_id,
       c.payment_id
FROM client c
WHERE c._id = ?1
