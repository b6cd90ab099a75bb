package com.landator.orderum.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.landator.orderum.R;
import com.landator.orderum.data.db.DocumentStateDb;
import com.landator.orderum.data.models.DocumentState;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Repository for managing persistence and retrieval of Order documents.
 * Handles:
 *  .doc_order header
 *  .doc_order_items
 *  .doc_order_return
 *  .Client summary
 *  .Historical documents and audit queries
 */
public class OrderRepository extends BaseRepository {

    private static final String TAG = "OrderRepository";

    /**
     * Constructs repository backed by application context.
     *
     * @param context Android context used for database access.
     */
    public OrderRepository(Context context) {
        super(context);
    }

    /**
     * Returns available price types (dropdown data).
     */
    public List<SpinnerItem> getPriceTypes() {

        // On an error the rows collected so far are returned, so the list may be partial or empty.
        // It is never null.
        List<SpinnerItem> result = new ArrayList<>();

        try {
            SQLiteDatabase db = getDb();

            try (Cursor c = db.query(
                    "price_type",
                    new String[]{"_id", "name"},
                    null,
                    null,
                    null,
                    null,
                    "name"
            )) {

                if (c.moveToFirst()) {
                    do {
                        result.add(new SpinnerItem(
                                DbUtils.getCursorInt(c, "_id"),
                                DbUtils.getCursorString(c, "name")
                        ));
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            AppUtils.logException(TAG, "getPriceTypes error", e);
        }

        return result;
    }

    /**
     * Returns available payment types (dropdown data).
     */
    public List<SpinnerItem> getPaymentTypes() {

        // Same contract as getPriceTypes: errors are logged and the list is returned, possibly
        // partial or empty.
        List<SpinnerItem> result = new ArrayList<>();

        try {
            SQLiteDatabase db = getDb();

            try (Cursor c = db.query(
                    "payment_type",
                    new String[]{"_id", "name"},
                    null,
                    null,
                    null,
                    null,
                    "name"
            )) {

                if (c.moveToFirst()) {
                    do {
                        result.add(new SpinnerItem(
                                DbUtils.getCursorInt(c, "_id"),
                                DbUtils.getCursorString(c, "name")
                        ));
                    } while (c.moveToNext());
                }
            }

        } catch (Exception e) {
            AppUtils.logException(TAG, "getPaymentTypes error", e);
        }

        return result;
    }

    /* =========================================================
       Group: Snapshot Entity
       =========================================================
    */

    /**
     * Snapshot of Order data: header, sales items and returns loaded together.
     */
    public static class OrderFullData {
        /**
         * Fields are public and mutable. When built by getOrder, products and returns are never
         * null.
         */
        public OrderItems.OrderInfo info;
        public List<OrderItems.OrderProductItem> products;
        public List<OrderItems.OrderProductItem> returns;

        public OrderFullData(OrderItems.OrderInfo info,
                             List<OrderItems.OrderProductItem> products,
                             List<OrderItems.OrderProductItem> returns) {
            this.info = info;
            this.products = products;
            this.returns = returns;
        }
    }

    /* =========================================================
       Group: Lifecycle Control
       ---------------------------------------------------------
       Purpose:
       Gets existing or creates new Order, finalizes standalone
       Order lifecycle
       =========================================================
    */

    /**
     * Marks standalone Order as finalized (archive=2) if it is unsent user draft.
     *
     * Behavior:
     *  .If archive==0 (user_draft): switch to closed(2).
     *  .If archive!=0: keep state unchanged.
     *
     * @param docId Order document ID.
     * @return true if the resulting state is closed(2) and the Order must be uploaded.
     * @throws RuntimeException on bad input or SQL failure.
     */
    public boolean finalizeStandaloneOrder(long docId) {
        if (docId <= 0) {
            throw new IllegalArgumentException("Order ID must be greater than zero. OrderId=" + docId);
        }

        SQLiteDatabase db = getDb();
        // The archive read and the state switch share one transaction, so the decision and the
        // write apply to the same row state.
        db.beginTransaction();

        try {
            int archiveState;
            try (Cursor c = db.query(
                    "doc_order",
                    new String[]{"archive"},
                    "_id=?",
                    new String[]{String.valueOf(docId)},
                    null,
                    null,
                    null
            )) {
                // Thrown inside the try, so it is logged and rethrown wrapped. endTransaction then
                // rolls back because setTransactionSuccessful was not reached.
                if (!c.moveToFirst()) {
                    throw new RuntimeException("Order not found. OrderId=" + docId);
                }
                archiveState = DbUtils.getCursorInt(c, "archive");
            }

            // Only state 0 moves to 2. Any other state is left untouched, and a row already in
            // state 2 also reports upload as required, so repeated calls return true.
            if (archiveState == DocumentState.EDITING) {
                DocumentStateDb.markState(
                        db,
                        "doc_order",
                        docId,
                        DocumentState.READY_TO_SYNC
                );
                // Keeps the local value in step with the written row so the upload decision below
                // reflects the state after the update.
                archiveState = DocumentState.READY_TO_SYNC;
            }

            // True for a draft closed just now and for an Order already in state 2. Any other
            // state yields false.
            boolean uploadRequired = archiveState == DocumentState.READY_TO_SYNC;

            db.setTransactionSuccessful();

            AppUtils.logDebug(TAG,
                    "Standalone Order finalized. OrderId=" + docId +
                    ", State=" + archiveState +
                    ", UploadRequired=" + uploadRequired);

            return uploadRequired;

        } catch (Exception e) {
            AppUtils.logException(TAG, "finalizeStandaloneOrder error. OrderId=" + docId, e);
            // Every failure inside the try, including the not-found case, surfaces as a
            // RuntimeException with its cause attached.
            throw new RuntimeException("Failed to finalize standalone Order. OrderId=" + docId, e);
        } finally {
            db.endTransaction();
        }
    }

    /* =========================================================
       Internal Models
       =========================================================
    */

    /**
     * Internal client data model.
     */
    private static class ClientData {

        /**
         * Fields start non-null so a missing client row, empty SQL or failed query still yields
         * usable values. An ID of 0 means "no default".
         */
        String name = "";
        String address = "";
        BigDecimal totalDebt = BigDecimal.ZERO;

        long defaultPriceId = 0L;
        long defaultPaymentId = 0L;
    }

    /**
     * Same-day Visit descriptor of a client.
     */
    public static class VisitCandidate {

        public long id;
        public double lat;
        public double lon;
        /**
         * Filled from the gps_sat column.
         */
        public int gpsStatus;
        /**
         * Filled from the visit's doc_date column.
         */
        public String dateStart;

        public VisitCandidate(long id,
                              double lat,
                              double lon,
                              int gpsStatus,
                              String dateStart) {

            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.gpsStatus = gpsStatus;
            this.dateStart = dateStart;
        }
    }

    /* =========================================================
       Group: Public Order API
       ---------------------------------------------------------
       Purpose:
       High-level public operations for Order lifecycle
       including draft creation, client and visit transitions,
       and header finalization rules.
       =========================================================
    */

    /**
     * Returns the ID of an existing empty draft or creates a new one.
     * This prevents cluttering the database with many empty Orders.
     */
    public long getOrCreateOrderId(long clientId, long visitId, boolean callPhone) {

        String today = DateUtils.dateToStrSql(new Date());
        // The first 10 characters are taken as the day part; a string of 10 or fewer is used
        // whole. The lookup appends "%" to match any time on that day.
        String datePrefix = today.length() > 10
                ? today.substring(0, 10)
                : today;

        // The lookup uses only client and day. A reused draft keeps the visit and call flag it was
        // created with, and the visitId and callPhone passed here are ignored.
        long orderId = findEmptyDraft(clientId, datePrefix);

        if (orderId > 0) {
            AppUtils.logDebug(TAG, "Reusing empty order draft ID=" + orderId);
            return orderId;
        }

        // Reached only when the lookup returns 0. A lookup failure throws instead of falling
        // through to create a duplicate.
        return createNewOrderHeader(clientId, visitId, callPhone);
    }

    /* =========================================================
       Group: Retrieval and Defaults
       ---------------------------------------------------------
       Purpose:
       Data loading and normalization for opened Orders.
       Guarantees existing references and logical defaults
       (price, payment) for consistent UI input.
       =========================================================
    */

    /**
     * Loads full Order snapshot or null if the header cannot be loaded.
     *
     * Throws when the Order ID is not positive.
     */
    public OrderFullData getOrder(long docId, long currentClientId) {
        // A non-positive ID is a caller error and throws, unlike a missing header, which returns
        // null.
        if (docId <= 0) {
            throw new IllegalArgumentException("Order ID must be greater than zero. OrderId=" + docId);
        }

        // 1) Head (null when missing or unreadable)
        OrderItems.OrderInfo info = getOrderInfo(docId, currentClientId);
        if (info == null) return null;

        // 2) Items/returns (empty lists on failure)
        List<OrderItems.OrderProductItem> products = getOrderProducts(info.docId);
        // Both loaders return empty lists on failure, so an empty list here cannot distinguish "no
        // rows" from "load failed".
        List<OrderItems.OrderProductItem> returns = getOrderReturns(info.docId);

        return new OrderFullData(info, products, returns);
    }

    /**
     * Loads Order header.
     *
     * Returns:
     *  @return OrderInfo when Order exists.
     *  @return null when Order document does not exist in DB,
     *          the SQL resource is empty or loading fails (error is logged).
     */
    private OrderItems.OrderInfo getOrderInfo(long docId, long currentClientId) {
        // Also guards private callers such as changeOrderClientAndVisit, which reach here without
        // their own ID check.
        if (docId <= 0) return null;

        // 1) Load SQL
        String sql = DbUtils.getRawSql(context, R.raw.order_get_head);
        // A missing or unreadable SQL resource is handled like a missing Order: null is returned.
        if (sql.isEmpty()) {
            AppUtils.logError(TAG, "Order header SQL is empty. OrderId=" + docId);
            return null;
        }

        OrderItems.OrderInfo info = null;

        try {
            SQLiteDatabase db = getDb();

            // 2) Load head data
            try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(docId)})) {
                if (c.moveToFirst()) {
                    long clientId = DbUtils.getCursorLong(c, "client_id");
                    // A header with client 0 takes the caller's current client. OrderInfo and the
                    // client summary use that ID, but the stored row keeps 0.
                    if (clientId == 0) clientId = currentClientId;

                    // 3) Load client data
                    ClientData clientData = loadClientData(clientId);

                    // 4) Build result
                    info = new OrderItems.OrderInfo.Builder(docId, clientId)
                            .setDocDetails(
                                    DbUtils.getCursorString(c, "doc_number"),
                                    DbUtils.getCursorString(c, "doc_date"),
                                    DbUtils.getCursorString(c, "doc_delivery"),
                                    DbUtils.getCursorString(c, "comment")
                            )
                            .setFinancials(
                                    DbUtils.getCursorLong(c, "price_id"),
                                    DbUtils.getCursorLong(c, "payment_id"),
                                    DbUtils.getCursorBigDecimal(c, "doc_sum")
                            )
                            .setFlags(
                                    DbUtils.getCursorInt(c, "call_phone") != 0,
                                    DbUtils.getCursorInt(c, "main_warehouse") != 0
                            )
                            .setReturnStatus(DbUtils.getCursorInt(c, "return_status"))
                            .setVisitId(DbUtils.getCursorLong(c, "visit"))
                            .setClientInfo(clientData.name, clientData.address, clientData.totalDebt)
                            .build();
                }
            }

            return info;

        } catch (Exception e) {
            AppUtils.logException(TAG, "getOrderInfo: Error loading header", e);
            // info is assigned only by the final build(), so this is null unless the failure comes
            // after building, for example while closing the cursor.
            return info;
        }
    }

