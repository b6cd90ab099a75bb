-- Today's visits of a client, the latest first.
-- ?1 client _id, ?2 'yyyy-MM-dd%'
SELECT _id, gps_lat, gps_lon, gps_sat, doc_date
FROM doc_visit
WHERE client_id = ?1
  AND doc_date LIKE ?2
ORDER BY doc_date DESC, _id DESC
