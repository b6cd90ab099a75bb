/*
 * Every test calls setUp first. It closes and clears the DBHelper singleton and the
 * AndroidViewModel factory by reflection, then installs a WorkManager that runs work
 * synchronously. After that, db and insert open a fresh database bound to the current application,
 * and await polls the main looper until asynchronous results reach the views.
 */
package com.landator.orderum;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.landator.orderum.data.db.DBHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Общая подготовка Robolectric-тестов: своя база на каждый тест (DBHelper — синглтон процесса,
 * а Robolectric создаёт приложение заново), сброс фабрики AndroidViewModel и тестовый WorkManager вместо InitializationProvider.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context setUp() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // The field name must match the static field in DBHelper; if it is renamed there, this
            // fails with an IllegalStateException.
            Field field = DBHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            DBHelper old = (DBHelper) field.get(null);
            // The previous test's helper is closed before it is dropped, so its open connection is
            // released; null means this is the first test in the process.
            if (old != null) {
                old.close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            // Фабрика AndroidViewModel — синглтон процесса и держит приложение первого теста.
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // SynchronousExecutor runs each worker on the calling thread. The test driver from
        // WorkManagerTestInitHelper then decides when each job may run.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return context;
    }

    public static SQLiteDatabase db(Context context) {
        return DBHelper.getInstance(context).getWritableDatabase();
    }

    /** Вставляет строку: пары имя, значение. */
    public static long insert(Context context, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments are read as name/value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException. A non-null value is stored as its string form, for
            // example 1 becomes "1" and column affinity decides the stored type; null stays SQL
            // NULL.
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        }
        // Returns the new row id, which callers use as a document id for child rows.
        return db(context).insertOrThrow(table, null, values);
    }

    /** Крутит главный поток, пока фоновые задачи не дадут условие (не дольше 10 с). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check so posted results apply first. The deadline is
            // tested only after a failed check, so a condition that is already true always passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                // The 20 ms of real sleep gives background threads time between polls, which
                // allows roughly 500 polls within the 10 s limit.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
