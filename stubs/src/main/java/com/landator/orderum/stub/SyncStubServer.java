/*
 * Stand-in of the company's sync server, for development and tests only: it is not the real
 * server. It answers exactly the HTTP calls the app's SyncTask makes:
 * GET /api/revision, /api/settings and the 11 reference lists (?revision=N for changes after N),
 * POST /api/visits and /api/orders, all behind HTTP Basic auth. Rows come from a JSON data file
 * that can be edited while the server runs; uploaded documents are kept in memory only.
 * Depends only on the JDK and org.json (Android's built-in JSON API).
 */
package com.landator.orderum.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data file: a JSON object whose keys are the app's table names (client, client_category, product,
 * product_unit, product_price, product_category, stock, route, payment_type, price_type, debt),
 * each an array of rows whose keys are that table's columns, plus "_rev" (the revision at which
 * the row last changed). A row {"_id":N,"_rev":R,"deleted":true} is a row deleted at revision R.
 * "settings" holds the object served by /api/settings. Keys starting with "_" are comments.
 * The server revision is the highest "_rev" in the file (at least 1). A text value "{today}",
 * "{today+N}" or "{today-N}" is served as that date, yyyy-MM-dd, so routes stay current.
 */
public class SyncStubServer {

    /** API path and table name, in the order SyncTask requests them. */
    private static final String[][] LISTS = {
            {"/api/clients", "client"},
            {"/api/client-categories", "client_category"},
            {"/api/products", "product"},
            {"/api/product-units", "product_unit"},
            {"/api/product-prices", "product_price"},
            {"/api/product-categories", "product_category"},
            {"/api/stocks", "stock"},
            {"/api/routes", "route"},
            {"/api/payment-types", "payment_type"},
            {"/api/price-types", "price_type"},
            {"/api/debts", "debt"},
    };

    private static final String REV = "_rev";
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");

    private final String login;
    private final String password;
    private final Path dataFile;
    private FileTime dataStamp;
    private JSONObject data;

    private final Map<String, JSONObject> visits = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    private HttpServer server;
    /** Set when run from main(): received documents are printed to stdout. */
    private boolean printDocuments;

    /** Reads rows from a data file, re-read whenever the file changes. */
    public SyncStubServer(String login, String password, Path dataFile)
            throws IOException, JSONException {
        this.login = login;
        this.password = password;
        this.dataFile = dataFile;
        reloadIfChanged();
    }

    /** Serves the given data (same shape as the data file); setData() replaces it. */
    public SyncStubServer(String login, String password, JSONObject data) {
        this.login = login;
        this.password = password;
        this.dataFile = null;
        this.data = data;
    }

    public synchronized void setData(JSONObject data) {
        this.data = data;
    }

    /** Listens on 127.0.0.1; port 0 takes a free port (see getPort()). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's server address setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Uploaded visits by doc_number, as last received. */
    public synchronized Map<String, JSONObject> getVisits() {
        return new LinkedHashMap<>(visits);
    }

    /** Uploaded orders by doc_number, as last received. */
    public synchronized Map<String, JSONObject> getOrders() {
        return new LinkedHashMap<>(orders);
    }

