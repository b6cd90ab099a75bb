/*
 * Tests the client list screen over one shared fixture: three clients in two categories, a route
 * for today and tomorrow, and today's visits, orders and a payment. Screens are opened with the
 * extras their callers use. Results from the category picker and from speech are delivered back
 * through the shadow activity. Rows are read by binding each adapter position into a fresh holder
 * rather than from laid-out children. assertRows polls through TestSupport.await because the list
 * updates asynchronously after each action.
 */
package com.landator.orderum.ui.clients.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.ui.clients.info.ClientInfoActivity;
import com.landator.orderum.ui.visits.list.VisitListActivity;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientListActivityTest {

    private Context context;
    /**
     * Route rows use this short date form, while documents are dated with the full dateToStrSql
     * form.
     */
    private final String today = DateUtils.dateToStrSqlShort(new Date());

    /** Три клиента в двух категориях; сегодня в маршруте Берёзка (1) и Аптека (2), Иванов — завтра. */
    @Before
    public void setUp() {
        context = TestSupport.setUp();
        // Every document is dated now, so all of them count toward today's figures.
        String now = DateUtils.dateToStrSql(new Date());
        TestSupport.insert(context, "client_category", "_id", 1, "name", "Магазины");
        TestSupport.insert(context, "client_category", "_id", 2, "name", "Аптеки");
        TestSupport.insert(context, "client", "_id", 1, "name", "Иванов ИП", "address", "ул. Ленина, 1",
                "category_id", 1, "phone", "+70001", "contact", "Иван Петрович");
        TestSupport.insert(context, "client", "_id", 2, "name", "Аптека Здоровье", "address", "пр. Мира, 5", "category_id", 2);
        TestSupport.insert(context, "client", "_id", 3, "name", "Берёзка", "address", "ул. Садовая, 3", "category_id", 1);
        // The sort values order today's stops as client 3 then client 2, which differs from name
        // order, so route order can be told apart.
        TestSupport.insert(context, "route", "_id", 1, "client_id", 3, "visit_date", today, "sort", 1);
        TestSupport.insert(context, "route", "_id", 2, "client_id", 2, "visit_date", today, "sort", 2);
        TestSupport.insert(context, "route", "_id", 3, "client_id", 1, "visit_date", day(1), "sort", 1);
        // Client 1 gets a visit, a 1200.50 order and a 300.10 payment; client 2 gets a visit and a
        // 500 order; client 3 gets nothing, which the visit and payment filters rely on.
        long visit = TestSupport.insert(context, "doc_visit", "doc_number", "V1", "doc_date", now, "client_id", 1);
        TestSupport.insert(context, "doc_visit", "doc_number", "V2", "doc_date", now, "client_id", 2);
        TestSupport.insert(context, "doc_order", "doc_number", "O1", "doc_date", now, "client_id", 1, "doc_sum", "1200.50");
        TestSupport.insert(context, "doc_order", "doc_number", "O2", "doc_date", now, "client_id", 2, "doc_sum", "500");
        TestSupport.insert(context, "doc_visit_payments", "doc_id", visit, "doc_number", "D1", "doc_sum", "300.10");
    }

    @Test
    public void browseShowsClientsWithTodaysFiguresAndOpensCardAndVisits() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        // The default order is by name, ascending.
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");
        assertEquals("Все клиенты", activity.getSupportActionBar().getTitle().toString());

        // Position 2 in name order is client 1, the one with an order and a payment today.
        View ivanov = row(list, 2);
        assertEquals("1200.50", text(ivanov, R.id.tvTodayOrdersSum));
        assertEquals("300.10", text(ivanov, R.id.tvTodayPayments));
        // The row for client 1, who has a visit, an order and a payment today, must be in the
        // activated state.
        assertTrue(ivanov.isActivated());
        // Итоги дня: два посещённых клиента, заказы и оплаты за сегодня.
        TestSupport.await(() -> "1,700.50".equals(text(activity.getWindow().getDecorView(), R.id.tvExpandedOrders)));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.tvExpandedVisits));
        assertEquals("300.10", text(activity.getWindow().getDecorView(), R.id.tvExpandedPayments));

        // Tapping the row opens the card, while the button inside the row opens the visit list for
        // that client.
        ivanov.performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1L, card.getLongExtra("clientID", 0));
        ivanov.findViewById(R.id.btnCreateVisit).performClick();
        Intent visits = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisitListActivity.class.getName(), visits.getComponent().getClassName());
        assertEquals("Иванов ИП", visits.getStringExtra("clientName"));
    }

    @Test
    public void searchFindsLowerCaseTypedAndSpokenNames() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        EditText field = activity.findViewById(R.id.txtSearch);
        field.setText("иван");
        // Search applies after a delay, so the looper is advanced by 500 ms of virtual time; the
        // lower-case input still matches the capitalised name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertRows(list, "Иванов ИП");

        field.setText("нет такого");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertRows(list);
        // No match shows the shared empty-state container with the generic title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals("Список пуст", text(activity.findViewById(R.id.emptyStateContainer), R.id.tvEmptyTitle));

        // Голос: крестик очищает поле, затем микрофон запускает распознавание.
        View endIcon = activity.findViewById(com.google.android.material.R.id.text_input_end_icon);
        endIcon.performClick();
        endIcon.performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("аптека")));
        // The spoken result arrives as RESULT_OK with one candidate; it must fill the search field
        // and filter exactly like typed text.
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, spoken);
        assertRows(list, "Аптека Здоровье");
        assertEquals("аптека", field.getText().toString());
    }

    @Test
    public void categoryPickerFiltersListAlsoOnRoute() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        // With all clients shown, category 1 keeps clients 1 and 3.
        pickCategory(activity, "Магазины");
        assertRows(list, "Берёзка", "Иванов ИП");
        assertEquals("Магазины", ((TextView) activity.findViewById(R.id.chipCategory)).getText().toString());

        // На маршруте сегодня Берёзка и Аптека: категория оставляет только Берёзку.
        pickRouteDate(activity, 0);
        assertRows(list, "Берёзка");

        // Choosing all categories clears only the category filter; route mode stays on, so both of
        // today's stops return in route order.
        pickCategory(activity, "Все");
        assertRows(list, "Берёзка", "Аптека Здоровье");
        // The chip returns to its default label when no category is selected.
        assertEquals("Категория", ((TextView) activity.findViewById(R.id.chipCategory)).getText().toString());
    }

    @Test
    public void routeModeShowsChosenDateInRouteOrder() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        pickRouteDate(activity, 0);
        // Route mode lists today's stops in sort order, client 3 first and then client 2, and the
        // title carries the chosen date.
        assertRows(list, "Берёзка", "Аптека Здоровье");
        String date = DateUtils.dateToStrShort(new Date());
        assertEquals("Маршрут на " + date, activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chipSortRoute).getVisibility());

        // Clicking the route-sort chip leaves route order, and the two stops come back in name
        // order.
        activity.findViewById(R.id.chipSortRoute).performClick();
        assertRows(list, "Аптека Здоровье", "Берёзка");

        // Tomorrow's route holds only client 1; two days ahead holds nobody, which shows a
        // route-specific empty title.
        pickRouteDate(activity, 1);
        assertRows(list, "Иванов ИП");

        pickRouteDate(activity, 2);
        assertRows(list);
        assertEquals("На эту дату в маршруте нет клиентов",
                text(activity.findViewById(R.id.emptyStateContainer), R.id.tvEmptyTitle));

        // Сброс в диалоге возвращает всех клиентов.
        activity.findViewById(R.id.chipRoute).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");
        assertEquals("Все клиенты", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void daySummaryFollowsRouteDateAndReturnsToToday() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // This order is dated tomorrow, so it counts only when the summary follows tomorrow's
        // route date.
        TestSupport.insert(context, "doc_order", "doc_number", "O3", "doc_date", DateUtils.dateToStrSql(tomorrow.getTime()),
                "client_id", 1, "doc_sum", "99");
        ClientListActivity activity = open(false);
        TextView title = activity.findViewById(R.id.tvDashboardDate);
        TextView orders = activity.findViewById(R.id.tvExpandedOrders);
        String todayTitle = "Итоги за " + DateUtils.dateToStrShort(new Date());
        String tomorrowTitle = "Итоги за " + DateUtils.dateToStrShort(tomorrow.getTime());
        // Today's orders are 1200.50 + 500 = 1,700.50. Tomorrow's single order of 99 is shown as
        // 99.00.
        TestSupport.await(() -> "1,700.50".equals(orders.getText().toString()));
        assertEquals(todayTitle, title.getText().toString());

        pickRouteDate(activity, 1);
        TestSupport.await(() -> "99.00".equals(orders.getText().toString()));
        assertEquals(tomorrowTitle, title.getText().toString());

        // Крестик маршрута и «Сбросить» в диалоге возвращают итоги за сегодня.
        ((Chip) activity.findViewById(R.id.chipRoute)).performCloseIconClick();
        TestSupport.await(() -> "1,700.50".equals(orders.getText().toString()));
        assertEquals(todayTitle, title.getText().toString());
        // The route is set to tomorrow again so that the dialog's neutral reset is also tested
        // from the same state.
        pickRouteDate(activity, 1);
        TestSupport.await(() -> "99.00".equals(orders.getText().toString()));
        activity.findViewById(R.id.chipRoute).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.await(() -> "1,700.50".equals(orders.getText().toString()));
        assertEquals(todayTitle, title.getText().toString());
    }

    @Test
    public void visitAndPaymentFiltersAndSortChips() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");
        // The filter panel must be expanded before its buttons are clicked.
        activity.findViewById(R.id.btnFilterSettings).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expandableFilterContainer).getVisibility());

        // Visited-yes keeps clients 1 and 2; adding payment-no then leaves client 2, who has a
        // visit but no payment.
        click(activity, R.id.btnVisitYes);
        assertRows(list, "Аптека Здоровье", "Иванов ИП");
        click(activity, R.id.btnPaymentNo);
        assertRows(list, "Аптека Здоровье");
        click(activity, R.id.btnPaymentAll);
        // Visit-no leaves only client 3, and the order-sum sort chip is hidden while this filter
        // is on.
        click(activity, R.id.btnVisitNo);
        assertRows(list, "Берёзка");
        assertEquals(View.GONE, activity.findViewById(R.id.chipSortOrders).getVisibility());
        click(activity, R.id.btnVisitAll);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        // Сумма заказов: сначала по убыванию, повторное нажатие — по возрастанию.
        click(activity, R.id.chipSortOrders);
        // Order sums of 1200.50, 500 and none give client 1, client 2, client 3 in descending
        // order; a second click reverses this to ascending.
        assertRows(list, "Иванов ИП", "Аптека Здоровье", "Берёзка");
        click(activity, R.id.chipSortOrders);
        assertRows(list, "Берёзка", "Аптека Здоровье", "Иванов ИП");
        // Payment sort puts client 1, the only payer, first; clients 2 and 3 both have zero and
        // appear in name order.
        click(activity, R.id.chipSortPayments);
        assertRows(list, "Иванов ИП", "Аптека Здоровье", "Берёзка");
        // Switching to name sort starts ascending; a repeated click flips it to descending and
        // changes the chip label.
        click(activity, R.id.chipSortName);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");
        click(activity, R.id.chipSortName);
        assertRows(list, "Иванов ИП", "Берёзка", "Аптека Здоровье");
        assertEquals("Имя Я–А", ((TextView) activity.findViewById(R.id.chipSortName)).getText().toString());
    }

    @Test
    public void choiceModeReturnsTappedClient() {
        // Как открывает редактор заказа.
        Intent intent = new Intent(context, ClientListActivity.class)
                .putExtra("toChoice", true).putExtra("showRoute", false);
        ClientListActivity activity = Robolectric.buildActivity(ClientListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        View berezka = row(list, 1);
        // In choice mode the create-visit button is hidden, and a tap returns the client instead
        // of opening the card.
        assertEquals(View.GONE, berezka.findViewById(R.id.btnCreateVisit).getVisibility());
        berezka.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Position 1 in name order is client 3, so id 3 and its name come back in the result
        // intent.
        assertEquals(3L, shadowOf(activity).getResultIntent().getLongExtra("clientID", 0));
        assertEquals("Берёзка", shadowOf(activity).getResultIntent().getStringExtra("clientName"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOffersCallAndMap() {
        ClientListActivity activity = open(false);
        RecyclerView list = activity.findViewById(R.id.listClients);
        assertRows(list, "Аптека Здоровье", "Берёзка", "Иванов ИП");

        // A long press on client 1, the only client with a phone and contact, opens a popup list;
        // its first item includes the contact name.
        row(list, 2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content view is searched recursively, because the ListView sits inside other
        // views.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        assertEquals("Позвонить Иван Петрович", items.getAdapter().getItem(0).toString());
        assertEquals("На карте", items.getAdapter().getItem(1).toString());

        // Clicking position 0 picks the call entry, which dials the stored phone number.
        items.performItemClick(null, 0, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70001", dial.getDataString());
    }

    // --- helpers ---

    private ClientListActivity open(boolean route) {
        // Как открывает главный экран.
        Intent intent = new Intent(context, ClientListActivity.class).putExtra("showRoute", route);
        // The route flag becomes the showRoute extra; every test here passes false and switches to
        // route mode through the date dialog.
        return Robolectric.buildActivity(ClientListActivity.class, intent).setup().get();
    }

    private void pickCategory(ClientListActivity activity, String name) {
        // The chip starts the picker for a result. The picker is built from that captured intent,
        // and its result is delivered back by hand.
        activity.findViewById(R.id.chipCategory).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ClientCategoryListActivity picker = Robolectric.buildActivity(ClientCategoryListActivity.class, started.intent)
                .setup().get();
        RecyclerView categories = picker.findViewById(R.id.listCategories);
        // Three rows means the all-categories entry plus the two fixture categories, the same
        // names the tests pick from.
        TestSupport.await(() -> categories.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            View item = row(categories, i);
            // Clicks only the row whose label matches; the picker then sets its result and
            // finishes itself.
            if (name.equals(text(item, R.id.text1))) item.performClick();
        }
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the list screen as if the system had
        // returned them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Маршрут на сегодня + offset дней через диалог выбора даты. */
    private static void pickRouteDate(ClientListActivity activity, int offset) {
        activity.findViewById(R.id.chipRoute).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, offset);
        // Calendar months are zero-based, which matches what DatePickerDialog.updateDate expects.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date. The list is not awaited here, because assertRows
        // does that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String day(int offset) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, offset);
        // Uses the same short date form as the route rows in the fixture.
        return DateUtils.dateToStrSqlShort(date.getTime());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Строка списка, привязанная адаптером экрана. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A new holder is created and bound on every call, without layout, so positions outside
        // the visible area can be read too; the holder is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the name text at every adapter position, in order.
            names.add(text(row(list, i), R.id.name));
        }
        return names;
    }

    private static void assertRows(RecyclerView list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // Polls until the names match. On timeout, assertEquals runs the comparison once more
            // so the failure shows both expected and actual lists instead of a bare timeout.
            TestSupport.await(() -> names(list).equals(want));
        } catch (AssertionError e) {
            assertEquals(want, names(list));
        }
    }
}
