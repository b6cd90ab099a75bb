-- Home screen: clients visited in the period.
-- ?1 start 'yyyy-MM-dd 00:00:00' (inclusive), ?2 end (exclusive).
-- Stored dates have a 'T' after the day, which sorts after the space of the bounds.
SELECT COUNT(DISTINCT client_id) AS total_visits
FROM doc_visit
WHERE doc_date >= ?1 AND doc_date < ?2
