-- Visits dated before the cutoff day in one of two states (sent, expired).
-- ?1 cutoff yyyy-MM-dd, ?2 and ?3 states
SELECT _id
FROM doc_visit
WHERE substr(doc_date, 1, 10) < ?1
  AND archive IN (?2, ?3)
