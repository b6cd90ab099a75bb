/*
 * Robolectric tests that drive the visit screens end to end against the database that TestSupport
 * prepares. Rows are inserted directly, activities are built from the same intents the app uses,
 * and results are read back both from views and with raw SQL. GPS is simulated through the shadow
 * LocationManager and the main looper. Background work is observed through WorkManager unique-work
 * names such as finalize_visit_<id>. Helpers at the bottom find views inside the fragment tagged
 * f0 and read single values from the database.
 */
package com.landator.orderum.ui.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.location.VisitGpsCoordinator;
import com.landator.orderum.data.location.VisitGpsStatus;
import com.landator.orderum.ui.visits.list.VisitListActivity;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisitEditActivityTest {

    private Context context;

    @Before
    public void setUp() {
        // The insert, query, preference and WorkManager helpers all go through this context, so it
        // must be set before any of them run.
        context = TestSupport.setUp();
    }

    /** Как ClientListActivity открывает визиты из строки клиента. */
    private Intent clientRowIntent(long clientId, String name) {
        return new Intent(context, VisitListActivity.class)
                .putExtra("clientID", clientId)
                .putExtra("clientName", name);
    }

    /**
     * Walks the normal path: the list opens the editor on its own, the editor inserts the visit
     * row, and the list's create button adds a second visit.
     */
    @Test
    public void visitListOpensEditorThatCreatesVisits() {
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка", "address", "ул. Ленина, 1");

        // Визитов сегодня нет: список сразу открывает редактор нового визита и закрывается.
        VisitListActivity empty = Robolectric.buildActivity(VisitListActivity.class,
                clientRowIntent(7, "ООО Ромашка")).setup().get();
        // The list finishes itself when there are no visits today, so the editor intent is read
        // only once it is finishing.
        TestSupport.await(empty::isFinishing);
        Intent first = shadowOf(empty).getNextStartedActivity();
        assertEquals(VisitEditActivity.class.getName(), first.getComponent().getClassName());
        VisitEditActivity editor = Robolectric.buildActivity(VisitEditActivity.class, first).setup().get();
        TestSupport.await(() -> text(editor, R.id.tvDocNumber).length() > 0);
        // Exactly one row for client 7 shows that the editor inserted the visit from the list's
        // intent.
        assertEquals(1, count("SELECT COUNT(*) FROM doc_visit WHERE client_id = 7"));
        assertEquals("ООО Ромашка", editor.getSupportActionBar().getTitle().toString());
        // The expected name is built from the stored number plus today's short date, so it matches
        // whatever number the editor assigned.
        String name = "Визит №" + value("SELECT doc_number FROM doc_visit") + " от "
                + DateUtils.dateToStrShort(new Date());
        assertEquals(name, value("SELECT doc_name FROM doc_visit"));

        // Визит с оплатой виден в списке; «Создать» заводит следующий визит.
        TestSupport.insert(context, "doc_visit_payments", "doc_id", count("SELECT _id FROM doc_visit"), "doc_sum", "150.5");
        VisitListActivity list = Robolectric.buildActivity(VisitListActivity.class,
                clientRowIntent(7, "ООО Ромашка")).setup().get();
        RecyclerView rv = list.findViewById(R.id.listVisits);
        TestSupport.await(() -> rv.getAdapter().getItemCount() == 1);
        // Measuring and laying out the RecyclerView by hand gives it bound child rows, so
        // getChildAt(0) has a row to return.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        View row = rv.getChildAt(0);
        assertEquals(name, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // The stored sum 150.5 is shown with two decimals, as 150.50.
        assertEquals("150.50", ((TextView) row.findViewById(R.id.tvSum)).getText().toString());

        list.findViewById(R.id.btnCreateVisit).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        Robolectric.buildActivity(VisitEditActivity.class, next).setup();
        // The second editor creates its own row, which brings client 7 to two visits.
        TestSupport.await(() -> count("SELECT COUNT(*) FROM doc_visit WHERE client_id = 7") == 2);
    }

    /**
     * With toChoice set, an empty list must stay open on its empty state, start no editor and
     * insert no visit.
     */
    @Test
    public void visitListInSelectionModeWithoutVisitsCreatesNothing() {
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");
        VisitListActivity list = Robolectric.buildActivity(VisitListActivity.class,
                clientRowIntent(7, "ООО Ромашка").putExtra("toChoice", true)).setup().get();
        TestSupport.await(() -> list.findViewById(R.id.emptyStateContainer).getVisibility() == View.VISIBLE);
        assertFalse(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(0, count("SELECT COUNT(*) FROM doc_visit"));
    }

    /**
     * Client 7 has two debts, 1000 + 250.25 = 1250.25, and two orders: one from this visit and one
     * from another visit. The order of client 8 must be left out.
     */
    @Test
    public void infoTabShowsVisitHeaderDebtAndClientOrders() {
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка", "address", "ул. Ленина, 1");
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-1", "doc_sum", "1000");
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-2", "doc_sum", "250.25");
        long visit = TestSupport.insert(context, "doc_visit", "doc_number", "V77", "doc_date", "2024-03-05T10:15:00.000",
                "client_id", 7, "comment", "Перезвонить");
        TestSupport.insert(context, "doc_order", "doc_name", "Заказ №1", "client_id", 7, "visit", visit,
                "doc_date", "2024-03-05T10:20:00.000", "doc_delivery", "2024-03-06T00:00:00.000", "doc_sum", "500");
        TestSupport.insert(context, "doc_order", "doc_name", "Заказ другого визита", "client_id", 7, "visit", visit + 100,
                "doc_date", "2024-03-01T10:20:00.000", "doc_delivery", "2024-03-02T00:00:00.000", "doc_sum", "70");
        TestSupport.insert(context, "doc_order", "doc_name", "Заказ другого клиента", "client_id", 8, "visit", visit + 101,
                "doc_date", "2024-03-02T10:20:00.000", "doc_delivery", "2024-03-03T00:00:00.000", "doc_sum", "30");

        VisitEditActivity activity = Robolectric.buildActivity(VisitEditActivity.class,
                new Intent(context, VisitEditActivity.class).putExtra("docID", visit).putExtra("clientID", 7L))
                .setup().get();
        TestSupport.await(() -> text(activity, R.id.tvDocNumber).length() > 0);
        assertEquals("№ V77", text(activity, R.id.tvDocNumber));
        assertEquals("05.03.2024", text(activity, R.id.tvDocDate));
        assertEquals("ул. Ленина, 1", text(activity, R.id.tvAddress));
        assertEquals("1250.25", text(activity, R.id.tvDebt));
        assertEquals("Перезвонить", text(activity, R.id.etComment));
        // No coordinates were stored for this visit, so the GPS line shows the no-coordinates
        // text.
        assertEquals("Координаты отсутствуют", text(activity, R.id.tvGps));
        RecyclerView history = view(activity, R.id.rvHistory);
        TestSupport.await(() -> history.getAdapter().getItemCount() > 0);
        // Two rows: both orders of client 7, whichever visit they belong to, and none from client
        // 8.
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("ООО Ромашка", activity.getSupportActionBar().getTitle().toString());
        // The subtitle counts those two orders and sums them, 500 + 70 = 570.00.
        assertEquals("Визит · Заказов: 2 на 570.00", activity.getSupportActionBar().getSubtitle().toString());
    }

    /**
     * Auto GPS and coordinate checking are on and the client has stored coordinates, so each
     * location reading is compared with the client's position.
     */
    @Test
    public void autoGpsFixIsCheckedAgainstClientZone() {
        prefs().putBoolean("visit_auto_gps", true).putBoolean("check_coordinate", true).commit();
        grantGps();
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка", "gps_lat", 55.75, "gps_lon", 37.61);

        // Точка у клиента: внутри 400 м, заказ доступен.
        VisitEditActivity inside = openVisit(101, 7);
        // Waiting for the searching text makes sure the location request is active before a
        // location is fed.
        TestSupport.await(() -> "Поиск координат…".equals(text(inside, R.id.tvGps)));
        // This point is 0.0001 degrees from the client on both axes, about 13 metres away.
        feedFix(55.7501, 37.6101, 10f);
        TestSupport.await(() -> gpsSat(101) == VisitGpsStatus.VERIFIED_INSIDE);
        TestSupport.await(() -> "55.750100, 37.610100".equals(text(inside, R.id.tvGps)));
        // Full alpha marks the order button as enabled.
        assertEquals(1f, view(inside, R.id.btnNewOrder).getAlpha(), 0f);

        // Точка в ~1,1 км: вне зоны, кнопка заказа приглушена и не открывает заказ.
        VisitEditActivity outside = openVisit(102, 7);
        TestSupport.await(() -> VisitGpsCoordinator.isSearching(102));
        // This point is 0.01 degrees of latitude north of the client, about 1.1 km away, which is
        // outside the 400 m zone.
        feedFix(55.76, 37.61, 10f);
        TestSupport.await(() -> gpsSat(102) == VisitGpsStatus.VERIFIED_OUTSIDE);
        TestSupport.await(() -> view(outside, R.id.btnNewOrder).getAlpha() == 0.5f);
        // The dimmed button still takes clicks but only shows a toast; idling the looper lets that
        // toast be posted.
        view(outside, R.id.btnNewOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Заказ недоступен: нет координат визита или вы далеко от клиента", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(outside).getNextStartedActivity());
    }

    /**
     * The first click on the GPS button requests the location permission. The test answers that
     * request by hand, passing two granted results.
     */
    @Test
    public void getGpsButtonAsksPermissionThenSavesFix() {
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");
        VisitEditActivity activity = openVisit(106, 7);
        assertEquals("Координаты отсутствуют", text(activity, R.id.tvGps));

        view(activity, R.id.btnGetGps).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // grantGps runs before the result callback, so the permission is granted and the GPS
        // provider is enabled when the search starts.
        grantGps();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        TestSupport.await(() -> VisitGpsCoordinator.isSearching(106));
        feedFix(55.7, 37.5, 20f);
        TestSupport.await(() -> gpsSat(106) == VisitGpsStatus.CAPTURED);
        // The visit row stores the raw latitude, 55.7.
        assertEquals("55.7", value("SELECT gps_lat FROM doc_visit WHERE _id = 106"));
        // The screen shows the same location with six decimals.
        TestSupport.await(() -> "55.700000, 37.500000".equals(text(activity, R.id.tvGps)));
    }

    /**
     * With auto GPS and blocking without GPS both on, a search that times out leaves the status at
     * NO_FIX and keeps the order button dimmed.
     */
    @Test
    public void gpsTimeoutWithoutFixKeepsVisitBlocked() {
        prefs().putBoolean("visit_auto_gps", true).putBoolean("visit_bloc_wo_gps", true).commit();
        grantGps();
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");

        VisitEditActivity activity = openVisit(103, 7);
        TestSupport.await(() -> VisitGpsCoordinator.isSearching(103));
        // Advancing the main looper clock by exactly GPS_TIMEOUT_MS makes the timeout fire without
        // any location being fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VisitGpsCoordinator.GPS_TIMEOUT_MS));

        assertFalse(VisitGpsCoordinator.isSearching(103));
        assertEquals("Не удалось определить координаты за отведённое время", ShadowToast.getTextOfLatestToast());
        assertEquals("Координаты не определены", text(activity, R.id.tvGps));
        TestSupport.await(() -> gpsSat(103) == VisitGpsStatus.NO_FIX);
        assertEquals(0.5f, view(activity, R.id.btnNewOrder).getAlpha(), 0f);
    }

    /**
     * Leaving a visit that has no running search finalizes it at once. Archive becomes 2, an
     * upload is queued, and the delayed finalize_visit_104 work ends up cancelled.
     */
    @Test
    public void leavingVisitMakesItReadyAndQueuesUpload() {
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");
        VisitEditActivity activity = openVisit(104, 7);

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
        TestSupport.await(() -> archive(104) == 2);
        WorkManager wm = WorkManager.getInstance(context);
        TestSupport.await(() -> !works(wm, "sync_upload_documents").isEmpty());
        TestSupport.await(() -> works(wm, "finalize_visit_104").get(0).getState() == WorkInfo.State.CANCELLED);
    }

    /**
     * Leaving while a search is running must not finalize the visit until a location arrives.
     */
    @Test
    public void finalizationWaitsForRunningGpsSearch() {
        prefs().putBoolean("visit_auto_gps", true).commit();
        grantGps();
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");
        VisitEditActivity activity = openVisit(105, 7);
        TestSupport.await(() -> VisitGpsCoordinator.isSearching(105));

        activity.getOnBackPressedDispatcher().onBackPressed();
        WorkManager wm = WorkManager.getInstance(context);
        WorkInfo finalize = works(wm, "finalize_visit_105").get(0);
        // Отложенный FinalizeVisitWorker, пока идёт поиск, откладывает себя.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(finalize.getId());
        // The work is still ENQUEUED and archive is still 0, so the worker rescheduled itself
        // instead of finalizing.
        assertEquals(WorkInfo.State.ENQUEUED, works(wm, "finalize_visit_105").get(0).getState());
        assertEquals(0, archive(105));

        // Once a location arrives, finalization completes with CAPTURED status, the upload is
        // queued and the finalize work is cancelled.
        feedFix(55.75, 37.61, 10f);
        TestSupport.await(() -> archive(105) == 2);
        assertEquals(VisitGpsStatus.CAPTURED, gpsSat(105));
        TestSupport.await(() -> !works(wm, "sync_upload_documents").isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, works(wm, "finalize_visit_105").get(0).getState());
    }

    /**
     * Returns an editor; callers use commit() so the values are written before the activity is
     * built and reads them.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Grants both location permissions to the application and enables the GPS provider, which is
     * the setup every GPS test needs.
     */
    private void grantGps() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Stamps the current time on the location, delivers it to listeners through the shadow
     * LocationManager, and idles the main looper so the callbacks posted there run.
     */
    private void feedFix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Визит открывается, как из списка визитов: docID и clientID. */
    private VisitEditActivity openVisit(long visitId, long clientId) {
        // The row gets an explicit id and today's date. The same id is then the key for gpsSat,
        // archive and the finalize_visit_<id> work name.
        TestSupport.insert(context, "doc_visit", "_id", visitId, "doc_number", "V" + visitId,
                "doc_date", DateUtils.dateToStrSql(new Date()), "client_id", clientId);
        VisitEditActivity activity = Robolectric.buildActivity(VisitEditActivity.class,
                new Intent(context, VisitEditActivity.class).putExtra("docID", visitId).putExtra("clientID", clientId))
                .setup().get();
        TestSupport.await(() -> text(activity, R.id.tvDocNumber).length() > 0);
        return activity;
    }

    /**
     * Blocks on the future and turns any failure into an AssertionError, so the test fails with
     * the cause attached.
     */
    private static List<WorkInfo> works(WorkManager wm, String name) {
        try {
            return wm.getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads gps_sat through count() as a long, then narrows it to int for comparison with the
     * VisitGpsStatus constants.
     */
    private int gpsSat(long visitId) {
        return (int) count("SELECT gps_sat FROM doc_visit WHERE _id = " + visitId);
    }

    /**
     * The tests expect 0 here before finalization and 2 after it.
     */
    private int archive(long visitId) {
        return (int) count("SELECT archive FROM doc_visit WHERE _id = " + visitId);
    }

    /** Вид вкладки «Визит» (у вкладок есть одинаковые id). */
    private static <T extends View> T view(VisitEditActivity activity, int id) {
        // Returns null until the f0 fragment and its view exist, so callers that poll must allow
        // for null.
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("f0");
        return tab == null || tab.getView() == null ? null : tab.getView().findViewById(id);
    }

    private static String text(VisitEditActivity activity, int id) {
        TextView tv = view(activity, id);
        // A missing view reads as an empty string, so await conditions such as length() > 0 just
        // keep waiting instead of throwing.
        return tv == null ? "" : tv.getText().toString();
    }

    /**
     * Returns the first column of the first row as text; the query must return at least one row.
     */
    private String value(String sql) {
        try (Cursor c = TestSupport.db(context).rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Same as value() but returns a long; it is also used for columns that are not counts, such as
     * _id, gps_sat and archive.
     */
    private long count(String sql) {
        try (Cursor c = TestSupport.db(context).rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
