/*
 * Robolectric tests of the sync screen against SyncStubServer, a local stub seeded from
 * stubs/data.json that also records the requests and documents it receives. startStub points the
 * app's preferences at the stub. makeVisitWithOrder and makeReadyVisitWithOrder create documents
 * through the real repositories, and the query helpers read the resulting database. Each test
 * opens SyncActivity and starts a run with the start button or a toolbar item. It waits in
 * awaitLog until the view model's loading flag is false, then checks the log text, the loaded
 * reference tables, document archive states and the stored revision.
 */
package com.landator.orderum.ui.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.data.repository.OrderRepository;
import com.landator.orderum.data.repository.PaymentRepository;
import com.landator.orderum.data.repository.VisitRepository;
import com.landator.orderum.data.syncdata.SyncCoordinator;
import com.landator.orderum.stub.SyncStubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    private Context context;
    /**
     * The stub for the current test. A test needing other credentials stops it and replaces it,
     * and tearDown stops whichever one is current.
     */
    private SyncStubServer stub;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.setUp();
        stub = startStub(context, "secret");
    }

    @After
    public void tearDown() {
        stub.stop();
    }


    /** Запускает заглушку сервера на свободном порту и направляет на неё настройки приложения. */
    public static SyncStubServer startStub(Context context, String password) throws Exception {
        // The stub always expects the same login and password; only the password written to the
        // preferences varies, so any other value makes the stub refuse the app.
        SyncStubServer stub = new SyncStubServer("agent", "secret", Paths.get("stubs/data.json"));
        // Port 0 binds a free port, and the preferences take the stub's address from getUrl.
        stub.start(0);
        // apply updates the in-memory preferences at once, so a sync started next reads the new
        // values before they reach disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_address", stub.getUrl())
                .putString("user_login", "agent")
                .putString("user_pass", password)
                .apply();
        return stub;
    }

    /** Визит с товаром и оплатой и заказ к нему, закрытые так, как их закрывает редактор визита. */
    public static long[] makeReadyVisitWithOrder(Context context, long clientId) {
        long[] docs = makeVisitWithOrder(context, clientId);
        // Finalizing turns the drafts into documents ready to send. The tests see them with
        // archive 2 until a run uploads them (1) or the server refuses them (3).
        new VisitRepository(context).finalizeVisitAggregate(docs[0]);
        return docs;
    }

    /** Визит с товаром и оплатой и заказ к нему, как их оставляют редакторы (черновики). */
    public static long[] makeVisitWithOrder(Context context, long clientId) {
        VisitRepository visits = new VisitRepository(context);
        long visitId = visits.getOrCreateVisitId(clientId);
        visits.updateVisitItemQty(visitId, new VisitItems.VisitProductItem.Builder(3, "Вода", "ВД-001")
                .setValues(new BigDecimal("24"), BigDecimal.ONE, new BigDecimal("39.90"))
                .setUnits(6, "уп", "шт", new BigDecimal("24")).build());
        new PaymentRepository(context).savePayment(visitId, "РН-000125", "2025-01-10", "Расходная накладная",
                new BigDecimal("150.50"));
        OrderRepository orders = new OrderRepository(context);
        // The order is tied to the visit, which is why the uploaded order names the visit's
        // number.
        long orderId = orders.getOrCreateOrderId(clientId, visitId, false);
        OrderItems.OrderProductItem item = new OrderItems.OrderProductItem.Builder(1, "Сок", "СК-001")
                .setValues(new BigDecimal("3"), new BigDecimal("3"), new BigDecimal("119.90"), null)
                .setUnits(1, "шт", "шт", BigDecimal.ONE).build();
        orders.updateOrderItem(orderId, item);
        // Index 0 is the visit id, index 1 the order id.
        return new long[]{visitId, orderId};
    }

    public static String docNumber(Context context, String table, long id) {
        return queryString(context, "SELECT doc_number FROM " + table + " WHERE _id=" + id);
    }

    public static int archive(Context context, String table, long id) {
        return Integer.parseInt(queryString(context, "SELECT archive FROM " + table + " WHERE _id=" + id));
    }

    /**
     * table is pasted into the SQL as is, so callers may pass a table with a WHERE clause, such as
     * client WHERE _id=99.
     */
    public static int count(Context context, String table) {
        return Integer.parseInt(queryString(context, "SELECT COUNT(*) FROM " + table));
    }

    /**
     * Returns the first column of the first row as a string; COUNT and group_concat queries always
     * give one row.
     */
    public static String queryString(Context context, String sql) {
        try (Cursor c = TestSupport.db(context).rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private SyncActivity openSyncScreen() {
        return Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    /** Пункт меню панели инструментов, как его нажимает пользователь. */
    private static void clickMenu(SyncActivity activity, int itemId) {
        // Idle first so the toolbar menu is in place. performIdentifierAction returns true only
        // when the item was found and handled.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.topAppBar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Ждёт конца запуска экрана синхронизации и возвращает текст журнала. */
    private static String awaitLog(SyncActivity activity) {
        SyncViewModel viewModel = new ViewModelProvider(activity).get(SyncViewModel.class);
        // Only an explicit false counts as finished; a null flag keeps the wait going.
        TestSupport.await(() -> Boolean.FALSE.equals(viewModel.getIsLoading().getValue()));
        RecyclerView log = activity.findViewById(R.id.rvSyncLogs);
        return ((SyncLogAdapter) log.getAdapter()).getAllLogsAsText().trim();
    }

    @Test
    public void startButtonUploadsReadyDocumentsAndLoadsReferences() throws Exception {
        long[] docs = makeReadyVisitWithOrder(context, 1);
        SyncActivity activity = openSyncScreen();

        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.endsWith(context.getString(R.string.sync_finished)));
        assertEquals(5, count(context, "client"));
        assertEquals(6, count(context, "product"));
        assertEquals(12, count(context, "product_price"));
        assertEquals(3, count(context, "debt"));
        // The stub keys received documents by number. The visit must arrive with its one product
        // and one payment, and the order must name the visit's number.
        String visitNumber = docNumber(context, "doc_visit", docs[0]);
        JSONObject visit = stub.getVisits().get(visitNumber);
        assertEquals(1, visit.optJSONArray("products").length());
        assertEquals(1, visit.optJSONArray("payments").length());
        JSONObject order = stub.getOrders().get(docNumber(context, "doc_order", docs[1]));
        assertEquals(visitNumber, order.optString("visit"));
        assertEquals(1, order.optJSONArray("items").length());
        // After upload both documents move from ready (2) to sent (1), and the stored revision
        // equals the stub's.
        assertEquals(1, archive(context, "doc_visit", docs[0]));
        assertEquals(1, archive(context, "doc_order", docs[1]));
        assertEquals(stub.getRevision(), PreferenceManager.getDefaultSharedPreferences(context).getInt("revision", 0));

        // The shared text must be the same log the adapter shows.
        activity.findViewById(R.id.btnShareLog).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(log, share.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void startButtonLoadsOnlyChangesAfterLocalRevision() {
        // With revision 1 stored, the run must ask only for changes after it.
        prefs().edit().putInt("revision", 1).apply();
        TestSupport.insert(context, "client", "_id", 6, "name", "Удалён на сервере");
        // The local price holds 100, and the incremental run must replace it with the server's
        // 119.90.
        TestSupport.insert(context, "product_price", "_id", 1, "product_id", 1, "price_id", 1, "price", "100");
        SyncActivity activity = openSyncScreen();

        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.endsWith(context.getString(R.string.sync_finished)));
        assertTrue(stub.getRequests().contains("GET /api/clients?revision=1"));
        // Клиент 6 удалён после ревизии 1, клиент 4 изменён, товары не менялись.
        assertEquals("4", queryString(context, "SELECT group_concat(_id) FROM client"));
        assertEquals("119.90", queryString(context, "SELECT price FROM product_price WHERE _id=1"));
        // No products arrive because none changed after revision 1, and the stored revision moves
        // on to 3.
        assertEquals(0, count(context, "product"));
        assertEquals(3, prefs().getInt("revision", 0));
    }

    @Test
    public void fullSyncMenuReloadsEverything() {
        // Revision 3 is stored, yet the full sync menu must request clients without a revision and
        // replace the table, so local client 99 is gone.
        prefs().edit().putInt("revision", 3).apply();
        TestSupport.insert(context, "client", "_id", 99, "name", "Устаревший");
        SyncActivity activity = openSyncScreen();

        clickMenu(activity, R.id.action_full_sync);
        String log = awaitLog(activity);

        assertTrue(log, log.endsWith(context.getString(R.string.sync_finished)));
        assertTrue(stub.getRequests().contains("GET /api/clients"));
        assertEquals(5, count(context, "client"));
        assertEquals(0, count(context, "client WHERE _id=99"));
        assertEquals(6, count(context, "product"));
        // A full load leaves the stored revision at the stub's 3.
        assertEquals(3, prefs().getInt("revision", 0));
    }

    @Test
    public void changeMadeDuringFullLoadIsFetchedByNextSync() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")),
                StandardCharsets.UTF_8));
        // Пока отдаются долги (последняя таблица), на сервере появляется клиент 50 с ревизией 10.
        JSONArray debts = data.getJSONArray("debt");
        // The first debt row is swapped for an object whose first keys call, made when the stub
        // serialises it, adds client 50 with revision 10 to the data once.
        debts.put(0, new JSONObject(debts.getJSONObject(0).toString()) {
            private boolean changed;

            @Override
            public Iterator<String> keys() {
                if (!changed) {
                    changed = true;
                    try {
                        data.getJSONArray("client").put(new JSONObject()
                                .put("_id", 50).put("name", "Новый").put("_rev", 10));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.keys();
            }
        });
        stub.setData(data);
        SyncActivity activity = openSyncScreen();

        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        awaitLog(activity);
        // Clients were served before the change, so the first run misses client 50. The second run
        // can fetch it only if the revision the first run stored is below 10; afterwards 10 is
        // stored.
        assertEquals(0, count(context, "client WHERE _id=50"));
        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.endsWith(context.getString(R.string.sync_finished)));
        assertEquals(1, count(context, "client WHERE _id=50"));
        assertEquals(10, prefs().getInt("revision", 0));
    }

    @Test
    public void reUploadMenuSendsDocumentsOfChosenDate() {
        long[] chosen = makeReadyVisitWithOrder(context, 1);
        long[] other = makeReadyVisitWithOrder(context, 2);
        // Обе пары уже отправлены: одна 14.01.2025, другая днём позже.
        String sent = "SET archive=1, doc_date=CASE _id WHEN ? THEN '2025-01-14T10:00:00.000'"
                + " ELSE '2025-01-15T10:00:00.000' END";
        // The chosen visit and order get the first day and the other pair the following day; both
        // pairs are marked sent.
        TestSupport.db(context).execSQL("UPDATE doc_visit " + sent, new Object[]{chosen[0]});
        TestSupport.db(context).execSQL("UPDATE doc_order " + sent, new Object[]{chosen[1]});
        SyncActivity activity = openSyncScreen();

        // The menu item opens a date picker, and the day confirmed in it selects which sent
        // documents are uploaded again.
        clickMenu(activity, R.id.action_sync_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, Calendar.JANUARY, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.endsWith(context.getString(R.string.sync_finished)));
        // Only the chosen pair reaches the stub. The chosen order stays sent, the other visit
        // keeps its state, and no reference tables are loaded.
        assertEquals(Collections.singleton(docNumber(context, "doc_visit", chosen[0])), stub.getVisits().keySet());
        assertEquals(Collections.singleton(docNumber(context, "doc_order", chosen[1])), stub.getOrders().keySet());
        assertEquals(1, archive(context, "doc_order", chosen[1]));
        assertEquals(1, archive(context, "doc_visit", other[0]));
        assertEquals(0, count(context, "client"));
    }

    @Test
    public void wrongPasswordStopsRunAndLogSaysSo() throws Exception {
        // The stub is restarted while the app holds a different password; tearDown then stops the
        // new stub.
        stub.stop();
        stub = startStub(context, "wrong");
        long[] docs = makeReadyVisitWithOrder(context, 1);
        SyncActivity activity = openSyncScreen();

        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.contains("status=401") && log.contains("Неверный логин или пароль"));
        assertFalse(log, log.contains(context.getString(R.string.sync_finished)));
        // The run stops after its one request is answered 401: documents stay ready (2) and
        // nothing is loaded.
        assertEquals(1, stub.getRequests().size());
        assertEquals(2, archive(context, "doc_visit", docs[0]));
        assertEquals(2, archive(context, "doc_order", docs[1]));
        assertEquals(0, count(context, "client"));
    }

    @Test
    public void rejectedDocumentGetsErrorStateAndRunGoesOn() {
        // Client 77 is not in the stub data, so its documents are refused while client 1's go
        // through.
        long[] rejected = makeReadyVisitWithOrder(context, 77);
        long[] accepted = makeReadyVisitWithOrder(context, 1);
        SyncActivity activity = openSyncScreen();

        ((Button) activity.findViewById(R.id.ButtonStart)).performClick();
        String log = awaitLog(activity);

        assertTrue(log, log.contains("Неизвестный клиент: 77"));
        assertFalse(log, log.contains(context.getString(R.string.sync_finished)));
        // Refused documents get state 3 and the run goes on to load references, yet the log lacks
        // the finished line.
        assertEquals(3, archive(context, "doc_visit", rejected[0]));
        assertEquals(3, archive(context, "doc_order", rejected[1]));
        assertEquals(1, archive(context, "doc_visit", accepted[0]));
        assertEquals(1, archive(context, "doc_order", accepted[1]));
        assertEquals(5, count(context, "client"));
    }

    @Test
    public void stopButtonCancelsRunningSync() throws Exception {
        // Сервер, который принимает соединение и не отвечает.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket has a backlog of 1 on loopback and never accepts, so a connection is
            // queued but never answered, and the run hangs until it is stopped.
            prefs().edit().putString("server_address", "http://127.0.0.1:" + silent.getLocalPort()).apply();
            SyncActivity activity = openSyncScreen();
            Button button = activity.findViewById(R.id.ButtonStart);

            button.performClick();
            // Waits until the coordinator reports a running sync before checking the button's stop
            // label and pressing it again.
            TestSupport.await(SyncCoordinator::isSyncing);
            assertEquals(context.getString(R.string.sync_action_stop), button.getText().toString());
            button.performClick();
            String log = awaitLog(activity);

            // A stopped run ends its log with the stopped-by-user line, and afterwards the
            // coordinator must report no sync.
            assertTrue(log, log.endsWith(context.getString(R.string.sync_stopped_by_user)));
            TestSupport.await(() -> !SyncCoordinator.isSyncing());
        }
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
