/*
 * Robolectric tests for the two report screens, the orders summary and the payments register, run
 * through their real activities, view models and a test database filled by TestSupport. Each test
 * seeds rows with ordersData or paymentsData and builds an activity. It then waits for the
 * background report run to end through awaitDone, awaitText or awaitRows before reading summary
 * views or recycler rows. Report runs are counted from the log lines the two view models write,
 * which is how the tests show that one change of filter or sort starts exactly one run. Filter
 * pickers are answered with pick, and shares are read back from the chooser intent.
 */
package com.landator.orderum.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.repository.ReportRepository;
import com.landator.orderum.ui.clients.list.ClientCategoryListActivity;
import com.landator.orderum.ui.clients.list.ClientListActivity;
import com.landator.orderum.ui.products.ProdCategoryListActivity;
import com.landator.orderum.ui.products.ProductListActivity;
import com.landator.orderum.ui.reports.orders.ReportOrdersActivity;
import com.landator.orderum.ui.reports.orders.ReportOrdersViewModel;
import com.landator.orderum.ui.reports.payments.ReportPaymentsActivity;
import com.landator.orderum.ui.reports.payments.ReportPaymentsViewModel;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentDetailRow;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private Context context;

    @Before
    public void setUp() {
        // Both clients are seeded for every test. Client 1 has the address that share texts show
        // after the pin sign and client category 7, which the category filter uses. Client 2 has
        // no address, so its shared line has no address part.
        context = TestSupport.setUp();
        TestSupport.insert(context, "client", "_id", 1, "name", "Альфа", "address", "ул. Ленина, 1", "category_id", 7);
        TestSupport.insert(context, "client", "_id", 2, "name", "Бета", "category_id", 8);
    }

    @Test
    public void menuOpensBothReports() {
        // Menu position 0 must start the orders report and position 1 the payments report; each
        // click is checked through the next started activity recorded by the shadow.
        ReportListActivity activity = Robolectric.buildActivity(ReportListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvReportsList);
        // Without a measure and layout pass the recycler creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layout(rv);
        assertEquals("Сводка заказов", text(rv, 0, R.id.text1));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ReportOrdersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(ReportPaymentsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ordersReportGroupsByClientWithTotalsAndShares() {
        ordersData();
        // With the default one-day period only the two orders delivered tomorrow count: quantities
        // 12 + 5 + 6 = 23 and sums 600 + 250 + 300 = 1150, across 2 orders and 3 lines.
        ReportOrdersActivity activity = Robolectric.buildActivity(ReportOrdersActivity.class).setup().get();
        // По умолчанию — доставка завтра.
        awaitText(activity, R.id.tvSummaryCount, "Заказов: 2 (3 поз.)");
        assertEquals("23 шт", textOf(activity, R.id.tvSummaryQty));
        assertEquals("1150.00", textOf(activity, R.id.tvSummarySum));
        RecyclerView rv = activity.findViewById(R.id.rvReport);
        // Five rows: a header for client 1, its milk and bread lines, a header for client 2 and
        // its milk line. Client 1 totals 12 + 5 = 17 pieces and 600 + 250 = 850.
        awaitRows(rv, 5);
        assertEquals("Альфа (2 поз.)", text(rv, 0, R.id.tvClientName));
        assertEquals("17 шт    850.00", text(rv, 0, R.id.tvClientTotal));
        assertEquals("Молоко", text(rv, 1, R.id.tvProductName));
        assertEquals("12 шт", text(rv, 1, R.id.tvQty));
        assertEquals("600.00", text(rv, 1, R.id.tvSum));
        assertEquals("Бета (1 поз.)", text(rv, 3, R.id.tvClientName));
        assertEquals("6 шт    300.00", text(rv, 3, R.id.tvClientTotal));

        // Период из двух дней (завтра и послезавтра) берёт и третий заказ.
        ReportOrdersViewModel vm = new ViewModelProvider(activity).get(ReportOrdersViewModel.class);
        // The start-up run must be over before the end date changes, so the summary checked next
        // comes only from the run the button starts.
        awaitDone(vm.getIsLoading());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 2);
        vm.setDateEnd(end);
        activity.findViewById(R.id.ButtonGenerate).performClick();
        // Two days take in client 1's bread order delivered the day after tomorrow: 3 orders, 4
        // lines, 1150 + 50 = 1200. Client 1 becomes 18 pieces and 900, and its extra line adds a
        // sixth row.
        awaitText(activity, R.id.tvSummaryCount, "Заказов: 3 (4 поз.)");
        assertEquals("1200.00", textOf(activity, R.id.tvSummarySum));
        awaitRows(rv, 6);
        assertEquals("18 шт    900.00", text(rv, 0, R.id.tvClientTotal));

        // The share text has one line per client, holding the header with its line count, the
        // address if any, and the totals.
        activity.findViewById(R.id.btnShare).performClick();
        String shared = sharedText(activity);
        assertTrue(shared, shared.contains("Альфа (3 поз.) 📍 ул. Ленина, 1   18 шт    900.00"));
        assertTrue(shared, shared.contains("Бета (1 поз.)   6 шт    300.00"));
    }

    @Test
    public void ordersReportFiltersRunOnceEach() {
        ordersData();
        ReportOrdersActivity activity = Robolectric.buildActivity(ReportOrdersActivity.class).setup().get();
        ReportOrdersViewModel vm = new ViewModelProvider(activity).get(ReportOrdersViewModel.class);
        awaitDone(vm.getIsLoading());

        // A filter chip starts its picker for a result, which pick then answers with the chosen
        // value.
        activity.findViewById(R.id.chipClient).performClick();
        // The run count is read after the picker starts and before its result arrives, so only the
        // run started by the result is counted.
        int runs = runs();
        pick(activity, ClientListActivity.class, new Intent().putExtra("clientID", 2L).putExtra("clientName", "Бета"));
        awaitDone(vm.getIsLoading());
        // settle gives any extra run about half a second to start and log before the count is
        // compared.
        settle();
        // Одна смена фильтра — один прогон отчёта.
        assertEquals(runs + 1, runs());
        assertEquals("Заказов: 1 (1 поз.)", textOf(activity, R.id.tvSummaryCount));
        assertEquals("300.00", textOf(activity, R.id.tvSummarySum));
        // While a client is chosen, the client-category chip is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.chipClientCategory).getVisibility());
        ((Chip) activity.findViewById(R.id.chipClient)).performCloseIconClick();
        // Closing the chip's icon clears the client filter, and the rerun brings back both orders
        // delivered tomorrow.
        awaitDone(vm.getIsLoading());
        assertEquals("Заказов: 2 (3 поз.)", textOf(activity, R.id.tvSummaryCount));

        // Категория товара берёт и подкатегории: «Молоко» лежит в 21, а 21 — в 20.
        activity.findViewById(R.id.chipProductCategory).performClick();
        // Category 20 matches milk through its subcategory 21, so both milk lines count: 600 + 300
        // = 900 in two orders. Bread is in 22 and drops out.
        pick(activity, ProdCategoryListActivity.class, new Intent().putExtra("prodCategoryID", 20).putExtra("prodCategoryName", "Напитки"));
        awaitDone(vm.getIsLoading());
        assertEquals("Заказов: 2 (2 поз.)", textOf(activity, R.id.tvSummaryCount));
        assertEquals("900.00", textOf(activity, R.id.tvSummarySum));

        activity.findViewById(R.id.chipClientCategory).performClick();
        // Client category 7 is added on top of the product category, which leaves only client 1's
        // milk line, 600.
        pick(activity, ClientCategoryListActivity.class, new Intent().putExtra("clientCategoryID", 7L).putExtra("clientCategoryName", "Магазины"));
        awaitDone(vm.getIsLoading());
        assertEquals("Заказов: 1 (1 поз.)", textOf(activity, R.id.tvSummaryCount));
        assertEquals("600.00", textOf(activity, R.id.tvSummarySum));

        ((Chip) activity.findViewById(R.id.chipProductCategory)).performCloseIconClick();
        awaitDone(vm.getIsLoading());
        activity.findViewById(R.id.chipProduct).performClick();
        // With the product category cleared and client category 7 still set, product 11 leaves
        // client 1's bread line for tomorrow, 250.
        pick(activity, ProductListActivity.class, new Intent().putExtra("productID", 11L).putExtra("productName", "Хлеб"));
        awaitDone(vm.getIsLoading());
        assertEquals("Заказов: 1 (1 поз.)", textOf(activity, R.id.tvSummaryCount));
        assertEquals("250.00", textOf(activity, R.id.tvSummarySum));
    }

    @Test
    public void emptyRangeShowsZerosAndSharesNothing() {
        ordersData();
        ReportOrdersActivity activity = Robolectric.buildActivity(ReportOrdersActivity.class).setup().get();
        ReportOrdersViewModel vm = new ViewModelProvider(activity).get(ReportOrdersViewModel.class);
        awaitText(activity, R.id.tvSummaryCount, "Заказов: 2 (3 поз.)");
        awaitDone(vm.getIsLoading());
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DATE, 30);
        // Start and end are both thirty days ahead, a range with no deliveries or payments.
        vm.setDateStart(later);
        vm.setDateEnd(later);
        activity.findViewById(R.id.ButtonGenerate).performClick();
        awaitDone(vm.getIsLoading());
        // An empty report shows a bare 0 instead of the order-count wording.
        assertEquals("0", textOf(activity, R.id.tvSummaryCount));
        assertEquals("0.00", textOf(activity, R.id.tvSummarySum));
        RecyclerView rv = activity.findViewById(R.id.rvReport);
        awaitRows(rv, 0);
        activity.findViewById(R.id.btnShare).performClick();
        // Sharing an empty report starts no activity and shows a toast instead, which is only
        // readable after the main looper has run.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals("Нет данных для отправки", ShadowToast.getTextOfLatestToast());

        // Payments are added to the same database. All of them lie today or forty days back, so
        // the same future range must empty this report too.
        paymentsData();
        ReportPaymentsActivity payments = Robolectric.buildActivity(ReportPaymentsActivity.class).setup().get();
        ReportPaymentsViewModel pvm = new ViewModelProvider(payments).get(ReportPaymentsViewModel.class);
        awaitText(payments, R.id.tvSummaryTotal, "230.00");
        awaitDone(pvm.getIsLoading());
        pvm.setDateStart(later);
        pvm.setDateEnd(later);
        payments.findViewById(R.id.ButtonGenerate).performClick();
        awaitDone(pvm.getIsLoading());
        assertEquals("0.00", textOf(payments, R.id.tvSummaryTotal));
        assertEquals("0.00", textOf(payments, R.id.tvSummaryDebt));
        awaitRows(payments.findViewById(R.id.rvReport), 0);
    }

    @Test
    public void paymentsReportGroupsByClientSortsAndShares() {
        paymentsData();
        ReportPaymentsActivity activity = Robolectric.buildActivity(ReportPaymentsActivity.class).setup().get();
        // По умолчанию — с 1-го числа месяца по сегодня; оплата 40 дней назад не входит.
        awaitText(activity, R.id.tvSummaryTotal, "230.00");
        // Paid today: 100 + 50 + 10 + 70 = 230. Debts: 400 + 30 = 430.
        assertEquals("430.00", textOf(activity, R.id.tvSummaryDebt));
        RecyclerView rv = activity.findViewById(R.id.rvReport);
        // Six rows: a header for client 1, then D1 and D2 of visit V1 and D5 of visit V0, then a
        // header for client 2 and its D3. Client 1 paid 100 + 50 + 10 = 160 and owes 400. Client 2
        // paid 70 and owes 30.
        awaitRows(rv, 6);
        assertEquals("Альфа", text(rv, 0, R.id.tvClientName));
        assertEquals("400.00", text(rv, 0, R.id.tvClientDebt));
        assertEquals("160.00", text(rv, 0, R.id.tvClientPaid));
        assertTrue(text(rv, 1, R.id.tvVisitInfo).endsWith("№V1")); // сначала новые
        assertEquals("Накладная №D5", text(rv, 3, R.id.tvDocName));
        assertEquals("Бета", text(rv, 4, R.id.tvClientName));
        assertEquals("30.00", text(rv, 4, R.id.tvClientDebt));
        assertEquals("70.00", text(rv, 4, R.id.tvClientPaid));

        ReportPaymentsViewModel vm = new ViewModelProvider(activity).get(ReportPaymentsViewModel.class);
        awaitDone(vm.getIsLoading());
        // A sort button toggles its order and relabels itself at once, before the new run has
        // finished.
        activity.findViewById(R.id.btnSortDate).performClick();
        assertEquals("Сначала старые", textOf(activity, R.id.btnSortDate));
        // Список адаптера обновляется после расчёта разницы в фоне: ждём строки, а не их число.
        TestSupport.await(() -> layout(rv) && rowText(rv, 1, R.id.tvVisitInfo).endsWith("№V0"));
        awaitDone(vm.getIsLoading());
        activity.findViewById(R.id.btnSortClient).performClick();
        assertEquals("По убыванию", textOf(activity, R.id.btnSortClient));
        TestSupport.await(() -> layout(rv) && "Бета".equals(rowText(rv, 0, R.id.tvClientName)));
        awaitDone(vm.getIsLoading());

        // The payments share starts with the register title and puts address, debt and paid amount
        // on each client's line.
        activity.findViewById(R.id.btnShare).performClick();
        String shared = sharedText(activity);
        assertTrue(shared, shared.startsWith("🧾 Реестр оплат"));
        assertTrue(shared, shared.contains("🏪Альфа 📍 ул. Ленина, 1   🔻 Долг: 400.00   💰 Оплачено: 160.00"));
    }

    @Test
    public void pickedPeriodKeepsItsDaysWestOfUtc() {
        // The previous default zone is kept so the finally block can restore it even when an
        // assertion fails.
        TimeZone zone = TimeZone.getDefault();
        // Форматы DateUtils статические: пусть создаются в прежнем поясе, чтобы не задеть другие тесты.
        DateUtils.dateToStrSql(new Date());
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Periods are compared as year.month.day strings taken after the start-up run. Only a
            // shifted day fails the check, not a change of time within the day.
            ReportOrdersActivity orders = Robolectric.buildActivity(ReportOrdersActivity.class).setup().get();
            ReportOrdersViewModel ovm = new ViewModelProvider(orders).get(ReportOrdersViewModel.class);
            awaitDone(ovm.getIsLoading());
            String period = day(ovm.getDateStart()) + "-" + day(ovm.getDateEnd());
            // Confirming the picker without changes must give back the same days, even though the
            // zone is behind UTC.
            confirmPeriodPicker(orders, R.id.buttonDateRange);
            assertEquals(period, day(ovm.getDateStart()) + "-" + day(ovm.getDateEnd()));

            ReportPaymentsActivity payments = Robolectric.buildActivity(ReportPaymentsActivity.class).setup().get();
            ReportPaymentsViewModel pvm = new ViewModelProvider(payments).get(ReportPaymentsViewModel.class);
            awaitDone(pvm.getIsLoading());
            period = day(pvm.getDateStart()) + "-" + day(pvm.getDateEnd());
            confirmPeriodPicker(payments, R.id.buttonDateRange);
            assertEquals(period, day(pvm.getDateStart()) + "-" + day(pvm.getDateEnd()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void paymentsReportRunsOnceAndDropsAStoppedRun() throws Exception {
        paymentsData();
        ReportPaymentsActivity activity = Robolectric.buildActivity(ReportPaymentsActivity.class).setup().get();
        ReportPaymentsViewModel vm = new ViewModelProvider(activity).get(ReportPaymentsViewModel.class);
        awaitDone(vm.getIsLoading());

        // Сортировка и фильтр в одном кадре главного потока: второй вызов не запускает второй прогон.
        int runs = paymentRuns();
        // Both calls run with no main-looper idle between them, so they fall into one frame.
        vm.setSortOptions(false, true);
        vm.setFilterClient(0, null);
        awaitDone(vm.getIsLoading());
        settle();
        assertEquals(runs + 1, paymentRuns());

        // Запрос к базе не прерывается: остановленный прогон ждёт его, а тем временем идёт новый.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Reflection swaps the view model's repository for one whose first detail query blocks
        // until release counts down.
        Field repository = ReportPaymentsViewModel.class.getDeclaredField("reportRepository");
        repository.setAccessible(true);
        repository.set(vm, new ReportRepository(context) {
            @Override
            public List<ReportPaymentDetailRow> getPaymentsReportDetails(Date start, Date end, long clientId,
                                                                         boolean dateDesc, boolean clientAsc) {
                // Only the first call blocks; later calls go straight to the real query.
                // Interrupts are swallowed, so stopping the run cannot end the wait early; only
                // release ends it.
                if (entered.getCount() > 0) {
                    entered.countDown();
                    while (true) {
                        try {
                            release.await();
                            break;
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                return super.getPaymentsReportDetails(start, end, clientId, dateDesc, clientAsc);
            }
        });
        runs = paymentRuns();
        activity.findViewById(R.id.ButtonGenerate).performClick();
        // entered.await makes sure the first run is inside the query before the second click and
        // the client filter are issued.
        entered.await();
        activity.findViewById(R.id.ButtonGenerate).performClick();
        vm.setFilterClient(2, "Бета");
        release.countDown();
        awaitDone(vm.getIsLoading());
        settle();
        // Only one more finished run is logged: the stopped run's result is dropped, and the click
        // and the filter share one run. That run shows client 2 only, with 70 paid and two rows.
        assertEquals(runs + 1, paymentRuns());
        assertEquals("70.00", textOf(activity, R.id.tvSummaryTotal));
        awaitRows(activity.findViewById(R.id.rvReport), 2);
    }

    /** Завтра: заказ клиента 1 (две строки) и клиента 2; послезавтра — ещё заказ клиента 1. */
    private void ordersData() {
        TestSupport.insert(context, "product_category", "_id", 20, "name", "Напитки", "parent_id", 0);
        TestSupport.insert(context, "product_category", "_id", 21, "name", "Молочное", "parent_id", 20);
        TestSupport.insert(context, "product_category", "_id", 22, "name", "Выпечка", "parent_id", 0);
        TestSupport.insert(context, "product", "_id", 10, "name", "Молоко", "sku", "M-1", "category_id", 21);
        TestSupport.insert(context, "product", "_id", 11, "name", "Хлеб", "category_id", 22);
        // Order a: milk with qty 12, shown as 2 of кор at coefficient 6, for 600, and bread with
        // qty 5 for 250.
        long a = order(1, 1);
        item(a, 10, "12", "2", "кор", "6", "600");
        item(a, 11, "5", "5", "шт", "1", "250");
        item(order(2, 1), 10, "6", "1", "кор", "6", "300");
        item(order(1, 2), 11, "1", "1", "шт", "1", "50");
    }

    private long order(long client, int deliveryInDays) {
        // Every order is dated today at 9:00, with its delivery at 0:00 of today plus
        // deliveryInDays, and archive 2.
        return TestSupport.insert(context, "doc_order", "doc_date", day(0, 9), "doc_delivery", day(deliveryInDays, 0),
                "client_id", client, "archive", 2);
    }

    /**
     * Values go straight into doc_order_items as strings. qty is what the report shows in шт,
     * qtyDisplay is the amount in unit, coefficient relates the two, and sum is the row sum.
     */
    private void item(long order, long product, String qty, String qtyDisplay, String unit, String coefficient, String sum) {
        TestSupport.insert(context, "doc_order_items", "doc_id", order, "product_id", product, "qty", qty,
                "qty_display", qtyDisplay, "unit_name", unit, "base_unit_name", "шт", "coefficient", coefficient, "row_sum", sum);
    }

    /** Сегодня: у клиента 1 два визита (08:00 и 09:00), у клиента 2 один; 40 дней назад — ещё оплата. */
    private void paymentsData() {
        long v1 = visit(1, "V1", day(0, 9));
        payment(v1, "D1", "100");
        payment(v1, "D2", "50");
        payment(visit(1, "V0", day(0, 8)), "D5", "10");
        payment(visit(2, "V2", day(0, 10)), "D3", "70");
        payment(visit(1, "V9", day(-40, 9)), "D1", "999");
        TestSupport.insert(context, "debt", "client_id", 1, "doc_number", "D1", "doc_sum", "400");
        TestSupport.insert(context, "debt", "client_id", 2, "doc_number", "D3", "doc_sum", "30");
    }

    private long visit(long client, String number, String date) {
        return TestSupport.insert(context, "doc_visit", "doc_number", number, "doc_date", date, "client_id", client, "archive", 1);
    }

    private void payment(long visit, String doc, String sum) {
        TestSupport.insert(context, "doc_visit_payments", "doc_id", visit, "doc_number", doc,
                "doc_name", "Накладная №" + doc, "doc_sum", sum);
    }

    /**
     * Today plus offset days at the given hour with minutes zeroed; seconds and milliseconds keep
     * the current time. DateUtils formats it in the default zone.
     */
    private static String day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return DateUtils.dateToStrSql(c.getTime());
    }

    /** Выбор в экране-пикере: тот же Intent, что отправил отчёт, и ответ RESULT_OK. */
    private static void pick(Activity activity, Class<?> picker, Intent result) {
        // The recorded intent is sent back with the result, so the result arrives under the
        // request code the activity used.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), sent.getComponent().getClassName());
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, result);
    }

    /** Ждёт конца прогона отчёта: флаг загрузки, выставленный на главном потоке, снова false. */
    private static void awaitDone(LiveData<Boolean> loading) {
        // Idling first lets the main thread apply a loading value posted by a run that has just
        // started. A null value counts as done, like false.
        ShadowLooper.idleMainLooper();
        TestSupport.await(() -> !Boolean.TRUE.equals(loading.getValue()));
    }

    /**
     * Counts finished payments runs by the log line the view model writes under its tag; ShadowLog
     * keeps every line of the test.
     */
    private static int paymentRuns() {
        return (int) ShadowLog.getLogsForTag("ReportPaymentsViewModel").stream()
                .filter(l -> l.msg.startsWith("Payments report generated")).count();
    }

    /** Открывает выбор периода и подтверждает его, ничего не меняя. */
    private static void confirmPeriodPicker(AppCompatActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The picker fragment is added on the main looper, so it can only be found after idling.
        ShadowLooper.idleMainLooper();
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("MATERIAL_DATE_RANGE_PICKER");
        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String day(Calendar c) {
        // Calendar months are zero-based, hence the plus one.
        return c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Same count for the orders view model's log line.
     */
    private static int runs() {
        return (int) ShadowLog.getLogsForTag("ReportOrdersViewModel").stream()
                .filter(l -> l.msg.startsWith("Report generated")).count();
    }

    private static void settle() {
        // Ten rounds of a 50 ms sleep and a main-looper idle, about half a second, so background
        // work that would start an extra run has time to finish and log.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Expects a chooser wrapping an ACTION_SEND intent and returns its EXTRA_TEXT; with no started
     * activity the chooser is null and the call fails.
     */
    private static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitText(Activity activity, int id, String expected) {
        TestSupport.await(() -> expected.equals(textOf(activity, id)));
    }

    /**
     * Waits for the adapter count first and lays out afterwards, so the view holders that text
     * reads exist.
     */
    private static void awaitRows(RecyclerView rv, int rows) {
        TestSupport.await(() -> rv.getAdapter().getItemCount() == rows);
        layout(rv);
    }

    /**
     * Always returns true so it can be the first part of an await condition, forcing a fresh
     * layout on every poll.
     */
    private static boolean layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return true;
    }

    /**
     * Unlike text, returns an empty string when the row has no view holder yet, so an await
     * condition retries instead of throwing.
     */
    private static String rowText(RecyclerView rv, int position, int id) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
