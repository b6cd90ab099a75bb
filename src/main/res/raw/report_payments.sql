-- Payments report: one row per payment taken on visits of the period.
-- doc_debt_sum = amount still owed on the paid debt document (0 when it is no longer loaded).
-- ?1, ?2 period yyyy-MM-dd, both days included (visit date)
-- ?3, ?4 client _id, '0' = all
-- The placeholder on the last line is replaced in Java with an ORDER BY on client.name and
-- doc_visit.doc_date, so the tables keep the names client and doc_visit.
SELECT doc_visit.client_id AS client_id,
       client.name AS client_name,
       client.address AS client_address,
       doc_visit.doc_number AS visit_number,
       doc_visit.doc_date AS visit_date,
       p.doc_name AS payment_name,
       IFNULL((SELECT d.doc_sum FROM debt d
                WHERE d.client_id = doc_visit.client_id AND d.doc_number = p.doc_number
                LIMIT 1), '0') AS doc_debt_sum,
       p.doc_sum AS pay_sum
FROM doc_visit_payments p
JOIN doc_visit ON doc_visit._id = p.doc_id
LEFT JOIN client ON client._id = doc_visit.client_id
WHERE substr(doc_visit.doc_date, 1, 10) BETWEEN ?1 AND ?2
  AND (?3 = '0' OR doc_visit.client_id = ?4)
{ORDER_BY}