    /** Every request received, as "METHOD /path?query", in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized int getRevision() throws JSONException {
        int revision = 1;
        for (String[] list : LISTS) {
            JSONArray rows = data.optJSONArray(list[1]);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                revision = Math.max(revision, rows.getJSONObject(i).optInt(REV, 1));
            }
        }
        return revision;
    }

    private synchronized void reloadIfChanged() throws IOException, JSONException {
        if (dataFile == null) {
            return;
        }
        FileTime stamp = Files.getLastModifiedTime(dataFile);
        if (!stamp.equals(dataStamp)) {
            data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            dataStamp = stamp;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
            }

            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"orderum\"");
                send(ex, 401, error("Неверный логин или пароль"));
                return;
            }

            try {
                reloadIfChanged();
            } catch (Exception e) {
                send(ex, 500, error("Файл данных не прочитан: " + e.getMessage()));
                return;
            }

            if (path.equals("/api/visits") || path.equals("/api/orders")) {
                if (!method.equals("POST")) {
                    send(ex, 405, error("Метод не поддерживается"));
                    return;
                }
                String body;
                try (InputStream in = ex.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String refusal = acceptDocument(path.equals("/api/orders"), body);
                send(ex, refusal == null ? 200 : 422, refusal == null ? "{\"ok\":true}" : error(refusal));
                return;
            }

            if (!method.equals("GET")) {
                send(ex, path.startsWith("/api/") ? 405 : 404, error("Метод не поддерживается"));
                return;
            }

            if (path.equals("/api/revision")) {
                send(ex, 200, new JSONObject().put("revision", getRevision()).toString());
                return;
            }

            if (path.equals("/api/settings")) {
                JSONObject settings;
                synchronized (this) {
                    settings = data.optJSONObject("settings");
                }
                send(ex, 200, (settings == null ? new JSONObject() : settings).toString());
                return;
            }

            for (String[] list : LISTS) {
                if (path.equals(list[0])) {
                    int since = 0;
                    if (query != null) {
                        try {
                            since = Integer.parseInt(query.replaceFirst("^revision=", ""));
                        } catch (NumberFormatException e) {
                            send(ex, 400, error("Неверный параметр: " + query));
                            return;
                        }
                    }
                    send(ex, 200, rows(list[1], since).toString());
                    return;
                }
            }

            send(ex, 404, error("Не найдено: " + path));
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                    StandardCharsets.UTF_8);
            return pair.equals(login + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * since 0: every live row. since N > 0: rows with "_rev" > N, deleted ones as
     * {"_id":…,"deleted":true}.
     */
    private synchronized JSONArray rows(String table, int since) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean deleted = row.optBoolean("deleted", false);
            if (since > 0 ? row.optInt(REV, 1) <= since : deleted) {
                continue;
            }
            if (deleted) {
                out.put(new JSONObject().put("_id", row.get("_id")).put("deleted", true));
                continue;
            }
            JSONObject copy = new JSONObject();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(REV) || key.equals("deleted")) {
                    continue;
                }
                Object value = row.get(key);
                Matcher today = value instanceof String ? TODAY.matcher((String) value) : null;
                if (today != null && today.matches()) {
                    int days = today.group(1) == null ? 0 : Integer.parseInt(today.group(1));
                    value = LocalDate.now().plusDays(days).toString();
                }
                copy.put(key, value);
            }
            out.put(copy);
        }
        return out;
    }

    /** Stores a visit or order by doc_number and returns null, or returns why it cannot be taken. */
    private synchronized String acceptDocument(boolean isOrder, String body)
            throws JSONException {
        JSONObject doc;
        try {
            doc = new JSONObject(body);
        } catch (JSONException e) {
            return "Документ не разобран: " + e.getMessage();
        }
        String[] required = isOrder
                ? new String[]{"doc_number", "doc_date", "doc_delivery", "client_id"}
                : new String[]{"doc_number", "doc_date", "client_id"};
        for (String key : required) {
            if (doc.optString(key, "").isEmpty()) {
                return "Не заполнено поле " + key;
            }
        }
        long clientId = doc.optLong("client_id", -1);
        if (!isLiveRow("client", clientId)) {
            return "Неизвестный клиент: " + doc.opt("client_id");
        }
        (isOrder ? orders : visits).put(doc.getString("doc_number"), doc);
        if (printDocuments) {
            System.out.println((isOrder ? "Order " : "Visit ") + doc.getString("doc_number") + ": " + doc);
        }
        return null;
    }

    private boolean isLiveRow(String table, long id) throws JSONException {
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optLong("_id", -2) == id) {
                return !row.optBoolean("deleted", false);
            }
        }
        return false;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: --port N (8080), --login L, --password P, --data FILE (stubs/data.json). */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        opts.put("--port", "8080");
        opts.put("--login", "agent");
        opts.put("--password", "secret");
        opts.put("--data", System.getProperty("stub.data", "stubs/data.json"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!opts.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
            opts.put(args[i], args[i + 1]);
        }
        SyncStubServer stub = new SyncStubServer(opts.get("--login"), opts.get("--password"),
                Paths.get(opts.get("--data")));
        stub.printDocuments = true;
        stub.start(Integer.parseInt(opts.get("--port")));
        System.out.println("Sync stand-in listening on " + stub.getUrl()
                + " (login " + opts.get("--login") + ", data " + opts.get("--data") + ")");
    }
}
