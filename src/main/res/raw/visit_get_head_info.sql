-- Visit header. gps_lat / gps_lon come back as stored text.
-- ?1 visit _id
SELECT doc_number, doc_date, client_id, comment, gps_lat, gps_lon, gps_sat
FROM doc_visit
WHERE _id = ?1