    /**
     * Loads client summary fields used to initialize Order defaults.
     *
     * Used as fallback source when Order misses snapshot values
     * for payment or price.
     */
    private ClientData loadClientData(long clientId) {
        // Returned as-is on empty SQL, no row or an error. Callers always get an object, never
        // null.
        ClientData data = new ClientData();
        String sql = DbUtils.getRawSql(context, R.raw.client_get_summary);

        if (sql.isEmpty()) return data;

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(clientId)})) {
            if (c.moveToFirst()) {
                data.name = DbUtils.getCursorString(c, "name");
                data.address = DbUtils.getCursorString(c, "address");
                data.totalDebt = DbUtils.getCursorBigDecimal(c, "total_debt");

                // Callers treat only positive IDs as real defaults.
                data.defaultPriceId = DbUtils.getCursorLong(c, "price_id");
                data.defaultPaymentId = DbUtils.getCursorLong(c, "payment_id");
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "loadClientData error", e);
        }

        return data;
    }

    /**
     * Loads sales items for an Order using SQL snapshot.
     *
     * Returns an empty list when the Order has no items, the SQL is missing
     * or loading fails (error is logged).
     */
    public List<OrderItems.OrderProductItem> getOrderProducts(long docId) {
        List<OrderItems.OrderProductItem> list = new ArrayList<>();
        // Only 0 is short-circuited; negative IDs still reach the query.
        if (docId == 0) return list;

        String sql = DbUtils.getRawSql(context, R.raw.order_get_items);
        if (sql.isEmpty()) return list;

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (c.moveToFirst()) {
                do {
                    list.add(mapCursorToItem(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getOrderProducts: Error loading items", e);
        }
        return list;
    }

    /**
     * Loads return rows for an Order using SQL snapshot.
     *
     * Returns an empty list when the Order has no returns, the SQL is missing
     * or loading fails (error is logged).
     */
    public List<OrderItems.OrderProductItem> getOrderReturns(long docId) {
        List<OrderItems.OrderProductItem> list = new ArrayList<>();
        if (docId == 0) return list;

        String sql = DbUtils.getRawSql(context, R.raw.order_get_returns);
        if (sql.isEmpty()) return list;

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(docId)})) {
            if (c.moveToFirst()) {
                do {
                    // RETURN mode forces discount to 0 and markup to false, whatever the columns
                    // hold.
                    list.add(mapCursorToItem(c, MappingMode.RETURN));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getOrderReturns error", e);
        }
        return list;
    }

    /**
     * Checks whether an Order contains sales or returns.
     *
     * Throws (fail-fast) when:
     *  .SQL missing
     *  .query fails
     *  .result cannot be decoded
     *
     * Rationale:
     * .This is critical validation gate for closing the Order
     * - we must not silently assume the result in case of error
     */
    public boolean isOrderMeaningful(long docId) {
        // A non-positive ID answers false without touching the database. Only failures past this
        // point throw.
        if (docId <= 0) return false;

        String sql = DbUtils.getRawSql(context, R.raw.order_is_meaningful);
        if (sql.isEmpty())
            throw new RuntimeException("Order meaningful SQL is empty. DocId=" + docId);

        try (Cursor c = getDb().rawQuery(
                sql,
                new String[]{String.valueOf(docId)}
        )) {
            if (!c.moveToFirst())
                throw new RuntimeException("Failed to check meaningful Order. DocId=" + docId);

            // Reads the first column by position, so the SQL must put the flag first. Any non-zero
            // value counts as meaningful.
            return c.getInt(0) != 0;
        } catch (Exception e) {
            AppUtils.logException(TAG, "isOrderMeaningful error", e);
            // The no-row case above also lands here and is rethrown, so a caller can never read an
            // error as "empty Order".
            throw new RuntimeException("Failed to check meaningful Order. DocId=" + docId, e);
        }
    }

    /* =========================================================
       Group: Header and Items Persistence
       ---------------------------------------------------------
       Purpose:
       Writes header and line items consistently.
       Detail mutations and total recalculation
       are wrapped in same transaction.
       =========================================================
    */

    /**
     * Persists Order header and marks it as editing.
     */
    public void saveOrderHeader(OrderItems.OrderInfo info) {
        try {
            // A docId of 0 means there is no stored row. The method then returns without writing
            // anything.
            if (info.docId != 0) {
                SQLiteDatabase db = getDb();

                ContentValues values = new ContentValues();
                values.put("doc_date", info.dateDoc);
                values.put("doc_delivery", info.dateDelivery);
                values.put("price_id", info.priceId);
                values.put("payment_id", info.paymentId);
                // Stored as text so BigDecimal keeps its exact digits and scale.
                // getHistoryDocuments parses doc_sum back from text.
                values.put("doc_sum", String.valueOf(info.docSum));
                values.put("comment", info.comment);
                values.put("visit", info.visitId);
                values.put("main_warehouse", info.isMainWarehouse ? 1 : 0);
                values.put("call_phone", info.callPhone ? 1 : 0);
                values.put("return_status", info.returnStatus);

                // Adds the editing-state fields to the same values, so the header save and the
                // state mark land in one update.
                DocumentStateDb.putEditing(values);

                Date orderDate = DateUtils.strToDateSql(info.dateDoc);
                // doc_name is rebuilt from the number and the parsed doc date, so info.dateDoc
                // must be in the format strToDateSql reads.
                String docName = context.getString(R.string.title_order) +
                        " №" + info.numberDoc +
                        " " + context.getString(R.string.label_from) +
                        " " + DateUtils.dateToStrShort(orderDate);

                values.put("doc_name", docName);

                int rows = db.update("doc_order",
                        values, "_id=?",
                        new String[]{String.valueOf(info.docId)});
                // Exactly one row must change. Zero means the Order row no longer exists, and that
                // is treated as a failure.
                if (rows != 1) {
                    throw new RuntimeException("Failed to save order header. DocId=" + info.docId);
                }
            }

        } catch (Exception e) {
            AppUtils.logException(TAG, "saveOrderHeader error", e);
            throw new RuntimeException("saveOrderHeader failed. DocId=" + info.docId, e);
        }
    }

    /**
     * Upserts a single Order item row and recalculates Order total.
     * <p>
     * Behavior:
     * zero qty removes row
     * qty > 0 upserts row
     * recalc happens in same transaction
     */
    public void updateOrderItem(long docId, OrderItems.OrderProductItem item) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // Delete followed by insert acts as an upsert keyed on (doc_id, product_id). Each call
            // leaves at most one row for the product in this Order, without relying on a unique
            // constraint.
            db.delete(
                    "doc_order_items",
                    "doc_id=? AND product_id=?",
                    new String[]{String.valueOf(docId), String.valueOf(item.id)}
            );

            // A null, zero or negative quantity leaves the row deleted and inserts nothing.
            if (item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0) {
                ContentValues itemValues = new ContentValues();
                itemValues.put("doc_id", docId);
                itemValues.put("product_id", item.id);
                itemValues.put("qty", item.qty.toString());
                // A null display quantity is stored as "0".
                itemValues.put("qty_display", item.qtyDisplay != null ? item.qtyDisplay.toString() : "0");
                itemValues.put("price", item.price.toString());
                itemValues.put("row_sum", item.rowSum.toString());
                itemValues.put("discount", item.discount);
                itemValues.put("is_markup", item.isMarkup ? 1 : 0);
                itemValues.put("unit_id", item.unitId);
                itemValues.put("unit_name", item.unitName);
                itemValues.put("base_unit_name", item.baseUnitName);
                itemValues.put("coefficient", item.coefficient.toString());

                long inserted = db.insert("doc_order_items", null, itemValues);

                // Insert returns -1 on failure. Throwing here rolls back the delete too, so the
                // previous row survives a failed save.
                if (inserted == -1) {
                    throw new RuntimeException("Failed to insert order item. DocId=" + docId + ", ProductId=" + item.id);
                }
            }

            // Runs even when only the delete happened, so removing the last row still resets
            // doc_sum from whatever rows remain.
            recalculateDocSum(db, docId);

            // Delete, insert and total recalculation commit together or not at all.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtils.logException(TAG, "updateOrderItem error", e);
            throw new RuntimeException("updateOrderItem failed. DocId=" + docId + ", ProductId=" + item.id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates/Removes a return item.
     */
    public void updateReturnItem(long docId, OrderItems.OrderProductItem item) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            // Same delete-then-insert upsert as sales items, but on the return table, and no total
            // is recalculated.
            db.delete(
                    "doc_order_return",
                    "doc_id=? AND product_id=?",
                    new String[]{String.valueOf(docId), String.valueOf(item.id)}
            );

            if (item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0) {
                ContentValues values = new ContentValues();
                values.put("doc_id", docId);
                values.put("product_id", item.id);
                values.put("qty", item.qty.toString());
                values.put("qty_display", item.qtyDisplay != null ? item.qtyDisplay.toString() : "0");
                values.put("price", item.price.toString());
                values.put("row_sum", item.rowSum.toString());
                values.put("unit_id", item.unitId);
                values.put("unit_name", item.unitName);
                values.put("base_unit_name", item.baseUnitName);
                values.put("coefficient", item.coefficient.toString());

                long inserted = db.insert("doc_order_return", null, values);

                if (inserted == -1) {
                    throw new RuntimeException("Failed to insert order return. DocId=" + docId + ", ProductId=" + item.id);
                }
            }

            // Returns do not affect sales total, only mark editing state.
            DocumentStateDb.markEditing(db, "doc_order", docId);

            // Delete, insert and the editing mark commit together.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtils.logException(TAG, "updateReturnItem error", e);
            throw new RuntimeException("updateReturnItem failed. DocId=" + docId + ", ProductId=" + item.id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Recalculates total document sum from item rows.
     */
    private void recalculateDocSum(SQLiteDatabase db, long docId) {
        // Takes the caller's open database so the sum query sees the uncommitted item change in
        // the same transaction.
        String sql = DbUtils.getRawSql(context, R.raw.order_calc_sum);
        if (sql.isEmpty()) {
            throw new RuntimeException("Order sum SQL is empty. DocId=" + docId);
        }

        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(docId)})) {
            // No result row is a failure. The exception rolls back the caller's whole transaction.
            if (!c.moveToFirst()) {
                throw new RuntimeException("Failed to calculate order sum. DocId=" + docId);
            }

            // The sum SQL must expose its result as total_sum.
            BigDecimal total = DbUtils.getCursorBigDecimal(c, "total_sum");

            ContentValues values = new ContentValues();
            values.put("doc_sum", total.toString());
            // Recalculating the total also marks the Order as editing, in the same update.
            DocumentStateDb.putEditing(values);

            int rows = db.update(
                    "doc_order",
                    values,
                    "_id=?",
                    new String[]{String.valueOf(docId)}
            );

            // Exactly one Order row must be updated; otherwise the item change is rolled back with
            // it.
            if (rows != 1) {
                throw new RuntimeException("Failed to update order sum. DocId=" + docId);
            }
        }
    }

    /* =========================================================
       Group: Catalog and History Queries
       ---------------------------------------------------------
       Purpose:
       Cursor-based product picker and historical Order reads.
       Data mapping uses domain model objects for UI layer.
       =========================================================
    */

    /**
     * Returns cursor for active product catalog in Order screen.
     * Product selection mode is controlled by filterByStock flag.
     */
    public Cursor getProductsCursor(long docId, long priceTypeId, int groupId, String query, boolean filterByStock) {
        String sql = DbUtils.getRawSql(context, R.raw.order_catalog);
        if (sql.isEmpty()) return null;

        // A non-positive group ID is sent as "-1" in both group slots.
        String gId = groupId > 0 ? String.valueOf(groupId) : "-1";
        String q = "";
        String qExists = "";

        if (query != null && !query.trim().isEmpty()) {
            // Trims, upper-cases with the default locale and wraps in "%" for a LIKE match. For
            // example, " tea " becomes "%TEA%".
            q = "%" + query.trim().toUpperCase() + "%";
            // "1" when there is search text and "" otherwise, so the SQL can tell whether the text
            // filter applies.
            qExists = "1";
        }

        String filterVal = filterByStock ? "1" : "0";

        // Argument order must match the placeholders in order_catalog: price type, document, group
        // twice, pattern three times, the has-query flag, then the stock filter. That makes nine
        // values.
        String[] args = new String[]{
                String.valueOf(priceTypeId), String.valueOf(docId),
                gId, gId,
                q, q, q,
                qExists,
                filterVal
        };

        try {
            SQLiteDatabase db = getDb();
            // The caller owns the returned cursor and must close it. Null is returned on empty SQL
            // or on error.
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            AppUtils.logException(TAG, "getProductsCursor error", e);
            return null;
        }
    }

    /**
     * Cursor for return mode of Order
     */
    public Cursor getReturnsProductsCursor(long docId, long priceTypeId, int groupId, String query) {
        String sql = DbUtils.getRawSql(context, R.raw.order_catalog_return);
        if (sql.isEmpty()) return null;

        String gId = groupId > 0 ? String.valueOf(groupId) : "-1";
        String q = "";
        String qExists = "";

        if (query != null && !query.trim().isEmpty()) {
            q = "%" + query.trim().toUpperCase() + "%";
            qExists = "1";
        }

        // Same layout as the sales catalog minus the trailing stock filter, so eight values.
        String[] args = new String[]{
                String.valueOf(priceTypeId), String.valueOf(docId),
                gId, gId,
                q, q, q,
                qExists
        };

        try {
            SQLiteDatabase db = getDb();
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            AppUtils.logException(TAG, "getReturnsProductsCursor error", e);
            return null;
        }
    }

    /**
     * Changes linked customer and visit for an existing Order,
     * refreshes defaults for selected client, returns refreshed Order info.
     */
    public OrderItems.OrderInfo changeOrderClientAndVisit(long docId, long newClientId, long visitId, boolean callPhone) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("client_id", newClientId);
            values.put("visit", visitId);
            values.put("call_phone", callPhone ? 1 : 0);
            DocumentStateDb.putEditing(values);

            ClientData client = loadClientData(newClientId);
            // A client default replaces the Order's price only when it is positive; otherwise the
            // current price_id stays.
            if (client.defaultPriceId > 0) {
                values.put("price_id", client.defaultPriceId);
            }

            // Same rule for payment: only a positive client default overwrites it.
            if (client.defaultPaymentId > 0) {
                values.put("payment_id", client.defaultPaymentId);
            }

            int rows = db.update("doc_order",
                    values,
                    "_id=?",
                    new String[]{String.valueOf(docId)});

            if (rows != 1) {
                throw new RuntimeException("Failed to change order client. DocId=" + docId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The reload runs after the commit and may return null if the header cannot be read back.
        return getOrderInfo(docId, newClientId);
    }

    /**
     * Finds same-day Visit candidates for one client.
     */
    public List<VisitCandidate> getTodayVisits(long clientId) {
        List<VisitCandidate> results = new ArrayList<>();

        String dateStr = DateUtils.dateToStrSql(new Date());
        // The first 10 characters are the date part; the "%" appended below matches any time on
        // that day.
        String today = dateStr.substring(0, 10);

        String sql = DbUtils.getRawSql(context, R.raw.order_get_today_visits);
        // Missing SQL throws here, unlike the catalog and history loaders, which return empty
        // results.
        if (sql.isEmpty())
            throw new RuntimeException("order_get_today_visits SQL is empty");

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(clientId), today + "%"})) {
            if (c.moveToFirst()) {
                do {
                    results.add(new VisitCandidate(
                            DbUtils.getCursorLong(c, "_id"),
                            DbUtils.getCursorDouble(c, "gps_lat"),
                            DbUtils.getCursorDouble(c, "gps_lon"),
                            DbUtils.getCursorInt(c, "gps_sat"),
                            DbUtils.getCursorString(c, "doc_date")
                    ));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getTodayVisits error", e);
            // Rethrown so the caller cannot read a failed load as "no visits today".
            throw new RuntimeException("Failed to load today's Visits. ClientId=" + clientId, e);
        }

        return results;
    }

    /**
     * Ensures Order has payment and price defaults.
     *
     * Behavior:
     *  .Applies client defaults if missing in Order
     *  .Runs in its own transaction
     */
    public void ensureOrderDefaults(long docId, long currentClientId) {
        if (docId <= 0) {
            throw new IllegalArgumentException("Order ID must be greater than zero. OrderId=" + docId);
        }

        SQLiteDatabase db = getDb();
        db.beginTransaction();

        try {
            long customerId = 0;
            long priceId = 0;
            long paymentId = 0;

            try (Cursor c = db.query(
                    "doc_order",
                    new String[]{
                            "client_id",
                            "price_id",
                            "payment_id"
                    },
                    "_id=?",
                    new String[]{String.valueOf(docId)},
                    null,
                    null,
                    null
            )) {
                if (!c.moveToFirst()) {
                    throw new RuntimeException("Order not found. OrderId=" + docId);
                }

                customerId = DbUtils.getCursorLong(c, "client_id");
                // An Order with client 0 takes the caller's current client for choosing defaults.
                // client_id itself is not written.
                if (customerId == 0) customerId = currentClientId;

                priceId = DbUtils.getCursorLong(c, "price_id");
                paymentId = DbUtils.getCursorLong(c, "payment_id");
            }

            // Nothing to fill. The transaction is still marked successful, so the empty read-only
            // transaction commits.
            if (priceId != 0 && paymentId != 0) {
                db.setTransactionSuccessful();
                return;
            }

            ClientData client = loadClientData(customerId);

            ContentValues values = new ContentValues();

            // Fills only missing values. A non-zero price already on the Order is never
            // overwritten here, unlike changeOrderClientAndVisit.
            if (priceId == 0 && client.defaultPriceId > 0) {
                values.put("price_id", client.defaultPriceId);
            }
            if (paymentId == 0 && client.defaultPaymentId > 0) {
                values.put("payment_id", client.defaultPaymentId);
            }

            // If the client has no positive defaults either, nothing is written and the Order
            // keeps its zeros.
            if (values.size() > 0) {
                int rows = db.update(
                        "doc_order",
                        values,
                        "_id=?",
                        new String[]{String.valueOf(docId)}
                );
                if (rows != 1) {
                    throw new RuntimeException("Failed to apply Order defaults. OrderId=" + docId);
                }
                AppUtils.logDebug(TAG, "Applied missing defaults for OrderID=" + docId);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            AppUtils.logException(TAG, "ensureOrderDefaults error", e);
            throw new RuntimeException("Failed to ensure Order defaults. OrderId=" + docId, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds an empty Order draft of the client for the given date prefix.
     *
     * @return draft ID or 0 when none exists.
     */
    private long findEmptyDraft(long clientId, String datePrefix) {
        String sql = DbUtils.getRawSql(context, R.raw.order_find_empty);
        if (sql.isEmpty()) {
            // Missing SQL throws instead of returning 0, so getOrCreateOrderId never creates an
            // Order because it could not look for one.
            throw new RuntimeException("Order empty draft SQL is empty");
        }

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(clientId), datePrefix + "%"})) {
            // No row means no reusable draft, and callers read 0 as "none".
            if (!c.moveToFirst()) {
                return 0L;
            }
            // Reads the first column of the first row. If several drafts match, the SQL's ordering
            // decides which is reused.
            return c.getLong(0);
        } catch (Exception e) {
            AppUtils.logException(TAG, "findEmptyDraft error", e);
            throw new RuntimeException("Failed to find empty Order draft. ClientId=" + clientId, e);
        }
    }

    /**
     * Inserts new Order header row.
     */
    private long createNewOrderHeader(long clientId, long visitId, boolean callPhone) {
        SQLiteDatabase db = getDb();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            Date now = new Date();
            String numStr = DateUtils.generateDocNumber();
            ClientData client = loadClientData(clientId);

            // Initial delivery date is always tomorrow at 08:00:00
            Calendar cal = Calendar.getInstance();
            // Calendar.add rolls over month and year ends. Hour, minute and second are then pinned
            // to 08:00:00.
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            String docName = context.getString(R.string.title_order) +
                    " №" +
                    numStr + " " +
                    context.getString(R.string.label_from) + " " + DateUtils.dateToStrShort(now);

            values.put("doc_number", numStr);
            values.put("doc_date", DateUtils.dateToStrSql(now));
            values.put("doc_delivery", DateUtils.dateToStrSql(cal.getTime()));
            values.put("client_id", clientId);
            values.put("visit", visitId);
            values.put("call_phone", callPhone ? 1 : 0);
            values.put("doc_name", docName);
            DocumentStateDb.putEditing(values);
            // A new header starts with a zero total, no return status and no main warehouse flag.
            values.put("doc_sum", 0);
            values.put("return_status", 0);
            values.put("main_warehouse", 0);


            // Client defaults are written even when they are 0. ensureOrderDefaults later treats a
            // 0 as missing and fills it if the client gains a default.
            values.put("price_id", client.defaultPriceId);
            values.put("payment_id", client.defaultPaymentId);

            values.put("comment", "");

            long newId = db.insert(
                    "doc_order",
                    null,
                    values
            );

            // insert returns -1 on failure. Checking <= 0 also rejects 0, which callers treat as
            // "no Order".
            if (newId <= 0) {
                throw new RuntimeException("Failed to insert new Order. ClientId=" + clientId);
            }

            db.setTransactionSuccessful();

            AppUtils.logDebug(TAG, "Created new Order ID=" + newId + ", ClientId=" + clientId);

            return newId;

        } catch (Exception e) {
            AppUtils.logException(TAG, "createNewOrderHeader error", e);
            throw new RuntimeException("Failed to create Order. ClientId=" + clientId, e);
        } finally {
            db.endTransaction();
        }
    }

    /* =========================================================
       Group: History and Selector Queries
       ---------------------------------------------------------
       Purpose:
       History and multi-selector product loading for
       readonly source documents.
       =========================================================
    */

    /**
     * Loads headers of earlier Order documents of a customer
     * relative to the current Order.
     */
    public List<OrderItems.OrderHistoryDoc> getHistoryDocuments(long clientId, long currentDocId) {
        List<OrderItems.OrderHistoryDoc> list = new ArrayList<>();

        String sql = DbUtils.getRawSql(context, R.raw.order_history_docs);
        if (sql.isEmpty()) return list;

        try (Cursor c = getDb().rawQuery(sql, new String[]{String.valueOf(clientId), String.valueOf(currentDocId)})) {
            if (c.moveToFirst()) {
                do {
                    long id = DbUtils.getCursorLong(c, "_id");
                    String name = DbUtils.getCursorString(c, "doc_name");
                    // doc_sum is stored as text, so it is parsed back into a BigDecimal.
                    BigDecimal sum = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "doc_sum"));

                    list.add(new OrderItems.OrderHistoryDoc(id, name, sum));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getHistoryDocuments error", e);
        }
        return list;
    }

    /**
     * Products from a single selected history document.
     */
    public List<OrderItems.OrderProductItem> getHistoryProductsByDoc(long docId, String query) {
        return loadHistoryProducts(R.raw.order_history_products, new String[]{String.valueOf(docId)}, query);
    }

    /**
     * Products from all history documents of the same customer.
     */
    public List<OrderItems.OrderProductItem> getHistoryAllProducts(long clientId, long currentDocId, String query) {
        return loadHistoryProducts(R.raw.order_history_all_products,
                new String[]{String.valueOf(clientId), String.valueOf(currentDocId)}, query);
    }

    /**
     * Shared SQL loader for history and selector-based product lists.
     *
     * Query parameter structure:
     * .preserves specified args for SQL placeholders.
     * .last three args are text filters placeholders:
     *   (Q, Q, QEXISTS) consumed by selector SQL templates
     * .if query is blank, all three are passed as empty string
     */
    private List<OrderItems.OrderProductItem> loadHistoryProducts(
            int rawResId,
            String[] args,
            String query) {

        List<OrderItems.OrderProductItem> list = new ArrayList<>();

        String sql = DbUtils.getRawSql(context, rawResId);
        if (sql.isEmpty()) return list;

        // Tail params for product filtering.
        // When query is empty, all tail params are passed as empty string.
        String q = "";
        String qExists = "";

        if (query != null && !query.trim().isEmpty()) {
            q = "%" + query.trim().toUpperCase() + "%";
            qExists = "1";
        }

        // A null args array is allowed and yields only the three filter values.
        int baseLen = args != null ? args.length : 0;
        // Base arguments plus three filter slots. With two base arguments the array holds five
        // values: client, document, pattern, pattern, flag.
        String[] finalArgs = new String[baseLen + 3];

        if (baseLen > 0) System.arraycopy(args, 0, finalArgs, 0, baseLen);

        finalArgs[baseLen] = q;
        finalArgs[baseLen + 1] = q;
        finalArgs[baseLen + 2] = qExists;

        try (Cursor c = getDb().rawQuery(sql, finalArgs)) {
            if (c.moveToFirst()) {
                do {
                    // Reuse base mapping
                    OrderItems.OrderProductItem item = mapCursorToItem(c);
                    // History queries may include stock_qty for display purposes
                    item.stockQty = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "stock_qty"));
                    // stock_qty is set after mapping in ORDER mode, which leaves it at zero, so
                    // this overwrite is what carries it.
                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "loadHistoryProducts error", e);
        }

        return list;
    }

    /**
     * Source kinds for mapping DB rows to OrderProductItem.
     */
    private enum MappingMode {ORDER, RETURN, HISTORY}

    /**
     * Maps a sales row to OrderProductItem.
     */
    private OrderItems.OrderProductItem mapCursorToItem(Cursor c) {
        return mapCursorToItem(c, MappingMode.ORDER);
    }

    /**
     * Universal Mapper.
     *
     * @param mode ORDER - sales (ignores stock_qty).
     *             RETURN - return (ignores stock_qty, discount and markup).
     *             HISTORY - selection (reads stock_qty for the availability display).
     */
    private OrderItems.OrderProductItem mapCursorToItem(Cursor c, MappingMode mode) {

        // Every item, return and history query must supply these column names.
        long id = DbUtils.getCursorLong(c, "product_id");
        String name = DbUtils.getCursorString(c, "name");
        String sku = DbUtils.getCursorString(c, "sku");

        BigDecimal qty = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "qty"));
        BigDecimal qtyDisplay = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "qty_display"));

        BigDecimal price = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "price"));
        BigDecimal rowSum = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "row_sum"));

        int unitId = DbUtils.getCursorInt(c, "unit_id");
        String unitName = DbUtils.getCursorString(c, "unit_name");
        String baseUnitName = DbUtils.getCursorString(c, "base_unit_name");
        BigDecimal coefficient = AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "coefficient"));

        // Discounts and Markup are irrelevant in the return mode
        int discount = mode != MappingMode.RETURN ? DbUtils.getCursorInt(c, "discount") : 0;
        // Forced to false for returns, matching the zero discount above.
        boolean isMarkup = mode != MappingMode.RETURN && (DbUtils.getCursorInt(c, "is_markup") != 0);

        int sort = DbUtils.getCursorInt(c, "sort");

        // Only reading stock_qty if the source is history
        BigDecimal stockQty = mode == MappingMode.HISTORY ? AppUtils.parseBigDecimal(DbUtils.getCursorString(c, "stock_qty")) : BigDecimal.ZERO;

        return new OrderItems.OrderProductItem.Builder(id, name, sku)
                .setValues(qty, qtyDisplay, price, rowSum)
                .setUnits(unitId, unitName, baseUnitName, coefficient)
                .setDiscount(discount, isMarkup)
                .setMeta(stockQty, sort)
                .build();
    }
}
