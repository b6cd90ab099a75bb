/*
 * Opens the app's single SQLite database through one shared helper, with write-ahead logging
 * turned on each time the database is configured. On creation it loads an SQL script from a raw
 * resource, strips line comments, splits the script on semicolons and runs each non-empty
 * statement. Any version change drops the listed tables and reruns that same creation path, so
 * upgrades discard the stored data.
 */
package com.landator.orderum.data.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.landator.orderum.R;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

public class DBHelper extends SQLiteOpenHelper implements BaseColumns {

    private static final String TAG = "DBHelper";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "main.db";

    /**
     * Holds only the application context (see getInstance), so the static reference does not keep
     * an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static DBHelper instance;
    private Context mContext;

    /**
     * Synchronized so that two threads racing on first use cannot build two helpers for the same
     * database file.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }

        return instance;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every open before onCreate or onUpgrade, so the init script and all
        // later queries run under write-ahead logging.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db)  {
        String initSql = DbUtils.getRawSql(mContext, R.raw.db_init);

        if (initSql.isEmpty()) {
            throw new IllegalStateException(mContext.getString(R.string.msg_error_init_db));
        }

        // For example, the script line "CREATE TABLE a (x); -- note" yields the statement "CREATE
        // TABLE a (x)" plus a blank piece, which the trim check below skips.
        String[] statements = initSql.replaceAll("(?m)--.*", "").split(";");
        for (String sql : statements) {
            String trimmedSql = sql.trim();

            if (!trimmedSql.isEmpty()) {
                db.execSQL(trimmedSql);
            }
        }

        AppUtils.logDebug(TAG, mContext.getString(R.string.msg_init_db_success));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Strategy for upgrades: delete old data, recreate schema
        final String[] tables = {
                "client_category",
                "product_category",
                "client",
                "price_type",
                "payment_type",
                "product",
                "product_price",
                "product_unit",
                "route",
                "stock",
                "doc_order",
                "doc_order_items",
                "doc_order_return",
                "doc_visit",
                "doc_visit_prod",
                "doc_visit_payments",
                "debt"
        };

        for (String tableName : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        // Create tables again
        onCreate(db);
    }
}
