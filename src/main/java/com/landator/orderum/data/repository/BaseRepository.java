/*
 * Shared base for the repositories: holds the application context and a DBHelper, and lazily
 * caches one writable database handle that subclasses reach through getDb, so open only fills that
 * cache.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.landator.orderum.data.db.DBHelper;

public abstract class BaseRepository {
    protected final Context context;
    protected final DBHelper dbHelper;
    private SQLiteDatabase db;

    public BaseRepository(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = DBHelper.getInstance(this.context);
    }

    protected SQLiteDatabase getDb() {
        // Fetches a new handle when none is cached yet or the cached one has been closed.
        if (db == null || !db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    public void open() {
        getDb();
    }

    public void close() {
        // Соединение физически не закрывается.
    }
}
