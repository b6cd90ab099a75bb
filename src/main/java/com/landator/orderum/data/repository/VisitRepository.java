/*
 * Reads and writes visit documents in the app's SQLite database. It finds or creates a client's
 * visit draft for the current day, builds the visit header and client summary, and lists products,
 * payments and history through raw SQL resources. It also stores quantities, comments and GPS
 * data, and passes each write through DocumentStateDb's editing helpers. finalizeVisitAggregate
 * moves the visit and its linked orders from EDITING to READY_TO_SYNC in one transaction. Distance
 * checks compare a device position with the client's stored coordinates, and isVisitRadiusValid
 * limits the result to MAX_VISIT_DISTANCE_METERS. Callers usually get an id from
 * getOrCreateVisitId first and pass it to the other methods.
 */
package com.landator.orderum.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.landator.orderum.R;
import com.landator.orderum.data.db.DocumentStateDb;
import com.landator.orderum.data.models.DocumentState;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every query here goes through the database handle returned by getDb(), and raw SQL is loaded
 * through the inherited context.
 */
public class VisitRepository extends BaseRepository {

    private static final String TAG = "VisitRepository";
    /**
     * isVisitRadiusValid uses this as an inclusive upper bound: 400.0 passes and 400.1 fails.
     */
    public static final float MAX_VISIT_DISTANCE_METERS = 400f;

    public VisitRepository(Context context) {
        super(context);
    }

    /**
     * Looks for a draft for this client that matches today's date prefix and returns it if one
     * exists, so repeated calls on the same day return the same draft for as long as
     * visit_find_empty still matches it. Otherwise it inserts a new visit. Exceptions from
     * findEmptyDraft and createNewVisit reach the caller.
     */
    public long getOrCreateVisitId(long inputClientId) {
        String today = DateUtils.dateToStrSql(new Date());
        // Keeps the first ten characters of the timestamp to use as a same-day prefix; a string of
        // ten characters or fewer is used whole.
        String todayShort = today.length() > 10 ? today.substring(0, 10) : today;
        long emptyDocId = findEmptyDraft(inputClientId, todayShort);
        // findEmptyDraft returns 0 when no row matches, so only a positive id is reused.
        if (emptyDocId > 0) {
            AppUtils.logDebug(TAG, "Reusing empty draft ID=" + emptyDocId);
            return emptyDocId;
        }
        return createNewVisit(inputClientId);
    }

    /**
     * Loads the header and then the client summary and combines them in the builder. Both loaders
     * log and swallow errors, so a missing row gives a VisitInfo filled with their default values
     * rather than an exception.
     */
    public VisitItems.VisitInfo getVisitInfo(long docId, long inputClientId) {
        if (docId <= 0) {
            throw new IllegalArgumentException(
                    "Visit docId must be greater than zero. DocId=" + docId);
        }
        AppUtils.logDebug(TAG, "getVisitInfo: DocId=" + docId + ", ClientId=" + inputClientId);

        DocHeaderData headerData = loadDocHeaderFromDb(docId);
        // The header keeps clientId at 0 when no row was read, so the caller's id is used instead;
        // for example, header 0 and input 15 give 15.
        long clientId = headerData.clientId != 0 ? headerData.clientId : inputClientId;

        ClientData clientData = loadClientData(clientId);

        return new VisitItems.VisitInfo.Builder(docId, clientId)
                .setDocDetails(headerData.number, headerData.date, headerData.comment)
                .setClientInfo(clientData.name, clientData.address, clientData.clientDebt)
                .setGps(headerData.gpsLat, headerData.gpsLon, headerData.gpsSat)
                .build();
    }

