-- Visits to upload.
-- Normal upload: ?1, ?2 = '2' (ready), ?3, ?4 = ''.
-- Re-upload of a day: ?1, ?2 = '-1' (any state except editing), ?3, ?4 = yyyy-MM-dd.
SELECT _id,
       doc_number,
       doc_date,
       client_id,
       comment,
       gps_lat,
       gps_lon,
       gps_sat,
       gps_time
FROM doc_visit
WHERE ((?1 = '-1' AND archive <> 0) OR archive = ?2)
  AND (?3 = '' OR substr(doc_date, 1, 10) = ?4)
ORDER BY doc_date, _id
