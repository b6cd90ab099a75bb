/*
 * Reads SQL text from raw resources and pulls typed values out of the current row of a Cursor,
 * returning defaults instead of throwing when the cursor is null or a column is absent. Getters
 * that take a name resolve the index with getColumnIndex and log a missing column. Overloads that
 * take an index expect one resolved ahead of time, for example once before a row loop, and treat
 * -1 as missing without logging. closeCursor releases a cursor, and handleCursorSwap builds on it
 * to close a replaced cursor unless the same object is being swapped back in.
 */
package com.landator.orderum.utils.system;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;

/**
 * Пакет с утилитами для работы с базой данных и курсорами
 *
 * Этот класс инкапсулирует типовые операции с курсорами (Cursor):
 * - безопасное чтение данных с обработкой null и дефолтными значениями
 * - проверки наличия колонок и логирование ошибок
 * - закрытие курсоров
 * - загрузку SQL из ресурсов
 *
 * Методы getCursorXxx(cursor, columnName, ...) принимают имя колонки,
 * а перегрузки с параметром int принимают индекс колонки, полученный через:
 *     int index = cursor.getColumnIndex("columnName");
 */
public class DbUtils {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "DbUtils";

    // ---------------------------
    // Загрузка SQL из ресурсов
    // ---------------------------

    /**
     * Возвращает содержимое файла SQL из ресурсов.
     *
     * Если файл не найден или возникает ошибка чтения, возвращает пустую строку.
     *
     * @param context контекст приложения
     * @param resid идентификатор ресурса (R.raw.xxx)
     * @return строка с содержимым SQL
     */
    public static String getRawSql(Context context, int resid) {
        // Declared outside the first try so the second try can wrap it. If opening fails, for
        // example because the resource id is unknown, the method returns "" before any reading.
        InputStream is;
        try {
            is = context.getResources().openRawResource(resid);
        } catch (Exception e) {
            AppUtils.logError(TAG, "getRawSql", "File not found or error: " + e.getMessage());
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Closing the reader through try-with-resources also closes the underlying stream. With no
        // charset given, InputStreamReader decodes with the platform default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line is given a "\n" again. A file
                // "a\r\nb" becomes "a\nb\n", with a trailing newline even if the file had none.
                sb.append(line).append("\n");
            }
        } catch(IOException e) {
            AppUtils.logError(TAG, "getRawSql", e);
            // Any text read before the error is dropped. The caller gets "", the same result as a
            // missing resource or an empty file.
            return "";
        }
        return sb.toString();
    }

    // ---------------------------
    // Безопасное получение данных из курсора
    // ---------------------------

    public static String getCursorString(Cursor cursor, String columnName, String defaultValue) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                // Blank counts as missing: null or "  " gives defaultValue. A non-blank value
                // comes back untrimmed, so " abc " stays " abc ".
                if (value == null || value.trim().isEmpty()) return defaultValue;
                return value;
            } else {
                // Logged on every call, so in row loops the index overloads avoid repeated lookups
                // and repeated log lines.
                AppUtils.logError(TAG, "getCursorString", "Column not found: " + columnName);
            }
        }
        return defaultValue;
    }

    public static String getCursorString(Cursor cursor, String columnName) {
        // Null, blank and missing all give "" here.
        return getCursorString(cursor, columnName, "");
    }

    public static float getCursorFloat(Cursor cursor, String columnName) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                return cursor.getFloat(columnIndex);
            } else {
                AppUtils.logError(TAG, "getCursorFloat", "Column not found: " + columnName);
            }
        }
        // A null cursor and a missing column both give 0f, which cannot be told apart from a
        // stored zero. The same holds for the long, int and double getters below.
        return 0f;
    }

    public static long getCursorLong(Cursor cursor, String columnName) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                return cursor.getLong(columnIndex);
            } else {
                AppUtils.logError(TAG, "getCursorLong", "Column not found: " + columnName);
            }
        }
        return 0L;
    }

    public static int getCursorInt(Cursor cursor, String columnName) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                return cursor.getInt(columnIndex);
            } else {
                AppUtils.logError(TAG, "getCursorInt", "Column not found: " + columnName);
            }
        }
        return 0;
    }

    public static double getCursorDouble(Cursor cursor, String columnName) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                return cursor.getDouble(columnIndex);
            } else {
                AppUtils.logError(TAG, "getCursorDouble", "Column not found: " + columnName);
            }
        }
        return 0.0;
    }

    public static BigDecimal getCursorBigDecimal(Cursor cursor, String columnName) {
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                // The cell is read as text rather than through getDouble, so the decimal does not
                // pass through binary floating point before AppUtils.parseBigDecimal parses it.
                return AppUtils.parseBigDecimal(cursor.getString(columnIndex));
            } else {
                AppUtils.logError(TAG, "getCursorBigDecimal", "Column not found: " + columnName);
            }
        }
        return BigDecimal.ZERO;
    }

    // ---------------------------
    // Варианты с индексом колонки
    // ---------------------------

    public static String getCursorString(Cursor cursor, int columnIndex, String defaultValue) {
        // Only -1, the value getColumnIndex returns for an unknown name, counts as missing. Any
        // other index goes straight to the cursor, and nothing is logged here.
        if (cursor != null && columnIndex != -1) {
            String value = cursor.getString(columnIndex);
            if (value == null || value.trim().isEmpty()) return defaultValue;
            return value;
        }
        return defaultValue;
    }

    public static String getCursorString(Cursor cursor, int columnIndex) {
        return getCursorString(cursor, columnIndex, "");
    }

    public static float getCursorFloat(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            return cursor.getFloat(columnIndex);
        }
        return 0f;
    }

    public static long getCursorLong(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            return cursor.getLong(columnIndex);
        }
        return 0L;
    }

    public static int getCursorInt(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            return cursor.getInt(columnIndex);
        }
        return 0;
    }

    public static double getCursorDouble(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            return cursor.getDouble(columnIndex);
        }
        return 0.0;
    }

    public static BigDecimal getCursorBigDecimal(Cursor cursor, int columnIndex) {
        if (cursor != null && columnIndex != -1) {
            return AppUtils.parseBigDecimal(cursor.getString(columnIndex));
        }
        return BigDecimal.ZERO;
    }

    // ---------------------------
    // Работа с курсором
    // ---------------------------

    // Закрытие курсора если он не равен null и еще не закрыт

    public static void closeCursor(Cursor cursor) {
        // An already closed cursor is skipped. An exception from close is logged and swallowed, so
        // cleanup code that calls this keeps running.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error closing cursor", e);
            }
        }
    }

    /**
     * Закрывает старый курсор только если он НЕ тот же что новый.
     */
    public static void handleCursorSwap(Cursor oldCursor, Cursor newCursor) {
        if (oldCursor == null) return;
        // Compares identity, not equals. When the same object is passed in again, its new holder
        // still uses it, and closing it would invalidate the data just swapped in.
        if (oldCursor == newCursor) {
            AppUtils.logDebug(TAG, "Cursor swap: cursors are identical, keep open.");
            return;
        }
        // A different old cursor is closed. If it is already closed, closeCursor does nothing.
        DbUtils.closeCursor(oldCursor);
    }
}
