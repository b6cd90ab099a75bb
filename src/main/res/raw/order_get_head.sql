-- Order header.
-- ?1 order _id
SELECT client_id,
       doc_number,
       doc_date,
       doc_delivery,
       comment,
       price_id,
       payment_id,
       doc_sum,
       call_phone,
       main_warehouse,
       return_status,
       visit
FROM doc_order
WHERE _id = ?1