    /**
     * Returns an empty list when the SQL resource is empty. A query error is logged and not
     * rethrown, so any rows read before the failure stay in the returned list.
     */
    public List<VisitItems.VisitProductItem> getVisitProducts(long docId, long clientId,
                                                              int categoryId, String search,
                                                              boolean isStockOnly) {
        List<VisitItems.VisitProductItem> productItems = new ArrayList<>();

        String sql = DbUtils.getRawSql(context, R.raw.visit_get_products);
        if (sql.isEmpty()) {
            AppUtils.logError(TAG, "getVisitProducts: SQL file not found!");
            return productItems;
        }

        // "-1" is sent when no category id above zero is given.
        String paramCategoryId = (categoryId > 0) ? String.valueOf(categoryId) : "-1";
        String searchPattern;
        String hasSearchFlag;

        // A null or whitespace-only search turns filtering off by leaving both the pattern and the
        // flag empty. For example, "  milk " becomes "%MILK%" with the flag "1".
        if (search != null && !search.trim().isEmpty()) {
            String cleanQuery = search.trim().toUpperCase();
            searchPattern = "%" + cleanQuery + "%";
            hasSearchFlag = "1";
        } else {
            searchPattern = "";
            hasSearchFlag = "";
        }
        String isStockOnlyParam = !isStockOnly ? "0" : "1";
        
        // The order and count of these seven values must match the ? placeholders in
        // visit_get_products. The category id and the search pattern are each bound twice.
        String[] args = new String[]{
                String.valueOf(docId),
                paramCategoryId, paramCategoryId,
                searchPattern, searchPattern,
                hasSearchFlag,
                isStockOnlyParam
        };

        // try-with-resources closes the cursor on every path, including the logged exception.
        try (Cursor cursor = getDb().rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                do {
                    long prodId = DbUtils.getCursorLong(cursor, "_id");
                    String name = DbUtils.getCursorString(cursor, "name");
                    String sku = DbUtils.getCursorString(cursor, "sku");
                    // Numeric columns are read as text and parsed into BigDecimal, so the stored
                    // decimal digits are not sent through a double.
                    BigDecimal qty = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "qty"));
                    BigDecimal qtyDisplay = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "qty_display"));
                    BigDecimal price = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "price"));

                    int unitId = DbUtils.getCursorInt(cursor, "unit_id");
                    String unitName = DbUtils.getCursorString(cursor, "unit_name");
                    String baseUnitName = DbUtils.getCursorString(cursor, "base_unit_name");
                    BigDecimal coefficient = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "coefficient"));

                    productItems.add(new VisitItems.VisitProductItem
                            .Builder(prodId, name, sku)
                            .setValues(qty, qtyDisplay, price)
                            .setUnits(unitId, unitName, baseUnitName, coefficient)
                            .build());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error loading products list", e);
        }
        return productItems;
    }


    /**
     * The payments are keyed by the visit document id. An empty SQL resource gives an empty list,
     * and errors are logged and leave whatever rows had already been read.
     */
    public List<VisitItems.VisitPaymentItem> getVisitPayments(long docId) {
        List<VisitItems.VisitPaymentItem> items = new ArrayList<>();
        String sql = DbUtils.getRawSql(context, R.raw.visit_get_payments);
        if (sql.isEmpty()) return items;

        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (cursor.moveToFirst()) {
                do {
                    long id = DbUtils.getCursorLong(cursor, "_id");
                    String docName = DbUtils.getCursorString(cursor, "doc_name");
                    String docNum = DbUtils.getCursorString(cursor, "doc_number");
                    String date = DbUtils.getCursorString(cursor, "doc_date_short");
                    BigDecimal sum = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "doc_sum"));

                    items.add(new VisitItems.VisitPaymentItem(id, docName, docNum, date, sum));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getVisitPayments error", e);
        }
        return items;
    }

    /**
     * Reads only the first column of the first row. The result is ZERO when the SQL resource is
     * empty, when the query returns no row, or when it throws.
     */
    public BigDecimal getPaymentsTotalSum(long docId) {
        BigDecimal total = BigDecimal.ZERO;
        String sql = DbUtils.getRawSql(context, R.raw.visit_get_payments_sum);
        if (sql.isEmpty()) return BigDecimal.ZERO;

        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (cursor.moveToFirst()) {
                total = AppUtils.parseBigDecimal(cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getPaymentsTotalSum error", e);
        }
        return total;
    }

    /**
     * Unlike the other readers, this one is keyed by client id, so it covers that client's
     * documents and is not limited to one visit.
     */
    public List<VisitItems.VisitHistoryItem> getVisitHistory(long clientId) {
        List<VisitItems.VisitHistoryItem> items = new ArrayList<>();
        String sql = DbUtils.getRawSql(context, R.raw.visit_get_history);
        if (sql.isEmpty()) return items;

        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(clientId)})) {
            if (cursor.moveToFirst()) {
                do {
                    long id = DbUtils.getCursorLong(cursor, "_id");
                    String docName = DbUtils.getCursorString(cursor, "doc_name");
                    String date = DbUtils.getCursorString(cursor, "doc_delivery");
                    BigDecimal sum = AppUtils.parseBigDecimal(DbUtils.getCursorString(cursor, "doc_sum"));

                    items.add(new VisitItems.VisitHistoryItem(id, docName, date, sum));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getVisitHistory error", e);
        }
        return items;
    }


    /**
     * Replaces the product line in a single transaction. It deletes any existing row for the pair
     * and then inserts one only for a positive quantity, so this method leaves at most one row per
     * document and product. Any exception is logged and rethrown, and the transaction is rolled
     * back without the success flag.
     */
    public void updateVisitItemQty(long docId, VisitItems.VisitProductItem item) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.delete("doc_visit_prod", "doc_id=? AND product_id=?",
                    new String[]{String.valueOf(docId), String.valueOf(item.id)});

            // For example, 2.5 deletes and re-inserts the row, while 0, -1 or null only delete it,
            // which removes the product from the visit.
            if (item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0) {
                ContentValues cv = new ContentValues();
                cv.put("doc_id", docId);
                cv.put("product_id", item.id);
                cv.put("qty", item.qty.toString());
                // qtyDisplay, price and coefficient must be non-null whenever qty is positive,
                // because toString is called on each one. A NullPointerException here rolls back
                // the delete as well.
                cv.put("qty_display", item.qtyDisplay.toString());
                cv.put("price", item.price.toString());
                cv.put("unit_id", item.unitId);
                cv.put("unit_name", item.unitName);
                cv.put("base_unit_name", item.baseUnitName);
                cv.put("coefficient", item.coefficient.toString());
                // SQLiteDatabase.insert returns -1 on failure. Throwing here stops
                // setTransactionSuccessful from being reached, so the earlier delete is undone
                // too.
                long insertId = db.insert("doc_visit_prod", null, cv);
                if (insertId == -1) {
                    throw new RuntimeException(
                            "Failed to insert visit product. DocId=" + docId
                                    + ", ProductId=" + item.id);
                }
            }
            // The state change uses the same db inside the open transaction, so it commits or
            // rolls back together with the product line.
            DocumentStateDb.markEditing(db, "doc_visit", docId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtils.logException(TAG, "updateVisitItemQty error", e);
            // Rethrows the original exception so callers still see the failure after it has been
            // logged.
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the comment, with null stored as an empty string, together with whatever
     * DocumentStateDb.putEditing adds, in one UPDATE. Exactly one row must change, so an unknown
     * id raises a RuntimeException.
     */
    public void updateVisitComment(long docId, String comment) {
        if (docId <= 0) {
            throw new IllegalArgumentException(
                    "Visit ID must be greater than zero. VisitId=" + docId
            );
        }

        ContentValues values = new ContentValues();
        values.put("comment", comment == null ? "" : comment);
        DocumentStateDb.putEditing(values);

        int updatedRows = getDb().update(
                "doc_visit",
                values,
                "_id=?",
                new String[]{String.valueOf(docId)}
        );

        if (updatedRows != 1) {
            throw new RuntimeException(
                    "Failed to update Visit comment. VisitId=" + docId
            );
        }
    }

    /**
     * Stores the coordinates as text and the status in gps_sat, all in one UPDATE together with
     * the editing values. Exactly one row must change, or a RuntimeException is thrown.
     */
    public void saveVisitGps(long docId, double lat, double lon, int status, long gpsTimeMillis) {
        if (docId <= 0) {
            throw new IllegalArgumentException(
                    "Visit ID must be greater than zero. VisitId=" + docId
            );
        }

        ContentValues values = new ContentValues();
        // String.valueOf gives text such as "55.75", and hasStoredVisitGps parses that text back
        // with Double.parseDouble.
        values.put("gps_lat", String.valueOf(lat));
        values.put("gps_lon", String.valueOf(lon));
        values.put("gps_sat", status);
        // A timestamp of 0 or less leaves any earlier gps_time untouched, while the coordinates
        // and status are still replaced.
        if (gpsTimeMillis > 0) {
            values.put("gps_time", DateUtils.dateToStrSql(new Date(gpsTimeMillis)));
        }

        DocumentStateDb.putEditing(values);
        int updatedRows = getDb().update(
                "doc_visit",
                values,
                "_id=?",
                new String[]{String.valueOf(docId)}
        );

        if (updatedRows != 1) {
            throw new RuntimeException(
                    "Failed to save Visit GPS. VisitId=" + docId
            );
        }

        AppUtils.logDebug(
                TAG,
                "Visit GPS saved. VisitId=" + docId
                        + ", Lat=" + lat
                        + ", Lon=" + lon
                        + ", Status=" + status
                        + ", GpsTimeMillis=" + gpsTimeMillis
        );
    }

    /**
     * Writes only the status, and only when the visit has no non-zero coordinates stored. This
     * keeps a status saved with a real fix from being overwritten. When coordinates exist, the
     * call returns without changing anything and without touching the editing state.
     */
    public void saveVisitGpsStatusIfMissing(long docId, int status) {
        if (docId <= 0) {
            throw new IllegalArgumentException(
                    "Visit ID must be greater than zero. VisitId=" + docId
            );
        }

        SQLiteDatabase db = getDb();
        if (hasStoredVisitGps(db, docId)) {
            AppUtils.logDebug(
                    TAG,
                    "GPS status not changed because Visit already has coordinates."
                            + " VisitId=" + docId
            );
            return;
        }

        ContentValues values = new ContentValues();
        values.put("gps_sat", status);
        DocumentStateDb.putEditing(values);
        int updatedRows = db.update(
                "doc_visit",
                values,
                "_id=?",
                new String[]{String.valueOf(docId)}
        );
        if (updatedRows != 1) {
            throw new RuntimeException(
                    "Failed to save Visit GPS status. VisitId=" + docId
            );
        }

        AppUtils.logDebug(
                TAG,
                "Visit GPS status saved. VisitId=" + docId
                        + ", Status=" + status
        );
    }

    /**
     * Returns true only when the row exists, both texts parse as doubles, and at least one of them
     * is non-zero. For example, "0.0" and "0.0" give false, "55.1" and "0" give true, and text
     * that parseDouble rejects, such as an empty string, gives false.
     */
    private boolean hasStoredVisitGps(SQLiteDatabase db, long docId) {
        try (Cursor cursor = db.query(
                "doc_visit",
                new String[]{"gps_lat", "gps_lon"},
                "_id=?",
                new String[]{String.valueOf(docId)},
                null,
                null,
                null,
                "1"
        )) {
            if (!cursor.moveToFirst()) return false;

            String latText = DbUtils.getCursorString(cursor, "gps_lat");
            String lonText = DbUtils.getCursorString(cursor, "gps_lon");
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(latText);
                lon = Double.parseDouble(lonText);
            } catch (Exception e) {
                return false;
            }

            return lat != 0.0d || lon != 0.0d;
        }
    }

    /**
     * Returns the distance in meters, or -1 when the client row is missing or both of its
     * coordinates are zero. isVisitRadiusValid rejects -1 because it is negative. An empty SQL
     * resource throws before the try block, and errors inside the try block are logged and wrapped
     * in a RuntimeException.
     */
    public float getDistanceToClient(long clientId, double currentLat, double currentLon) {
        String sql = DbUtils.getRawSql(context, R.raw.client_get_coordinates);
        if (sql.isEmpty())
            throw new RuntimeException(
                    "Client coordinates SQL is empty"
            );

        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(clientId)})) {
            if (!cursor.moveToFirst()) {
                AppUtils.logDebug(
                        TAG,
                        "Client not found while reading GPS coordinates. ClientId=" + clientId
                );
                return -1f;
            }

            double clientLat = DbUtils.getCursorDouble(cursor, "gps_lat");
            double clientLon = DbUtils.getCursorDouble(cursor, "gps_lon");
            // (0, 0) is treated as "no coordinates", the same rule hasStoredVisitGps uses for
            // visits.
            if (clientLat == 0d && clientLon == 0d) {
                AppUtils.logDebug(
                        TAG,
                        "Client has no GPS coordinates in DB. ClientId=" + clientId
                );
                return -1f;
            }

            // Location.distanceBetween puts the distance in meters in results[0]. A one-element
            // array is enough because the bearings it would also write are not requested.
            float[] results = new float[1];
            Location.distanceBetween(
                    currentLat,
                    currentLon,
                    clientLat,
                    clientLon,
                    results
            );
            AppUtils.logDebug(
                    TAG,
                    "Distance to Client " + clientId + ": " + results[0] + "m"
            );
            return results[0];
        } catch (Exception e) {
            AppUtils.logException(TAG, "Failed to read client coordinates. ClientId=" + clientId, e);
            throw new RuntimeException("Failed to calculate distance to Client. ClientId=" + clientId, e);
        }
    }

    /**
     * Inside one transaction, the method checks that the visit exists and moves the visit and its
     * orders, linked through the visit column, from EDITING to READY_TO_SYNC. Rows in any other
     * state are left alone, so zero updated rows is not an error. The return value reports whether
     * any ready document exists for the visit, including ones that were already ready before this
     * call. Any failure rolls everything back and is wrapped in a RuntimeException.
     */
    public boolean finalizeVisitAggregate(long visitId) {
        if (visitId <= 0) {
            throw new IllegalArgumentException(
                    "Visit ID must be greater than zero. VisitId=" + visitId
            );
        }

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            if (!documentExists(db, "doc_visit", visitId))
                throw new RuntimeException(
                        "Visit not found. VisitId=" + visitId
                );

            ContentValues params = new ContentValues();
            // Both WHERE clauses compare the archive column with DocumentState values, so that
            // column holds the document state that putState writes.
            DocumentStateDb.putState(params, DocumentState.READY_TO_SYNC);

            int visitRows = db.update(
                    "doc_visit",
                    params,
                    "_id=? AND archive=?",
                    new String[]{String.valueOf(visitId), String.valueOf(DocumentState.EDITING)}
            );

            int orderRows = db.update(
                    "doc_order",
                    params,
                    "visit=? AND archive=?",
                    new String[]{String.valueOf(visitId), String.valueOf(DocumentState.EDITING)}
            );

            // The check runs inside the open transaction, so it sees the updates made just above
            // before they are committed.
            boolean uploadRequired = hasReadyDocuments(db, visitId);
            // The commit happens in endTransaction in the finally block; a failure after this
            // point would still commit.
            db.setTransactionSuccessful();

            AppUtils.logDebug(
                    TAG,
                    "Visit aggregate finalized. VisitId=" + visitId
                            + ", VisitUpdated=" + visitRows
                            + ", OrdersUpdated=" + orderRows
                            + ", UploadRequired=" + uploadRequired
            );
            return uploadRequired;
        } catch (Exception e) {
            AppUtils.logException(TAG, "finalizeVisitAggregate failed. VisitId=" + visitId, e);
            throw new RuntimeException("Failed to finalize Visit aggregate. VisitId=" + visitId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true when a row with this _id exists; the "1" limit stops the query after the first
     * match.
     */
    private boolean documentExists(SQLiteDatabase db, String table, long docId) {
        try (Cursor cursor = db.query(
                table,
                new String[]{"_id"},
                "_id=?",
                new String[]{String.valueOf(docId)},
                null,
                null,
                null,
                "1"
        )) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Checks the visit first and returns as soon as it is ready; only then does it look for a
     * ready order linked to the visit.
     */
    private boolean hasReadyDocuments(SQLiteDatabase db, long visitId) {
        String readyState = String.valueOf(DocumentState.READY_TO_SYNC);
        try (Cursor cursor = db.query(
                "doc_visit",
                new String[]{"_id"},
                "_id=? AND archive=?",
                new String[]{String.valueOf(visitId), readyState},
                null,
                null,
                null,
                "1"
        )) {
            if (cursor.moveToFirst()) return true;
        }

        try (Cursor cursor = db.query(
                "doc_order",
                new String[]{"_id"},
                "visit=? AND archive=?",
                new String[]{String.valueOf(visitId), readyState},
                null,
                null,
                null,
                "1"
        )) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Builds a header with a generated number and the current time, and names the document from
     * localized labels. For example, number 123 gives the visit label, " №123 ", the "from" label
     * and the short date. It inserts the row in a transaction, and an id of 0 or less throws,
     * which rolls the insert back.
     */
    private long createNewVisit(long clientId) {
        DocHeaderData header = createNewDocHeader(clientId);

        ContentValues values = new ContentValues();
        values.put("doc_number", header.number);
        values.put("doc_date", header.date);
        values.put("client_id", clientId);
        DocumentStateDb.putEditing(values);

        // Converts the SQL date string to a Date and back to the short format; header.date comes
        // from dateToStrSql just before this.
        String shortDate = DateUtils.dateToStrShort(DateUtils.strToDateSql(header.date));
        String docName = context.getString(R.string.label_doc_name_visit)
                + " №" + header.number + " " + context.getString(R.string.label_from) + " " + shortDate;
        values.put("doc_name", docName);

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            long newId = db.insert("doc_visit", null, values);
            if (newId <= 0)
                throw new RuntimeException("Failed to insert new Visit. ClientId=" + clientId);
            db.setTransactionSuccessful();
            AppUtils.logDebug(TAG, "Created new Visit ID=" + newId + ", ClientId=" + clientId);
            return newId;
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error saving new visit", e);
            throw new RuntimeException("Failed to create Visit. ClientId=" + clientId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only fills in the in-memory values; nothing is written here, and comment and GPS keep their
     * defaults.
     */
    private DocHeaderData createNewDocHeader(long clientId) {
        DocHeaderData data = new DocHeaderData();
        data.clientId = clientId;
        data.number = DateUtils.generateDocNumber();
        data.date = DateUtils.dateToStrSql(new Date());
        return data;
    }

    /**
     * There is no check for empty SQL here. Any error is logged and the defaults are returned, so
     * callers get an empty header with clientId 0.
     */
    private DocHeaderData loadDocHeaderFromDb(long docId) {
        DocHeaderData data = new DocHeaderData();
        String sql = DbUtils.getRawSql(context, R.raw.visit_get_head_info);
        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (cursor.moveToFirst()) {
                data.number = DbUtils.getCursorString(cursor, "doc_number");
                data.date = DbUtils.getCursorString(cursor, "doc_date");
                data.clientId = DbUtils.getCursorLong(cursor, "client_id");
                data.comment = DbUtils.getCursorString(cursor, "comment");
                data.gpsLat = DbUtils.getCursorString(cursor, "gps_lat");
                data.gpsLon = DbUtils.getCursorString(cursor, "gps_lon");
                data.gpsSat = DbUtils.getCursorInt(cursor, "gps_sat");
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "loadDocHeaderFromDb error", e);
        }
        return data;
    }

    /**
     * Follows the same pattern: on no row or an error, the name and address stay empty and the
     * debt stays ZERO.
     */
    private ClientData loadClientData(long clientId) {
        ClientData data = new ClientData();
        String sql = DbUtils.getRawSql(context, R.raw.client_get_summary);
        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(clientId)})) {
            if (cursor.moveToFirst()) {
                data.name = DbUtils.getCursorString(cursor, "name");
                data.address = DbUtils.getCursorString(cursor, "address");
                String debtStr = DbUtils.getCursorString(cursor, "total_debt");
                data.clientDebt = AppUtils.parseBigDecimal(debtStr);
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "loadClientData error", e);
        }
        return data;
    }

    /**
     * Returns the first column of the first matching row, or 0 when nothing matches. Unlike the
     * readers above, it throws on an empty SQL resource or a query error, so getOrCreateVisitId
     * fails instead of going on to create another visit.
     */
    private long findEmptyDraft(long clientId, String datePrefix) {
        String sql = DbUtils.getRawSql(context, R.raw.visit_find_empty);
        if (sql.isEmpty())
            throw new RuntimeException(
                    "Visit empty draft SQL is empty"
            );

        // The client id and the date prefix with a trailing % are passed as the two arguments.
        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(clientId), datePrefix + "%"})) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        } catch (Exception e) {
            AppUtils.logException(TAG, "findEmptyDraft error", e);
            throw new RuntimeException(
                    "Failed to find empty Visit draft. ClientId=" + clientId,
                    e
            );
        }
        return 0;
    }


    /**
     * These defaults apply only when no row is read or the read fails; values read from a row
     * replace them.
     */
    private static class DocHeaderData {
        String number = "";
        String date = "";
        long clientId;
        String comment = "";
        String gpsLat = "";
        String gpsLon = "";
        int gpsSat = 0;
    }

    /**
     * Holds the defaults that getVisitInfo passes on when the client summary is not found.
     */
    private static class ClientData {
        String name = "";
        String address = "";
        BigDecimal clientDebt = BigDecimal.ZERO;
    }

    /**
     * Returns 0 when the SQL resource is empty, when no row comes back, or when the query throws.
     */
    public int getVisitSelectedCount(long docId) {
        String sql = DbUtils.getRawSql(context, R.raw.visit_get_selected_count);
        if (sql.isEmpty()) return 0;

        int count = 0;
        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
        } catch (Exception e) {
            AppUtils.logException(TAG, "getVisitSelectedCount error", e);
        }
        return count;
    }

    /**
     * The range is inclusive from 0 to 400 meters. -1 from getDistanceToClient fails, and so does
     * NaN, because both comparisons are false.
     */
    public boolean isVisitRadiusValid(float meters) {
        return meters >= 0.0 && meters <= MAX_VISIT_DISTANCE_METERS;
    }
}
