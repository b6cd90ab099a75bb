/*
 * Loads the client debts SQL from a raw resource and runs it, handing back the live cursor, or
 * null when the SQL is unavailable or the query throws, in which case the error is logged.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

@SuppressWarnings("UnusedReturnValue")
public class ClientDebtRepository extends BaseRepository {
    private final String TAG = "ClientDebtRepository";

    public ClientDebtRepository(Context context) {
        super(context);
    }

    /**
     * Получает список долгов клиента.
     */
    public Cursor getDebts(long clientId, int intFilter) {
        String rawSql = DbUtils.getRawSql(context, R.raw.client_get_debts);
        if (rawSql == null) return null;

        String strFilter = String.valueOf(intFilter);
        // One filter value fills two placeholders: clientId 7 with filter 2 binds {"7", "2", "2"}.
        String[] args = new String[]{String.valueOf(clientId), strFilter, strFilter};

        try {
            return getDb().rawQuery(rawSql, args);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error getting debts list", e);
            return null;
        }
    }
}
