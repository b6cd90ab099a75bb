/*
 * Synchronizes the local SQLite database with a JSON REST server over HTTP. The work runs on the
 * caller's thread through run(), which picks a mode and reports progress and completion through a
 * SyncEventListener. Downloads fill reference tables either fully, by clearing each table and
 * reinserting rows in batched transactions, or incrementally from the stored revision, by
 * upserting or deleting rows by _id. Uploads read pending visit and order documents with raw SQL,
 * post each one as JSON and record its archive state. cancel() may be called from another thread;
 * the long loops poll isInterrupted() and stop with an InterruptedException.
 */
package com.landator.orderum.data.syncdata;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.db.DBHelper;
import com.landator.orderum.data.models.DocumentState;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask {

    private static final String TAG = SyncTask.class.getSimpleName();

    /**
     * Bound as the first two export-query arguments in re-upload mode, in place of the ready
     * status used for a normal upload.
     */
    private static final String ARCHIVE_STATUS_ALL = "-1";
    /**
     * Status text bound to the export queries in a normal upload, so the selection follows
     * DocumentState.READY_TO_SYNC.
     */
    private static final String EXPORT_STATUS_READY = String.valueOf(DocumentState.READY_TO_SYNC);

    private final Context mContext;

    /**
     * Opened in run() and shared by every download and upload step; it is null until run() is
     * called, so helpers such as insertOrUpdateRow work only inside a run.
     */
    private SQLiteDatabase mDataBase;
    private SyncEventListener listener;
    /**
     * Per-table counters for incremental loads. downloadUpdateReference resets them,
     * insertOrUpdateRow and deleteRow increment them, and they feed the statistics message.
     */
    private long countUpd;
    private long countIns;

    private static final String API_PATH_REVISION = "/api/revision";
    private static final String API_PATH_SETTINGS = "/api/settings";
    private static final String API_PATH_CLIENTS = "/api/clients";
    private static final String API_PATH_CLIENT_CATEGORIES = "/api/client-categories";
    private static final String API_PATH_PRICE_TYPES = "/api/price-types";
    private static final String API_PATH_PAYMENT_TYPES = "/api/payment-types";
    private static final String API_PATH_PRODUCT_CATEGORIES = "/api/product-categories";
    private static final String API_PATH_PRODUCTS = "/api/products";
    private static final String API_PATH_PRODUCT_UNITS = "/api/product-units";
    private static final String API_PATH_PRODUCT_PRICES = "/api/product-prices";
    private static final String API_PATH_STOCKS = "/api/stocks";
    private static final String API_PATH_ROUTES = "/api/routes";
    private static final String API_PATH_DEBTS = "/api/debts";
    private static final String API_PATH_VISITS = "/api/visits";
    private static final String API_PATH_ORDERS = "/api/orders";

    private static final String API_CONTENT_TYPE_JSON = "application/json; charset=utf-8";


    private static final String API_FIELD_REVISION = "revision";
    private static final String API_FIELD_OK = "ok";
    private static final String API_FIELD_ERROR = "error";
    private static final String API_FIELD_DELETED = "deleted";

    /**
     * Timeouts in milliseconds: 15 s to open the connection and 300 s to wait for response data.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 15000;
    private static final int HTTP_READ_TIMEOUT = 300000;



    // ================= Настройки подключения к RESTful серверу API =================

    private static final String API_HEADER_PROTOCOL_VERSION = "X-Protocol-Version";
    private static final String API_HEADER_APP_VERSION      = "X-App-Version";
    private static final String API_HEADER_OS_VERSION       = "X-Os-Version";
    private static final String API_HEADER_DEVICE_MODEL     = "X-Device-Model";
    private static final String API_HEADER_AUTHORIZATION    = "Authorization";

    private static final String API_HEADER_ACCEPT           = "Accept";
    private static final String API_HEADER_CONTENT_TYPE     = "Content-Type";
    private static final String API_HEADER_CONTENT_LENGTH   = "Content-Length";

    /**
     * Default preferences, loaded in run(); they hold the server address, credentials, stored
     * revision and load flags that this class reads and writes.
     */
    private SharedPreferences mSettings;
    /**
     * Base URL set once per run. Request paths are appended directly, so it carries no trailing
     * slash. When no address is configured it stays empty, URL creation fails and executeRequest
     * reports a retryable error.
     */
    private String serverUrl = "";

    /**
     * Размер пакета записи в БД.
     */
    private static final int BATCH_SIZE = 200;

    /**
     * Day whose documents are sent again in re-upload mode. Both upload methods read it without a
     * null check, so it must be set before run() is called with that mode.
     */
    public Calendar docDateReUpload;

    /**
     * Builds a new array on each call. Full and incremental loads walk it in this order and show
     * each entry's progress string. The table names are concatenated into SQL, so they must stay
     * fixed constants.
     */
    private SyncTarget[] getSyncTargets() {
        return new SyncTarget[] {
                new SyncTarget(
                        "client",
                        API_PATH_CLIENTS,
                        R.string.sync_load_clients
                ),
                new SyncTarget(
                        "client_category",
                        API_PATH_CLIENT_CATEGORIES,
                        R.string.sync_load_clients_cat
                ),
                new SyncTarget(
                        "product",
                        API_PATH_PRODUCTS,
                        R.string.sync_load_products
                ),
                new SyncTarget(
                        "product_unit",
                        API_PATH_PRODUCT_UNITS,
                        R.string.sync_load_prod_unit
                ),
                new SyncTarget(
                        "product_price",
                        API_PATH_PRODUCT_PRICES,
                        R.string.sync_load_prod_price
                ),
                new SyncTarget(
                        "product_category",
                        API_PATH_PRODUCT_CATEGORIES,
                        R.string.sync_load_prod_cat
                ),
                new SyncTarget(
                        "stock",
                        API_PATH_STOCKS,
                        R.string.sync_load_prod_stock
                ),
                new SyncTarget(
                        "route",
                        API_PATH_ROUTES,
                        R.string.sync_load_routes
                ),
                new SyncTarget(
                        "payment_type",
                        API_PATH_PAYMENT_TYPES,
                        R.string.sync_load_type_payment
                ),
                new SyncTarget(
                        "price_type",
                        API_PATH_PRICE_TYPES,
                        R.string.sync_load_type_price
                ),
                new SyncTarget(
                        "debt",
                        API_PATH_DEBTS,
                        R.string.sync_load_doc_dept
                )
        };
    }

    /**
     * Written by cancel() from any thread and read through isInterrupted(); volatile lets the
     * worker see it without locking. run() resets it to false, so a cancel that arrives before
     * run() starts has no effect.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Thread executing run(), kept so that cancel() can interrupt blocking waits. finishSync
     * clears it, so a later cancel() cannot interrupt the thread after it has moved on.
     */
    private volatile Thread workerThread = null;
    /**
     * Connection of the request in flight. It is published so that cancel() can disconnect it and
     * unblock a pending socket read.
     */
    private volatile HttpURLConnection activeConnection = null;
    /**
     * Set when the server rejects a single document. The upload carries on with the next document,
     * and run() then returns DOCUMENT_ERROR instead of SUCCESS.
     */
    private boolean documentErrorOccurred;


    /**
     * Each notify helper checks for a null listener, so run() also works when no listener is
     * given.
     */
    private void notifyPreExecute() {
        if (listener != null) listener.onPreExecute();
    }

    private void notifyPostExecute() {
        if (listener != null) listener.onPostExecute();
    }

    private void notifyProgress(String message) {
        if (listener != null) listener.onProgressUpdate(message);
    }

    private void notifyCancelled() {
        if (listener != null) listener.onCancelled();
    }

    /**
     * True after cancel() or when the thread's interrupt flag is set. Thread.isInterrupted() does
     * not clear the flag, so every later check also sees the interruption.
     */
    private boolean isInterrupted() {
        return cancelRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * Builds the fields shared by visit, order and return product rows. The qty, qty_display and
     * coefficient columns are read as text and converted to double through
     * AppUtils.parseBigDecimal. getColumnIndexOrThrow makes the build fail when the raw query
     * lacks one of these columns.
     */
    private JSONObject buildBaseProductItem(Cursor cur) throws Exception {
        JSONObject item = new JSONObject();

        item.put("product_id", cur.getLong(cur.getColumnIndexOrThrow("product_id")));
        item.put("qty", AppUtils.parseBigDecimal(cur.getString(cur.getColumnIndexOrThrow("qty"))).doubleValue());
        item.put("qty_display", AppUtils.parseBigDecimal(cur.getString(cur.getColumnIndexOrThrow("qty_display"))).doubleValue());
        item.put("unit_id", cur.getLong(cur.getColumnIndexOrThrow("unit_id")));
        item.put("unit_name", cur.getString(cur.getColumnIndexOrThrow("unit_name")));
        item.put("coefficient", AppUtils.parseBigDecimal(cur.getString(cur.getColumnIndexOrThrow("coefficient"))).doubleValue());
        item.put("base_unit_name", cur.getString(cur.getColumnIndexOrThrow("base_unit_name")));

        return item;
    }

    /**
     * Adds price and row_sum to the shared fields; order items get discount and markup later, in
     * buildOrderRequest.
     */
    private JSONObject buildOrderProductItem(Cursor cur) throws Exception {
        JSONObject item = buildBaseProductItem(cur);

        // Добавляем поля для заказов и возвратов, которых нет в визитах
        item.put("price", AppUtils.parseBigDecimal(cur.getString(cur.getColumnIndexOrThrow("price"))).doubleValue());
        item.put("row_sum", AppUtils.parseBigDecimal(cur.getString(cur.getColumnIndexOrThrow("row_sum"))).doubleValue());

        return item;
    }

    /**
     * May be called from any thread. The flag is set first, so the worker treats any exception
     * caused by the interrupt or the disconnect as a cancellation. It then interrupts the worker
     * and disconnects the live connection to break blocking I/O. Both volatile fields are copied
     * to locals because the worker may null them at any moment.
     */
    public void cancel() {
        AppUtils.logDebug(TAG, "Task cancellation requested. Disconnecting HTTP...");
        cancelRequested = true;

        Thread thread = workerThread;
        if (thread != null) {
            thread.interrupt();
        }

        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }


    public SyncTask(Context context) {
        this.mContext = context;
    }

    /**
     * Runs one sync on the calling thread and blocks until it ends. The listener gets onPreExecute
     * first, then exactly one of onCancelled or onPostExecute from finishSync, including on the
     * early cancelled return. An InterruptedException maps to CANCELLED, a SyncRequestException
     * maps by its type, and any other exception maps to FAILED.
     */
    public SyncExecutionResult run(int operation, SyncEventListener eventListener) {
        listener = eventListener;
        cancelRequested = false;
        documentErrorOccurred = false;
        // Recorded before any work starts, so that cancel() from another thread can interrupt this
        // thread.
        workerThread = Thread.currentThread();

        notifyPreExecute();
        DBHelper dbHelper = DBHelper.getInstance(mContext);
        boolean isCancelled = false;

        try {
            // Catches a thread that was already interrupted or a cancel() that raced the reset
            // above. Returning here still runs finishSync, which sends onCancelled.
            if (isInterrupted()) {
                isCancelled = true;
                return SyncExecutionResult.CANCELLED;
            }

            mDataBase = dbHelper.getWritableDatabase();
            mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
            notifyProgress("");

            // The address is normalized once per run; credentials are read again on every request
            // in buildAuthorizationHeader.
            serverUrl = normalizeServerAddress(mSettings.getString("server_address", ""));

            executeSyncMode(operation);

            // Rejected documents do not abort the upload; they only change the final result and
            // suppress the finished message.
            if (documentErrorOccurred) {
                return SyncExecutionResult.DOCUMENT_ERROR;
            }

            notifyProgress(mContext.getString(R.string.sync_finished));
            return SyncExecutionResult.SUCCESS;

        } catch (InterruptedException e) {
            AppUtils.logDebug(TAG, "Sync task was cancelled or interrupted");
            isCancelled = true;
            return SyncExecutionResult.CANCELLED;

        } catch (SyncRequestException e) {
            return handleSyncRequestException(e);

        } catch (Exception e) {
            AppUtils.logError(TAG, "Sync Run Error", e);
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 1 " + e.getMessage());
            return SyncExecutionResult.FAILED;

        } finally {
            finishSync(isCancelled);
        }
    }

    /**
     * Режимы: 1 - полная загрузка, 2 - выгрузка, 3 - выгрузка и частичная загрузка,
     * 4 - повторная выгрузка, 5 - частичная загрузка.
     */
    private void executeSyncMode(int operation) throws Exception {
        // An unknown code throws IllegalArgumentException, which run() reports as FAILED through
        // its generic catch.
        switch (operation) {
            case Const.SYNC_IMPORT_ID:
                downloadData();
                break;

            case Const.SYNC_IMPORT_PARTIAL_ID:
                downloadPartData();
                break;

            case Const.SYNC_EXPORT_IMPORT_ID:
                uploadAndDownloadPartData();
                break;

            case Const.SYNC_EXPORT_ID:
                uploadData(false);
                break;

            case Const.SYNC_EXPORT_DATE_ID:
                uploadData(true);
                break;

            default:
                throw new IllegalArgumentException("Unknown sync mode: " + operation);
        }
    }

    /**
     * Maps the failure kind to a result. RETRYABLE covers timeouts, throttling, 5xx responses and
     * transport errors. DOCUMENT_ERROR is a rejected document that escaped the upload loops.
     * Everything else gives FAILED, and the error text is reported as progress first.
     */
    private SyncExecutionResult handleSyncRequestException(SyncRequestException e) {
        AppUtils.logException(TAG, "Sync request error", e);
        notifyProgress(mContext.getString(R.string.msg_error_title) + " 1 " + e.getMessage());

        if (e.type == SyncRequestErrorType.RETRYABLE) {
            return SyncExecutionResult.RETRYABLE_ERROR;
        }

        if (e.type == SyncRequestErrorType.DOCUMENT_ERROR) {
            return SyncExecutionResult.DOCUMENT_ERROR;
        }

        if (e.type == SyncRequestErrorType.NON_RETRYABLE) {
            return SyncExecutionResult.FAILED;
        }

        return SyncExecutionResult.FAILED;
    }


    /**
     * Disconnects any connection still registered and clears the shared thread and connection, so
     * a late cancel() touches nothing. It then sends the closing callback chosen by run().
     */
    private void finishSync(boolean isCancelled) {
        if (activeConnection != null) {
            try {
                activeConnection.disconnect();
            } catch (Exception ignored) {
            }
        }

        activeConnection = null;
        workerThread = null;

        if (isCancelled) {
            notifyCancelled();
        } else {
            notifyPostExecute();
        }
    }

    /**
     * Documents are sent before any reference table changes. If the upload throws, no download
     * happens. A rejected document does not stop the download, because rejections are handled
     * inside the upload loops.
     */
    private void uploadAndDownloadPartData() throws Exception {
        uploadData(false);
        downloadPartData();
    }

    /**
     * Full load. SuccessLoadData is cleared first and set back only after every table has loaded,
     * so an interrupted or failed load leaves the flag false. The server revision is requested
     * before the tables are loaded and becomes the base for later incremental loads, so changes
     * made on the server during the load are fetched by the next incremental load.
     */
    private void downloadData() throws Exception {
        if (isInterrupted()) {
            throw new InterruptedException("Sync interrupted in DownloadData");
        }

        // The revision request comes first, so a failure here leaves the stored SuccessLoadData
        // flag untouched.
        final int serverRevision = getServerRevision();
        final SharedPreferences.Editor editor = mSettings.edit();

        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // the same editor is reused for the final flags below.
        editor.putBoolean("SuccessLoadData", false);
        editor.apply();

        notifyProgress(mContext.getString(R.string.sync_load_settings));
        downloadSetting();

        for (SyncTarget target : getSyncTargets()) {
            notifyProgress(mContext.getString(target.stringResId));
            downloadReference(target);
        }

        // The completion time is stored as SQL-format text, together with the success flag, in a
        // single apply.
        final String loadDate = DateUtils.dateToStrSql(Calendar.getInstance().getTime());

        editor.putString("DateLoadData", loadDate);
        editor.putBoolean("SuccessLoadData", true);
        editor.apply();

        // saveLocalRevision skips non-positive values, so a server that reports 0 leaves the
        // previously stored revision in place.
        saveLocalRevision(serverRevision);
    }

    /**
     * Copies six known keys from the server settings object into preferences, converting each to
     * its preference type, and ignores all other keys. arch_depth must parse as an int, and the
     * four flags must read as 1/0, true/false or yes/no in any case; otherwise the method throws.
     * app_currency is stored as text, and as an empty string when the server sends null. All
     * writes are applied once after the loop, so a failure midway leaves the stored settings
     * unchanged.
     */
    private void downloadSetting() throws Exception {
        try {
            AppUtils.logDebug(TAG, "Requesting settings from server...");

            JSONObject settings = executeGetObject(API_PATH_SETTINGS);

            AppUtils.logDebug(TAG, "Settings received: " + settings.length() + " keys");

            SharedPreferences.Editor editor = mSettings.edit();

            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted in DownloadSetting loop");
                }

                String key = keys.next();

                if ("arch_depth".equals(key)) {
                    editor.putInt(key, getJsonInt(settings, key));

                } else if ("visit_auto_gps".equals(key)) {
                    editor.putBoolean(key, getJsonBoolean(settings, key));

                } else if ("visit_bloc_wo_gps".equals(key)) {
                    editor.putBoolean(key, getJsonBoolean(settings, key));

                } else if ("check_coordinate".equals(key)) {
                    editor.putBoolean(key, getJsonBoolean(settings, key));

                } else if ("use_discount".equals(key)) {
                    editor.putBoolean(key, getJsonBoolean(settings, key));

                } else if ("app_currency".equals(key)) {
                    editor.putString(key, getJsonString(settings, key));
                }
            }

            editor.apply();

        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 3 " + e.getMessage());
            throw e;
        }
    }

    /**
     * Incremental load. For example: local 0, or local 20 with server 15, triggers a full
     * downloadData. Local 15 with server 15 refreshes only the settings. Local 10 with server 15
     * fetches each target with ?revision=10 and then stores 15. The full-load fallback requests
     * the server revision again.
     */
    private void downloadPartData() throws Exception {
        if (isInterrupted()) {
            throw new InterruptedException("Sync interrupted in DownloadPartData");
        }

        int globalRevision = getServerRevision();
        int localRevision = mSettings.getInt("revision", 0);

        if (localRevision <= 0) {
            notifyProgress(mContext.getString(R.string.msg_sync_rev_local_undef));
            downloadData();
            return;
        }

        if (localRevision > globalRevision) {
            notifyProgress(mContext.getString(R.string.msg_sync_rev_local_older));
            downloadData();
            return;
        }

        notifyProgress(mContext.getString(R.string.sync_load_settings));
        downloadSetting();

        // Settings are refreshed even when the revisions match, so they do not depend on the
        // revision counter.
        if (localRevision == globalRevision) {
            notifyProgress(mContext.getString(R.string.msg_sync_rev_match));
            return;
        }

        notifyProgress(mContext.getString(R.string.msg_sync_req_changes, localRevision, globalRevision));

        for (SyncTarget target : getSyncTargets()) {
            notifyProgress(mContext.getString(target.stringResId) + "...");
            downloadUpdateReference(target);
        }

        // Saved only after every target has succeeded. If one target fails, the next run asks
        // again from the old revision, and insertOrUpdateRow re-applies the rows already written
        // by updating them by _id.
        saveLocalRevision(globalRevision);
    }

    /**
     * Non-positive values are skipped, which keeps whatever revision was stored before.
     */
    private void saveLocalRevision(int revision) {
        if (revision <= 0) {
            return;
        }

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("revision", revision);
        editor.apply();
    }

    /**
     * JSONObject.getInt throws when "revision" is missing or not numeric; that exception is not a
     * request error, so the sync ends as FAILED.
     */
    private int getServerRevision() throws Exception {
        JSONObject response = executeGetObject(API_PATH_REVISION);
        return response.getInt(API_FIELD_REVISION);
    }

    /**
     * Upsert keyed by _id: it tries an update first and inserts only when no row matched, counting
     * each outcome. values must contain _id. insertOrThrow raises on constraint failures, which
     * aborts the surrounding batch transaction.
     */
    public void insertOrUpdateRow(String tableName, ContentValues values) {
        String id = values.getAsString("_id");

        int rows = mDataBase.update(tableName, values, "_id=?", new String[]{id});

        if (rows > 0) {
            countUpd++;
        } else {
            countIns++;
            mDataBase.insertOrThrow(tableName, null, values);
        }
    }

    private long countDel;

    /**
     * A delete for a row that is absent locally is logged, not thrown, so a repeated or stale
     * deletion does not fail the load.
     */
    public void deleteRow(String tableName, String id) {
        if (mDataBase.delete(tableName, "_id=?", new String[]{id}) > 0) {
            countDel++;
        } else {
            AppUtils.logError(TAG, "exist ID error in table: " + tableName + " ID = " + id);
        }
    }

    /**
     * Mutable holder that lets jsonToContentValues report the "deleted" flag alongside the filled
     * values; one instance is reused for a whole target.
     */
    private static class DeletedFlag {
        public boolean value;
    }

    /**
     * Установка значений данных и контент провайдера из строки JSON.
     *
     * @param object строка (объект) в формате JSON.
     * @param values Values для записи.
     */
    private void jsonToContentValues(JSONObject object,
                                     ContentValues values, DeletedFlag isDel) {
        // The values and the flag are reused across items, so both are reset here; otherwise
        // fields from the previous item would leak into this row.
        values.clear();
        isDel.value = false;

        // Each JSON key becomes a column name unchanged, so the server's field names must match
        // the table's columns; an unknown key makes the insert or update fail.
        Iterator<String> fields = object.keys();

        while (fields.hasNext()) {
            String name = fields.next();

            // The marker goes only into the flag, never into the row. For example,
            // {"_id":7,"name":"A","deleted":true} gives flag true and values {_id=7, name=A}.
            if (API_FIELD_DELETED.equals(name)) {
                isDel.value = object.optBoolean(name, false);
                continue;
            }

            Object value = object.opt(name);

            // JSON null is stored as an empty string rather than SQL NULL.
            if (value == null || value == JSONObject.NULL) {
                values.put(name, "");
                continue;
            }

            if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else if (value instanceof Boolean) {
                // Booleans are stored as 1 or 0.
                values.put(name, (Boolean) value ? 1 : 0);
            } else {
                // Any other value, including nested objects and arrays, is stored as its string
                // form.
                values.put(name, String.valueOf(value));
            }
        }
    }

    /**
     * Table, endpoint and progress string for one reference. tableName is concatenated into the
     * delete statement in downloadReference.
     */
    private static class SyncTarget {
        final String tableName;
        final String apiPath;
        final int stringResId;

        SyncTarget(
                String tableName,
                String apiPath,
                int stringResId
        ) {
            this.tableName = tableName;
            this.apiPath = apiPath;
            this.stringResId = stringResId;
        }
    }

    /**
     * Полная загрузка справочника: очистка локальной таблицы и запись всех данных с сервера.
     */
    private void downloadReference(SyncTarget target) throws Exception {
        if (isInterrupted()) {
            throw new InterruptedException("Sync interrupted before DownloadReference");
        }

        try {
            // 1. Получаем весь массив данных с сервера
            final JSONArray itemsArray = executeGetArray(target.apiPath, 0L);

            // 2. Очищаем локальную таблицу перед полной загрузкой
            mDataBase.beginTransaction();
            try {
                mDataBase.execSQL("delete from " + target.tableName);
                mDataBase.setTransactionSuccessful();
            } finally {
                mDataBase.endTransaction();
            }

            // 3. Сохраняем новые данные порциями
            ContentValues values = new ContentValues();
            DeletedFlag isDel = new DeletedFlag();

            for (int batchStart = 0; batchStart < itemsArray.length(); batchStart += BATCH_SIZE) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted in DownloadReference loop");
                }

                // Clamps the last batch to the array length.
                int batchEnd = Math.min(batchStart + BATCH_SIZE, itemsArray.length());
                writeBatchToDb(target.tableName, itemsArray, batchStart, batchEnd, values, isDel);
            }

        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 4 " + e.getMessage());
            throw e;
        }
    }

    /**
     * Запись данных в БД из json массива по указанному диапазону.
     *
     * @param tableName имя таблицы
     * @param jsArray   json массив.
     * @param start     начало диапазона
     * @param end       конец диапазона
     */
    private void writeBatchToDb(String tableName,
                                JSONArray jsArray,
                                int start,
                                int end,
                                ContentValues values,
                                DeletedFlag isDel) throws Exception {

        // One transaction per batch. An exception before setTransactionSuccessful rolls back only
        // this batch; earlier batches stay committed.
        mDataBase.beginTransaction();

        JSONObject currentItem = null;

        try {
            for (int i = start; i < end; i++) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted in DownloadReference batch");
                }

                currentItem = jsArray.getJSONObject(i);
                jsonToContentValues(currentItem, values, isDel);

                // Deleted items are skipped because the table was emptied before the full load.
                if (!isDel.value) {
                    // A duplicate _id within the array makes insertOrThrow fail with a constraint
                    // error, which is wrapped below.
                    mDataBase.insertOrThrow(tableName, null, values);
                }
            }

            mDataBase.setTransactionSuccessful();

        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // The wrapper names the table and the JSON of the failing item. InterruptedException
            // passes through unwrapped, so run() still sees the cancellation.
            String message = currentItem == null ? "" : currentItem.toString();
            throw new RuntimeException(
                    "DownloadReference batch error. table="
                            + tableName
                            + " item="
                            + message,
                    e
            );
        } finally {
            mDataBase.endTransaction();
        }
    }

    /**
     * Загрузка массива данных начиная с указанной ревизии. Ревизия = 0 полная загрузка.
     * Значения поля id сервера и поля id локальной БД должны быть одинаковыми.
     */
    private void downloadUpdateReference(SyncTarget target) throws Exception {
        if (isInterrupted()) {
            throw new InterruptedException("Sync interrupted before DownloadUpdateReference");
        }

        // Reset per target, so the statistics message covers this table only.
        countIns = 0;
        countUpd = 0;
        countDel = 0;

        try {
            final long timeStart = System.currentTimeMillis();

            // Read from preferences for each target. Because the new revision is saved only after
            // all targets finish, every target in one run uses the same base revision.
            int revision = mSettings.getInt("revision", 0);

            final JSONArray jsArray = executeGetArray(target.apiPath, revision);

            final ContentValues values = new ContentValues();
            final DeletedFlag isDel = new DeletedFlag();

            for (int batchStart = 0; batchStart < jsArray.length(); batchStart += BATCH_SIZE) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted in DownloadUpdateReference loop");
                }

                int batchEnd = Math.min(batchStart + BATCH_SIZE, jsArray.length());
                processUpdateBatch(target.tableName, jsArray, batchStart, batchEnd, values, isDel);
            }

            // Elapsed milliseconds for the message, and zero counts are left out. For example, 3
            // updates, 0 inserts and 1 delete list only updated and deleted.
            final long timeExec = System.currentTimeMillis() - timeStart;
            final StringBuilder msg = new StringBuilder(
                    mContext.getString(R.string.msg_sync_update_stats, timeExec)
            );

            if (countUpd > 0) msg.append(mContext.getString(R.string.msg_sync_stat_upd, countUpd));
            if (countIns > 0) msg.append(mContext.getString(R.string.msg_sync_stat_ins, countIns));
            if (countDel > 0) msg.append(mContext.getString(R.string.msg_sync_stat_del, countDel));

            notifyProgress(msg.toString());

        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 5 " + e.getMessage());
            throw e;
        }
    }

    /**
     * Same transaction scope as writeBatchToDb, but it applies deletions and upserts. Exceptions
     * are not wrapped, so the reported message carries the SQLite error without the item.
     */
    private void processUpdateBatch(String tableName,
                                    JSONArray jsArray,
                                    int start,
                                    int end,
                                    ContentValues values,
                                    DeletedFlag isDel) throws Exception {
        mDataBase.beginTransaction();
        try {
            for (int i = start; i < end; i++) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted in DownloadUpdateReference batch");
                }

                JSONObject currentItem = jsArray.getJSONObject(i);
                jsonToContentValues(currentItem, values, isDel);

                if (isDel.value) {
                    // A deleted item must still carry _id, because that is the only key used for
                    // the delete.
                    deleteRow(tableName, values.getAsString("_id"));
                } else {
                    insertOrUpdateRow(tableName, values);
                }
            }
            mDataBase.setTransactionSuccessful();
        } finally {
            mDataBase.endTransaction();
        }
    }


    /**
     * Изменение признака выгрузки и даты архивирования документа в БД.
     * status - 1 = выгружен, 2 = готов, 3 = ошибка
     */
    private void updateDocumentState(String tableName, String docId, int status, boolean includeArchiveDate) {
        ContentValues values = new ContentValues();
        values.put("archive", status);

        // The archive date is written only on success, so a rejection keeps the old date.
        if (includeArchiveDate) {
            values.put("archive_date", DateUtils.dateToStrSql(Calendar.getInstance().getTime()));
        }

        // Exactly one row must match the id. Zero or several matches throw, and the upload loop
        // treats that as a general failure and stops.
        int rowsUpdated = mDataBase.update(tableName, values, "_id=?", new String[]{docId});

        if (rowsUpdated != 1) {
            throw new RuntimeException("Failed to update document state. Table="
                    + tableName + ", DocId=" + docId + ", State=" + status);
        }
    }


    /**
     * Выгрузка документов со статусом "2" (готов к отправке) либо повторная выгрузка за дату.
     */
    private void uploadData(boolean isReUpload) throws Exception {
        // Visits go first. If the visit upload throws, no order is attempted.
        uploadDocumentVisit(isReUpload);
        uploadDocumentOrder(isReUpload);
    }

    private void uploadDocumentVisit(boolean isReUpload) throws Exception {

        // The select takes four arguments: the status twice and the date twice. A normal upload
        // passes the ready status and empty dates. A re-upload passes ARCHIVE_STATUS_ALL and the
        // chosen day in short SQL format.
        final String rawSelectSQL = DbUtils.getRawSql(mContext, R.raw.sync_export_visit);
        final String[] args;
        if (isReUpload) {
            final String queryDate = DateUtils.dateToStrSqlShort(docDateReUpload.getTime());
            args = new String[]{ARCHIVE_STATUS_ALL, ARCHIVE_STATUS_ALL, queryDate, queryDate};
        } else {
            // выбираем только с признаком "2" Готов к выгрузке
            args = new String[]{EXPORT_STATUS_READY, EXPORT_STATUS_READY, "", ""};
        }

        try {
            try (final Cursor cur = mDataBase.rawQuery(rawSelectSQL, args)) {

                if (cur.moveToFirst()) {
                    do {
                        if (isInterrupted()) {
                            throw new InterruptedException("Sync interrupted in Visit");
                        }

                        String docId = DbUtils.getCursorString(cur, "_id");
                        notifyProgress(mContext.getString(R.string.msg_sync_upload_visit, DbUtils.getCursorString(cur, "doc_number")));

                        // A server rejection (DOCUMENT_ERROR) marks only this document SYNC_ERROR
                        // and the loop continues. Retryable or non-retryable errors are rethrown
                        // and stop the upload, leaving the remaining documents in their current
                        // state for the next run.
                        try {
                            JSONObject visitJson = buildVisitRequest(cur, docId);
                            executePost(API_PATH_VISITS, visitJson);

                            updateDocumentState(
                                    "doc_visit",
                                    docId,
                                    DocumentState.SYNCED,
                                    true
                            );
                        } catch (SyncRequestException e) {
                            if (e.type == SyncRequestErrorType.DOCUMENT_ERROR) {
                                updateDocumentState(
                                        "doc_visit",
                                        docId,
                                        DocumentState.SYNC_ERROR,
                                        false
                                );

                                documentErrorOccurred = true;

                                AppUtils.logException(
                                        TAG,
                                        "Visit upload rejected. Document: " + DbUtils.getCursorString(cur, "doc_number"),
                                        e
                                );

                                notifyProgress(mContext.getString(R.string.msg_error_title) + " 9 " + e.getMessage());
                            } else {
                                throw e;
                            }
                        }
                    } while (cur.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Cancellation passes through without an error message. Other failures are logged,
            // reported and rethrown, so run() can classify them.
            if (ex instanceof InterruptedException) {
                throw ex;
            }
            AppUtils.logException(TAG, "Error in UploadDocumentVisit", ex);
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 9 " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Converts the cursor row to strings with rowToJson, then validates it. doc_number, doc_date
     * and client_id must be non-empty, and client_id must parse as a long; otherwise a
     * RuntimeException is thrown, which the upload loop treats as a general failure, not a
     * rejected document. comment, gps_lat and gps_lon are sent as empty strings when missing.
     * Products and payments are queried by document id and sent as arrays that are empty when
     * there are no rows.
     */
    private JSONObject buildVisitRequest(Cursor cur, String docId) throws Exception {
        JSONObject uploadData = rowToJson(cur);
        JSONObject visit = new JSONObject();

        visit.put("doc_number", getRequiredJsonString(uploadData, "doc_number"));
        visit.put("doc_date", getRequiredJsonString(uploadData, "doc_date"));

        visit.put("client_id", getJsonLong(uploadData, "client_id"));

        visit.put("comment", getJsonString(uploadData, "comment"));
        visit.put("gps_lat", getJsonString(uploadData, "gps_lat"));
        visit.put("gps_lon", getJsonString(uploadData, "gps_lon"));

        // Используем безопасное опциональное чтение
        visit.put("gps_sat", optJsonInt(uploadData, "gps_sat", 0));

        // GPS time может быть пустым
        String gpsTime = getJsonString(uploadData, "gps_time");
        // gps_time is left out of the request entirely when the column is empty.
        if (!TextUtils.isEmpty(gpsTime)) {
            visit.put("gps_time", gpsTime);
        }

        // ================= ТОВАРЫ ВИЗИТА =================
        JSONArray products = new JSONArray();
        final String rawProdSQL = DbUtils.getRawSql(mContext, R.raw.sync_export_visit_prod);

        try (Cursor prodCur = mDataBase.rawQuery(rawProdSQL, new String[]{docId})) {
            if (prodCur.moveToFirst()) {
                do {
                    if (isInterrupted()) {
                        throw new InterruptedException("Sync interrupted in Visit Items");
                    }

                    // Формат заполнения товара для Визита отличается от остальных документов!
                    products.put(buildBaseProductItem(prodCur));

                } while (prodCur.moveToNext());
            }
        }
        visit.put("products", products);

        // ================= ОПЛАТЫ ВИЗИТА =================
        JSONArray payments = new JSONArray();
        final String rawPaySQL = DbUtils.getRawSql(mContext, R.raw.sync_export_visit_payments);

        try (Cursor payCur = mDataBase.rawQuery(rawPaySQL, new String[]{docId})) {
            if (payCur.moveToFirst()) {
                do {
                    if (isInterrupted()) {
                        throw new InterruptedException("Sync interrupted in Visit Payments");
                    }

                    // Payment doc_date is omitted when empty, and doc_sum falls back to 0.0 when
                    // it is empty or cannot be parsed.
                    JSONObject uploadPay = rowToJson(payCur);
                    JSONObject payment = new JSONObject();
                    payment.put("doc_number", getJsonString(uploadPay, "doc_number"));
                    String rawDate = getJsonString(uploadPay, "doc_date");
                    AppUtils.logDebug(TAG, "RAW PAYMENT DATE: '" + rawDate + "'");
                    if (!TextUtils.isEmpty(rawDate)) {
                        payment.put("doc_date", rawDate);
                    }

                    payment.put("doc_sum", optJsonDouble(uploadPay, "doc_sum", 0.00));
                    payments.put(payment);
                } while (payCur.moveToNext());
            }
        }

        visit.put("payments", payments);
        return visit;
    }

    /**
     * Same flow as the visit upload, with the order queries and the doc_order table. A rejected
     * order is marked SYNC_ERROR and the loop moves on.
     */
    private void uploadDocumentOrder(boolean isReUpload) throws Exception {

        final String rawSelectSQL = DbUtils.getRawSql(mContext, R.raw.sync_export_order);
        final String[] args;

        if (isReUpload) {
            String queryDate = DateUtils.dateToStrSqlShort(docDateReUpload.getTime());
            args = new String[]{ARCHIVE_STATUS_ALL, ARCHIVE_STATUS_ALL, queryDate, queryDate};
        } else {
            // выбираем только с признаком "2" Готов к выгрузке
            args = new String[]{EXPORT_STATUS_READY, EXPORT_STATUS_READY, "", ""};
        }

        try {
            try (Cursor cur = mDataBase.rawQuery(rawSelectSQL, args)) {

                if (cur.moveToFirst()) {
                    do {
                        if (isInterrupted()) {
                            throw new InterruptedException("Sync interrupted in Order");
                        }

                        String docId = DbUtils.getCursorString(cur, "_id");
                        notifyProgress(mContext.getString(R.string.msg_sync_upload_order, DbUtils.getCursorString(cur, "doc_number")));

                        try {
                            JSONObject orderJson = buildOrderRequest(cur, docId);
                            executePost(API_PATH_ORDERS, orderJson);

                            updateDocumentState(
                                    "doc_order",
                                    docId,
                                    DocumentState.SYNCED,
                                    true
                            );
                        } catch (SyncRequestException e) {
                            if (e.type == SyncRequestErrorType.DOCUMENT_ERROR) {
                                updateDocumentState(
                                        "doc_order",
                                        docId,
                                        DocumentState.SYNC_ERROR,
                                        false
                                );

                                documentErrorOccurred = true;

                                AppUtils.logException(
                                        TAG,
                                        "Order upload rejected. Document: " + DbUtils.getCursorString(cur, "doc_number"),
                                        e
                                );

                                notifyProgress(mContext.getString(R.string.msg_error_title) + " 8 " + e.getMessage());
                            } else {
                                throw e;
                            }
                        }
                    } while (cur.moveToNext());
                }
            }
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                throw ex;
            }
            AppUtils.logException(TAG, "Error in UploadDocumentOrder", ex);
            notifyProgress(mContext.getString(R.string.msg_error_title) + " 8 " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * doc_number, doc_date and doc_delivery are required. client_id, price_id and payment_id must
     * parse as longs, and return_status must be a recognized boolean text, or the build throws.
     * main_warehouse and call_phone fall back to false. For example, return_status "1" gives true
     * and "" throws, while main_warehouse "maybe" gives false with a debug log.
     */
    private JSONObject buildOrderRequest(Cursor cur, String docId) throws Exception {
        JSONObject uploadData = rowToJson(cur);
        JSONObject order = new JSONObject();
        order.put("doc_number", getRequiredJsonString(uploadData, "doc_number"));
        order.put("doc_date", getRequiredJsonString(uploadData, "doc_date"));
        order.put("doc_delivery", getRequiredJsonString(uploadData, "doc_delivery"));
        order.put("client_id", getJsonLong(uploadData, "client_id"));
        order.put("price_id", getJsonLong(uploadData, "price_id"));
        order.put("payment_id", getJsonLong(uploadData, "payment_id"));
        order.put("comment", getJsonString(uploadData, "comment"));
        order.put("doc_sum", optJsonDouble(uploadData, "doc_sum", 0.00));

        order.put("visit", getJsonString(uploadData, "visit"));
        order.put("main_warehouse", optJsonBoolean(uploadData, "main_warehouse", false));
        order.put("call_phone", optJsonBoolean(uploadData, "call_phone", false));
        order.put("return_status", getJsonBoolean(uploadData, "return_status"));

        // ================= ТОВАРЫ ЗАКАЗА =================
        JSONArray items = new JSONArray();
        final String rawProdSQL = DbUtils.getRawSql(mContext, R.raw.sync_export_order_prod);

        try (Cursor prodCur = mDataBase.rawQuery(rawProdSQL, new String[]{docId})) {
            if (prodCur.moveToFirst()) {
                do {
                    if (isInterrupted()) {
                        throw new InterruptedException("Sync interrupted in Order Items");
                    }

                    JSONObject item = buildOrderProductItem(prodCur);
                    // discount is sent as the integer column value, and is_markup is true for any
                    // non-zero value.
                    item.put("discount", prodCur.getInt(prodCur.getColumnIndexOrThrow("discount")));
                    item.put("is_markup", prodCur.getInt(prodCur.getColumnIndexOrThrow("is_markup")) != 0);
                    items.put(item);

                } while (prodCur.moveToNext());
            }
        }
        order.put("items", items);

        // ================= ВОЗВРАТЫ ЗАКАЗА =================
        JSONArray returns = new JSONArray();
        final String rawReturnSQL = DbUtils.getRawSql(mContext, R.raw.sync_export_order_return);

        try (Cursor retCur = mDataBase.rawQuery(rawReturnSQL, new String[]{docId})) {
            if (retCur.moveToFirst()) {
                do {
                    if (isInterrupted()) {
                        throw new InterruptedException("Sync interrupted in Order Returns");
                    }

                    // Returns carry price and row_sum but no discount or markup fields.
                    returns.put(buildOrderProductItem(retCur));
                } while (retCur.moveToNext());
            }
        }
        order.put("returns", returns);
        return order;
    }

    /**
     * Получение массива данных из строки БД.
     *
     * @param cursor строка БД
     * @return массив данных в JSON объекте.
     */
    private JSONObject rowToJson(Cursor cursor) throws Exception {
        final JSONObject object = new JSONObject();
        final int columnCount = cursor.getColumnCount();

        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            String name = cursor.getColumnName(columnIndex);
            // Every column is copied as text and NULL becomes "", so numeric columns arrive as
            // strings and the getJson helpers parse them again. For example, a NULL gps_sat
            // becomes "" and optJsonInt returns 0.
            String value = (cursor.isNull(columnIndex) ? "" : cursor.getString(columnIndex));
            object.put(name, value);
        }

        return object;
    }

    /**
     * Carries the failure kind and the HTTP status; statusCode is 0 for transport errors that
     * produced no response.
     */
    private static final class SyncRequestException extends Exception {

        final int statusCode;
        final SyncRequestErrorType type;

        SyncRequestException(SyncRequestErrorType type, int statusCode, String message, Throwable cause) {
            super(message, cause);
            this.type = type;
            this.statusCode = statusCode;
        }

    }

    /**
     * RETRYABLE covers timeouts, throttling, server errors and transport failures. DOCUMENT_ERROR
     * means the server refused one uploaded document. NON_RETRYABLE covers the rest, including 401
     * and 403.
     */
    private enum SyncRequestErrorType {
        RETRYABLE,
        NON_RETRYABLE,
        DOCUMENT_ERROR
    }

    /**
     * Status and fully decoded body of a successful request.
     */
    private static final class HttpResponse {
        int statusCode;
        String body;
    }

    private static String normalizeServerAddress(String address) {
        String normalized = address == null ? "" : address.trim();

        if (normalized.isEmpty()) {
            return "";
        }

        if (!normalized.regionMatches(true, 0, "http://", 0, 7)
                && !normalized.regionMatches(true, 0, "https://", 0, 8)) {
            normalized = "https://" + normalized;
        }

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Revision 0 gives the plain path used by full loads; a positive revision adds a query, for
     * example "/api/products?revision=10".
     */
    private String buildPath(String path, long revision) {
        if (revision > 0) {
            return path + "?revision=" + revision;
        }

        return path;
    }

    /**
     * For example, 503, 408 and 429 are RETRYABLE, and a POST to /api/orders or /api/visits with
     * 422 is DOCUMENT_ERROR. The same POST with 401 or 403 is NON_RETRYABLE, which ends the whole
     * upload instead of marking one document. A GET with 404 is NON_RETRYABLE.
     */
    private SyncRequestErrorType classifyHttpError(String method, String path, int statusCode) {
        if (statusCode == 408 || statusCode == 429 || statusCode >= 500) {
            return SyncRequestErrorType.RETRYABLE;
        }

        if ("POST".equals(method)
                && (API_PATH_ORDERS.equals(path) || API_PATH_VISITS.equals(path))
                && statusCode >= 400
                && statusCode < 500
                && statusCode != 401
                && statusCode != 403) {
            return SyncRequestErrorType.DOCUMENT_ERROR;
        }

        return SyncRequestErrorType.NON_RETRYABLE;
    }

    /**
     * Opens one connection per call, sends the headers and an optional JSON body, reads the whole
     * response and throws SyncRequestException for any non-2xx status. The field is cleared in
     * finally only if it still points to this connection. Any failure after a cancel becomes
     * InterruptedException, so a disconnect caused by cancel() ends as CANCELLED rather than as a
     * network error.
     */
    private HttpResponse executeRequest(String method, String path, String requestBody) throws Exception {
        String requestUrl = serverUrl + path;
        HttpURLConnection connection = null;

        try {
            if (isInterrupted()) {
                throw new InterruptedException("Sync interrupted before HTTP request");
            }

            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Published before any blocking call, so that cancel() can disconnect even during
            // connect.
            activeConnection = connection;
            SslConfig.configure(connection);

            connection.setRequestMethod(method);
            connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(HTTP_READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestProperty(API_HEADER_ACCEPT, "application/json");
            connection.setRequestProperty(API_HEADER_PROTOCOL_VERSION, Const.SYNC_VERSION_PROTOCOL);
            connection.setRequestProperty(API_HEADER_APP_VERSION, AppInstance.GetVersionName());
            // Build.VERSION.RELEASE is guarded against null, and the model text is trimmed in case
            // the manufacturer or model is empty.
            connection.setRequestProperty(API_HEADER_OS_VERSION, Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            connection.setRequestProperty(API_HEADER_DEVICE_MODEL, (Build.MANUFACTURER + " " + Build.MODEL).trim());
            connection.setRequestProperty(API_HEADER_AUTHORIZATION, buildAuthorizationHeader());

            if (requestBody != null) {
                // Content-Length counts UTF-8 bytes, not characters; a 10-letter Cyrillic comment,
                // for example, adds 20 bytes.
                byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty(API_HEADER_CONTENT_TYPE, API_CONTENT_TYPE_JSON);
                connection.setRequestProperty(API_HEADER_CONTENT_LENGTH, Integer.toString(body.length));

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body);
                    outputStream.flush();
                }
            }

            if (isInterrupted()) {
                throw new InterruptedException("Sync interrupted before HTTP response");
            }

            int statusCode = connection.getResponseCode();
            // Error statuses are read from getErrorStream, which may be null; readStreamAsString
            // then returns "".
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseText = readStreamAsString(stream);

            HttpResponse response = new HttpResponse();
            response.statusCode = statusCode;
            response.body = responseText;

            // The body is read before the status check, so the error message can include the
            // server's error text.
            if (statusCode < 200 || statusCode >= 300) {
                SyncRequestErrorType errorType = classifyHttpError(method, path, statusCode);
                String message = "HTTP request failed."
                        + " method=" + method
                        + ", url=" + requestUrl
                        + ", status=" + statusCode
                        + ", error=" + readApiError(responseText, statusCode);
                throw new SyncRequestException(errorType, statusCode, message, null);
            }

            return response;

        } catch (SyncRequestException ex) {
            // A request error that arrives after cancel() is reported as a cancellation instead.
            if (isInterrupted()) {
                throw new InterruptedException("Sync interrupted during HTTP request");
            }
            throw ex;

        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                throw ex;
            }

            if (isInterrupted()) {
                throw new InterruptedException("Sync interrupted during HTTP request");
            }

            String message = "HTTP request error."
                    + " method=" + method
                    + ", url=" + requestUrl
                    + ", cause=" + ex.getMessage();
            // Every other failure, such as a refused connection, a timeout or a malformed URL,
            // becomes RETRYABLE with status 0.
            throw new SyncRequestException(SyncRequestErrorType.RETRYABLE, 0, message, ex);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (activeConnection == connection) {
                activeConnection = null;
            }
        }
    }

    /**
     * Builds an HTTP Basic header from the stored login and password on every request, so changed
     * credentials apply to the next call. NO_WRAP keeps the encoded value on one header line.
     */
    private String buildAuthorizationHeader() {
        String plain = mSettings.getString("user_login", "")
                + ":"
                + mSettings.getString("user_pass", "");

        return "Basic "
                + Base64.encodeToString(
                plain.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP
        );
    }

    /**
     * Decodes UTF-8, joins lines with '\n' and drops the final line break, so "a\r\nb\n" becomes
     * "a\nb". Interruption is checked once per line.
     */
    private String readStreamAsString(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (isInterrupted()) {
                    throw new InterruptedException("Sync interrupted while reading HTTP response");
                }

                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(line);
            }
        }

        return result.toString();
    }

    /**
     * A missing key or a JSON null reads as ""; any other value is returned by getString.
     */
    private String getJsonString(JSONObject object, String key) throws Exception {
        if (object == null) {
            throw new RuntimeException("JSON object is null");
        }

        if (!object.has(key) || object.isNull(key)) {
            return "";
        }

        return object.getString(key);
    }

    /**
     * An empty string counts as missing and throws, naming the key.
     */
    private String getRequiredJsonString(JSONObject object, String key) throws Exception {
        String value = getJsonString(object, key);

        if (TextUtils.isEmpty(value)) {
            throw new RuntimeException("Required field is empty: " + key);
        }

        return value;
    }

    /**
     * The strict numeric readers throw on an empty value or a malformed number.
     */
    private long getJsonLong(JSONObject object, String key) throws Exception {
        return Long.parseLong(getRequiredJsonString(object, key));
    }

    private int getJsonInt(JSONObject object, String key) throws Exception {
        return Integer.parseInt(getRequiredJsonString(object, key));
    }

    private Double getJsonDouble(JSONObject object, String key) throws Exception {
        return AppUtils.parseBigDecimal(getRequiredJsonString(object, key)).doubleValue();
    }

    /**
     * Lowercasing uses Locale.US, so the result does not depend on the device locale; any text
     * outside the six accepted words throws.
     */
    private boolean getJsonBoolean(JSONObject object, String key) throws Exception {
        String value = getRequiredJsonString(object, key).trim().toLowerCase(Locale.US);

        switch (value) {
            case "1":
            case "true":
            case "yes":
                return true;

            case "0":
            case "false":
            case "no":
                return false;

            default:
                throw new RuntimeException("Invalid boolean value for field: " + key);
        }
    }

    /**
     * The opt readers log and return the default instead of throwing. For example, optJsonInt
     * gives 12 for "12", and the default for "" or "1.5".
     */
    private int optJsonInt(JSONObject object, String key, int defaultValue) throws Exception {
        String value = getJsonString(object, key);
        if (TextUtils.isEmpty(value)) {
            AppUtils.logDebug(TAG, "optJsonInt: Field '" + key + "' is empty. Using fallback: " + defaultValue);
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            AppUtils.logException(TAG, "optJsonInt: Format error in '" + key + "' (value: '" + value + "'). Fallback: " + defaultValue, e);
            return defaultValue;
        }
    }

    private long optJsonLong(JSONObject object, String key, long defaultValue) throws Exception {
        String value = getJsonString(object, key);
        if (TextUtils.isEmpty(value)) {
            AppUtils.logDebug(TAG, "optJsonLong: Field '" + key + "' is empty. Using fallback: " + defaultValue);
            return defaultValue;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            AppUtils.logException(TAG, "optJsonLong: Format error in '" + key + "' (value: '" + value + "'). Fallback: " + defaultValue, e);
            return defaultValue;
        }
    }

    private Double optJsonDouble(JSONObject object, String key, double defaultValue) throws Exception {
        String value = getJsonString(object, key);
        if (TextUtils.isEmpty(value)) {
            AppUtils.logDebug(TAG, "optJsonDouble: Field '" + key + "' is empty. Using fallback: " + defaultValue);
            return defaultValue;
        }

        try {
            return AppUtils.parseBigDecimal(value).doubleValue();
        } catch (Exception e) {
            AppUtils.logException(TAG, "optJsonDouble: Format error in '" + key + "' (value: '" + value + "'). Fallback: " + defaultValue, e);
            return defaultValue;
        }
    }

    /**
     * Unlike getJsonBoolean, an unknown text returns the default with a debug log.
     */
    private boolean optJsonBoolean(JSONObject object, String key, boolean defaultValue) throws Exception {
        String value = getJsonString(object, key).trim().toLowerCase(Locale.US);

        if (TextUtils.isEmpty(value)) {
            AppUtils.logDebug(TAG, "optJsonBoolean: Field '" + key + "' is empty. Using fallback: " + defaultValue);
            return defaultValue;
        }

        switch (value) {
            case "1":
            case "true":
            case "yes":
                return true;
            case "0":
            case "false":
            case "no":
                return false;
            default:
                AppUtils.logDebug(TAG, "optJsonBoolean: Unknown format in '" + key + "' (value: '" + value + "'). Fallback: " + defaultValue);
                return defaultValue;
        }
    }

    /**
     * The body must be a non-empty JSON object, otherwise an exception ends the sync as FAILED.
     */
    private JSONObject executeGetObject(String path) throws Exception {
        HttpResponse response = executeRequest("GET", path, null);
        return readJsonObject(response.body);
    }

    /**
     * The revision goes through buildPath, so 0 requests the full array.
     */
    private JSONArray executeGetArray(String path, long revision) throws Exception {
        HttpResponse response = executeRequest("GET", buildPath(path, revision), null);
        return readJsonArray(response.body);
    }

    /**
     * Success needs both a 2xx status and "ok": true. A 2xx response with ok false or missing is
     * treated as a rejected document carrying the server's "error" text, or "HTTP 200". An empty
     * or non-JSON 2xx body throws an exception that is not a request error, so the upload loops
     * treat it as a general failure.
     */
    private void executePost(String path, JSONObject requestBody) throws Exception {
        HttpResponse response = executeRequest("POST", path, requestBody == null ? null : requestBody.toString());
        JSONObject json = readJsonObject(response.body);

        if (!json.optBoolean(API_FIELD_OK, false)) {
            throw new SyncRequestException(
                    SyncRequestErrorType.DOCUMENT_ERROR,
                    response.statusCode,
                    readApiError(json, response.statusCode),
                    null
            );
        }
    }

    private JSONObject readJsonObject(String responseText) throws Exception {
        // An empty body is rejected before parsing, with its own message.
        if (TextUtils.isEmpty(responseText)) {
            throw new RuntimeException("Empty JSON object response");
        }

        return new JSONObject(responseText);
    }

    private JSONArray readJsonArray(String responseText) throws Exception {
        if (TextUtils.isEmpty(responseText)) {
            throw new RuntimeException("Empty JSON array response");
        }

        return new JSONArray(responseText);
    }

    /**
     * Prefers the "error" field of a JSON body, then the raw body text, then "HTTP <status>". For
     * example, {"error":"bad client"} gives "bad client", an HTML page gives the whole page text,
     * and an empty body with status 500 gives "HTTP 500". Parse failures are ignored.
     */
    private String readApiError(String responseText, int statusCode) {
        try {
            if (!TextUtils.isEmpty(responseText)) {
                JSONObject json = new JSONObject(responseText);
                if (json.has(API_FIELD_ERROR) && !json.isNull(API_FIELD_ERROR)) {
                    return json.optString(API_FIELD_ERROR, "HTTP " + statusCode);
                }
            }
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(responseText)) {
            return responseText;
        }

        return "HTTP " + statusCode;
    }

    /**
     * Returns the "error" field, or "HTTP <status>" when the field or the object is missing.
     */
    private String readApiError(JSONObject json, int statusCode) {
        if (json == null) {
            return "HTTP " + statusCode;
        }

        return json.optString(API_FIELD_ERROR, "HTTP " + statusCode);
    }

    /**
     * Every callback runs synchronously on the thread that called run(). onProgressUpdate receives
     * one message per call, starting with an empty string.
     */
    public interface SyncEventListener {
        void onPreExecute();

        void onPostExecute();

        void onProgressUpdate(String... strMessageProgress);

        void onCancelled();
    }
}
