/*
 * Lists, purges and manually deletes order and visit documents in the local database. Listing
 * picks a raw SQL resource by document type and binds a date and a state code. cleanupHistory and
 * deleteDocuments each run inside one transaction, first collecting ids through queries and then
 * deleting child tables before the document row. Both deletion paths use the reusable synced
 * orders query: cleanup skips one historical synced order per client, and manual deletion asks for
 * confirmation before removing a client's last one.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.landator.orderum.R;
import com.landator.orderum.data.models.DocumentState;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class DocumentRepository extends BaseRepository {

    private static final String TAG = "DocumentRepository";
    /**
     * Used whenever the configured history depth is zero or negative.
     */
    private static final int DEFAULT_HISTORY_DAYS = 30;

    public enum DocType {ALL, ORDER, VISIT}

    public enum DocStateFilter {ALL, PENDING, ERROR, SENT}

    /**
     * Equality and hash use both id and type, so the same id listed as an order and as a visit
     * stays two entries in a Set, while a repeated pair collapses to one.
     */
    public static class DocumentInfo {
        public final long id;
        public final DocType type;

        public DocumentInfo(long id, DocType type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DocumentInfo that = (DocumentInfo) o;
            return id == that.id && type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, type);
        }
    }

    public enum ManualDeleteStatus {
        DELETED,
        CONFIRMATION_REQUIRED
    }

    /**
     * Outcome of deleteDocuments: DELETED carries a count of zero, and CONFIRMATION_REQUIRED
     * carries how many clients would lose their last historical synced order.
     */
    public static final class ManualDeleteResult {
        public final ManualDeleteStatus status;
        public final int affectedClientCount;

        private ManualDeleteResult(ManualDeleteStatus status, int affectedClientCount) {
            this.status = status;
            this.affectedClientCount = affectedClientCount;
        }

        public static ManualDeleteResult deleted() {
            return new ManualDeleteResult(ManualDeleteStatus.DELETED, 0);
        }

        public static ManualDeleteResult confirmationRequired(int affectedClientCount) {
            return new ManualDeleteResult(ManualDeleteStatus.CONFIRMATION_REQUIRED,
                    affectedClientCount);
        }
    }

    /**
     * Ids are gathered before any row is deleted; the sets drop duplicates, such as an order
     * chosen directly and also linked to a chosen visit.
     */
    private static final class ManualDeletePlan {
        final Set<Long> orderIds = new HashSet<>();
        final Set<Long> visitIds = new HashSet<>();
    }

    public DocumentRepository(Context context) {
        super(context);
    }

    /**
     * Returns null when the chosen SQL resource is empty; otherwise the open cursor is the
     * caller's to close.
     */
    public Cursor getListDocsCursor(DocType docType, DocStateFilter sentState, String strDate) {
        String sql;
        if (docType == DocType.ORDER)
            sql = DbUtils.getRawSql(context, R.raw.doc_get_list_orders);
        else if (docType == DocType.VISIT)
            sql = DbUtils.getRawSql(context, R.raw.doc_get_list_visits);
        else sql = DbUtils.getRawSql(context, R.raw.doc_get_list_all);

        if (sql.isEmpty()) return null;

        String strState = resolveStateFilter(sentState);
        String[] args;
        if (docType == DocType.ALL) {
            // ALL binds two blocks of (date, state, state), one per document kind.
            args = new String[]{strDate, strState, strState, strDate, strState, strState};
        } else {
            args = new String[]{strDate, strState, strState};
        }

        return getDb().rawQuery(sql, args);
    }

    /**
     * Maps the filter to a DocumentState code as text; ALL and null both give "-1".
     */
    private String resolveStateFilter(DocStateFilter sentState) {
        if (sentState == null) return "-1";
        switch (sentState) {
            case SENT:
                return String.valueOf(DocumentState.SYNCED);
            case ERROR:
                return String.valueOf(DocumentState.SYNC_ERROR);
            case PENDING:
                return String.valueOf(DocumentState.READY_TO_SYNC);
            default:
                return "-1";
        }
    }

    /**
     * Return and item rows go before the order row itself, and all three deletes match the same
     * id.
     */
    private void deleteOrderInternal(SQLiteDatabase db, String docId) {
        String[] where = {docId};
        db.delete("doc_order_return", "doc_id=?", where);
        db.delete("doc_order_items", "doc_id=?", where);
        db.delete("doc_order", "_id=?", where);
    }

    /**
     * Product and payment rows of the visit are removed before the visit row.
     */
    private void deleteVisitInternal(SQLiteDatabase db, String docId) {
        String[] where = {docId};
        db.delete("doc_visit_prod", "doc_id=?", where);
        db.delete("doc_visit_payments", "doc_id=?", where);
        db.delete("doc_visit", "_id=?", where);
    }

    /**
     * A negative value logs an error and gives 30, 0 gives 30 without logging, and 7 stays 7.
     */
    private int resolveHistoryDays(int historyDays) {
        if (historyDays < 0) {
            AppUtils.logError(TAG,
                    "Invalid deep_arc value: " + historyDays + ". Using default: " + DEFAULT_HISTORY_DAYS);
            return DEFAULT_HISTORY_DAYS;
        }
        return historyDays == 0 ? DEFAULT_HISTORY_DAYS : historyDays;
    }

    /**
     * Walks the synced orders returned by the reusable query and, for each client, protects the id
     * of the first historical row the cursor delivers, so row order in that SQL decides which
     * order survives cleanup. Orders dated today or later are ignored. Throws when the SQL
     * resource is empty.
     */
    private Set<Long> getProtectedOrderIds(SQLiteDatabase db) {
        String sql = DbUtils.getRawSql(context, R.raw.doc_get_reusable_synced_orders);
        if (sql.isEmpty()) {
            throw new RuntimeException("doc_get_reusable_synced_orders SQL is empty");
        }

        Set<Long> protectedOrderIds = new HashSet<>();
        Set<Long> clientsWithProtectedOrders = new HashSet<>();
        String todayStrDate = DateUtils.dateToStrSqlShort(Calendar.getInstance().getTime());
        String[] args = new String[]{String.valueOf(DocumentState.SYNCED)};

        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) return protectedOrderIds;
            int colId = cursor.getColumnIndexOrThrow("_id");
            int colClientId = cursor.getColumnIndexOrThrow("client_id");
            int colDocDate = cursor.getColumnIndexOrThrow("doc_date");
            do {
                long clientId = cursor.getLong(colClientId);
                // Skipping a non-historical row leaves the client free to claim a later row.
                if (!isHistoricalOrder(cursor.getString(colDocDate), todayStrDate)) continue;
                // Set.add returns false for a client already seen, so only one id per client is
                // kept.
                if (clientsWithProtectedOrders.add(clientId)) {
                    protectedOrderIds.add(cursor.getLong(colId));
                }
            } while (cursor.moveToNext());
        }

        return protectedOrderIds;
    }

    /**
     * Compares the first ten characters of the document date as text against today's short date; a
     * null or shorter value is never historical.
     */
    private boolean isHistoricalOrder(String docDate, String todayStrDate) {
        return docDate != null && docDate.length() >= 10
                && docDate.substring(0, 10).compareTo(todayStrDate) < 0;
    }

    /**
     * Removes synced and expired documents older than the cutoff in one transaction. On failure
     * the exception is logged and rethrown, and ending without setTransactionSuccessful rolls
     * every delete back.
     */
    public void cleanupHistory(int historyDays) {
        int days = resolveHistoryDays(historyDays);
        Calendar deadline = Calendar.getInstance();
        // The cutoff is today minus the resolved days, for example 30 days back for a zero
        // setting.
        deadline.add(Calendar.DATE, -days);
        String strDeadline = DateUtils.dateToStrSqlShort(deadline.getTime());

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            int orders = cleanupOrders(db, strDeadline);
            int visits = cleanupVisits(db, strDeadline);
            db.setTransactionSuccessful();
            AppUtils.logDebug(TAG,
                    "Document history cleanup completed. HistoryDays=" + days +
                            ", Cutoff=" + strDeadline +
                            ", OrdersDeleted=" + orders +
                            ", VisitsDeleted=" + visits);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Document history cleanup failed", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Queries candidate orders older than the cutoff with the synced and expired state codes and
     * drops the protected ids. Deletion starts only after the cursor is closed. Returns the number
     * of orders deleted.
     */
    private int cleanupOrders(SQLiteDatabase db, String cutoffDate) {
        String sql = DbUtils.getRawSql(context, R.raw.doc_cleanup_orders);
        if (sql.isEmpty()) {
            throw new RuntimeException("doc_cleanup_orders SQL is empty");
        }

        String[] args = new String[]{
                cutoffDate,
                String.valueOf(DocumentState.SYNCED),
                String.valueOf(DocumentState.EXPIRED)
        };

        Set<Long> protectedOrderIds = getProtectedOrderIds(db);
        List<String> idsToDelete = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                int colId = cursor.getColumnIndexOrThrow("_id");
                do {
                    long docId = cursor.getLong(colId);
                    if (!protectedOrderIds.contains(docId)) {
                        idsToDelete.add(String.valueOf(docId));
                    }
                } while (cursor.moveToNext());
            }
        }

        for (String id : idsToDelete) deleteOrderInternal(db, id);
        return idsToDelete.size();
    }

    /**
     * Same flow as cleanupOrders but with no protected set, so every visit the query returns is
     * deleted.
     */
    private int cleanupVisits(SQLiteDatabase db, String cutoffDate) {
        String sql = DbUtils.getRawSql(context, R.raw.doc_cleanup_visits);
        if (sql.isEmpty()) {
            throw new RuntimeException("doc_cleanup_visits SQL is empty");
        }

        String[] args = new String[]{
                cutoffDate,
                String.valueOf(DocumentState.SYNCED),
                String.valueOf(DocumentState.EXPIRED)
        };

        List<String> idsToDelete = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                int colId = cursor.getColumnIndexOrThrow("_id");
                do {
                    idsToDelete.add(String.valueOf(cursor.getLong(colId)));
                } while (cursor.moveToNext());
            }
        }

        for (String id : idsToDelete) deleteVisitInternal(db, id);
        return idsToDelete.size();
    }

    /**
     * Deletes the given documents in one transaction. Without confirmation, if some client would
     * lose its last historical synced order, nothing is deleted: the empty transaction is
     * committed and the count of such clients is returned, so the caller can ask and call again
     * with isConfirmed true. Null or empty input returns DELETED at once.
     */
    @SuppressWarnings("UnusedReturnValue")
    public ManualDeleteResult deleteDocuments(Set<DocumentInfo> docs, boolean isConfirmed) {
        if (docs == null || docs.isEmpty()) return ManualDeleteResult.deleted();

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            ManualDeletePlan plan = createManualDeletePlan(db, docs);
            // Computed from the full plan, so orders pulled in through selected visits also count.
            Set<Long> affectedClients = getClientsLosingReusableOrder(db, plan.orderIds);
            if (!isConfirmed && !affectedClients.isEmpty()) {
                db.setTransactionSuccessful();
                return ManualDeleteResult.confirmationRequired(affectedClients.size());
            }

            // Orders go first, including those linked to the chosen visits.
            for (Long id : plan.orderIds) deleteOrderInternal(db, String.valueOf(id));
            for (Long id : plan.visitIds) deleteVisitInternal(db, String.valueOf(id));

            db.setTransactionSuccessful();
            AppUtils.logDebug(TAG, context.getString(R.string.msg_docs_success_del) + docs.size());
            return ManualDeleteResult.deleted();
        } catch (Exception ex) {
            // Any failure is logged and rethrown, and endTransaction then rolls back every delete
            // of this call.
            AppUtils.logException(TAG, context.getString(R.string.error_doc_del), ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Null entries are skipped, ORDER ids go straight into the plan, and VISIT ids add the visit
     * plus every order the orders-by-visit query links to it; any other type, including ALL,
     * throws. The SQL is loaded once, at the first visit.
     */
    private ManualDeletePlan createManualDeletePlan(SQLiteDatabase db, Set<DocumentInfo> docs) {
        ManualDeletePlan plan = new ManualDeletePlan();
        String sqlOrders = null;

        for (DocumentInfo doc : docs) {
            if (doc == null) continue;

            if (doc.type == DocType.ORDER) {
                plan.orderIds.add(doc.id);
                continue;
            }

            if (doc.type != DocType.VISIT) {
                throw new IllegalArgumentException("Unsupported document type for delete: " + doc.type);
            }

            plan.visitIds.add(doc.id);
            if (sqlOrders == null) {
                sqlOrders = DbUtils.getRawSql(context, R.raw.doc_get_orders_by_visit);
                if (sqlOrders.isEmpty()) {
                    throw new RuntimeException("doc_get_orders_by_visit SQL is empty");
                }
            }

            try (Cursor cursor = db.rawQuery(sqlOrders, new String[]{String.valueOf(doc.id)})) {
                if (!cursor.moveToFirst()) continue;
                int colId = cursor.getColumnIndexOrThrow("_id");
                do {
                    plan.orderIds.add(cursor.getLong(colId));
                } while (cursor.moveToNext());
            }
        }
        return plan;
    }

    /**
     * Returns the clients whose historical synced orders would all be deleted. Example: client 5
     * owns historical synced orders 10 and 11. Deleting only 10 keeps 11, so client 5 lands in the
     * keeping set and is removed from the result. Deleting both leaves client 5 only at risk, so
     * it is returned.
     */
    private Set<Long> getClientsLosingReusableOrder(SQLiteDatabase db, Set<Long> deletingOrderIds) {
        Set<Long> result = new HashSet<>();
        if (deletingOrderIds.isEmpty()) return result;

        String sql = DbUtils.getRawSql(context, R.raw.doc_get_reusable_synced_orders);
        if (sql.isEmpty()) {
            throw new RuntimeException("doc_get_reusable_synced_orders SQL is empty");
        }

        String todayStrDate = DateUtils.dateToStrSqlShort(Calendar.getInstance().getTime());
        Set<Long> clientsAtRisk = new HashSet<>();
        Set<Long> clientsKeeping = new HashSet<>();
        String[] args = new String[]{String.valueOf(DocumentState.SYNCED)};

        try (Cursor cursor = db.rawQuery(sql, args)) {
            // With no rows both sets are empty, so an empty result comes back.
            if (!cursor.moveToFirst()) {
                result.addAll(clientsAtRisk);
                result.removeAll(clientsKeeping);
                return result;
            }

            int colId = cursor.getColumnIndexOrThrow("_id");
            int colClientId = cursor.getColumnIndexOrThrow("client_id");
            int colDocDate = cursor.getColumnIndexOrThrow("doc_date");

            do {
                long orderId = cursor.getLong(colId);
                long clientId = cursor.getLong(colClientId);
                // Orders dated today or later count neither as at risk nor as kept.
                if (!isHistoricalOrder(cursor.getString(colDocDate), todayStrDate)) continue;

                if (deletingOrderIds.contains(orderId)) clientsAtRisk.add(clientId);
                else clientsKeeping.add(clientId);
            } while (cursor.moveToNext());
        }

        result.addAll(clientsAtRisk);
        result.removeAll(clientsKeeping);
        return result;
    }

}
