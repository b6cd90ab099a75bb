-- Client coordinates for the visit distance check (0, 0 = unknown).
-- ?1 client _id
SELECT gps_lat, gps_lon
FROM client
WHERE _id = ?1
