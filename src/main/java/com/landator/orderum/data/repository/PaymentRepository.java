/*
 * Writes visit payments and reads a client's debt documents. savePayment inserts a payment row and
 * marks the parent visit as being edited inside one transaction, so either both changes land or
 * neither does. getDebtsAsList turns the debts query into DebtDocItem objects.
 */
package com.landator.orderum.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.landator.orderum.R;
import com.landator.orderum.data.db.DocumentStateDb;
import com.landator.orderum.data.models.DebtDocItem;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PaymentRepository extends BaseRepository {
    private static final String TAG = "PaymentRepository";

    public PaymentRepository(Context context) {
        super(context);
    }

    /**
     * Сохраняет платеж визита и помечает визит как редактируемый.
     */
    public void savePayment(long visitId, String docNumber, String docDate, String docName, BigDecimal sum) {
        AppUtils.logDebug(TAG, "savePayment: Start. VisitID=" + visitId + ", Sum=" + sum);

        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("doc_id", visitId);
            cv.put("doc_number", docNumber);
            cv.put("doc_date", docDate);
            cv.put("doc_name", docName);
            // The amount is stored as BigDecimal text, so 12.50 stays "12.50". A null sum throws
            // here inside the try, and the exception is logged and rethrown.
            cv.put("doc_sum", sum.toString());

            long id = db.insert("doc_visit_payments", null, cv);
            // insert reports failure as -1; throwing turns that into a rollback instead of marking
            // a visit that got no payment.
            if (id == -1) throw new RuntimeException("Failed to insert payment into DB. VisitID: " + visitId);
            // Runs only after the insert succeeded, within the same transaction.
            DocumentStateDb.markEditing(db, "doc_visit", visitId);

            db.setTransactionSuccessful();
            AppUtils.logDebug(TAG, "savePayment: Success. New ID=" + id);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error saving payment", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    // --- Долги ---

    /**
     * Получает список долговых документов клиента.
     */
    public List<DebtDocItem> getDebtsAsList(long clientId) {
        List<DebtDocItem> results = new ArrayList<>();
        String rawSql = DbUtils.getRawSql(context, R.raw.client_get_debts);
        // An empty SQL resource yields an empty list rather than null.
        if (rawSql.isEmpty()) return results;

        // Аргументы: clientId и два фильтра со значением 0
        String[] whereArgs = {Long.toString(clientId), "0", "0"};

        // Each row becomes one DebtDocItem built from four text columns.
        try (Cursor cursor = getDb().rawQuery(rawSql, whereArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String num = DbUtils.getCursorString(cursor, "doc_number");
                    String date = DbUtils.getCursorString(cursor, "doc_date_short");
                    String name = DbUtils.getCursorString(cursor, "doc_name");
                    String sum = DbUtils.getCursorString(cursor, "doc_sum");
                    results.add(new DebtDocItem(num, date, name, sum));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, and rows read before the failure stay in the
            // returned list.
            AppUtils.logException(TAG, "Error getting debts list", e);
        }
        return results;
    }

}
