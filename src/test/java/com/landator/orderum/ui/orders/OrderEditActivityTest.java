/*
 * Drives the order editor end to end under Robolectric, against a test database that setUp seeds
 * with price and payment types, two clients, a small category tree, three products with units,
 * prices and stock, and today's visit of client 1. Each test opens the activity with the extras
 * that a visit or the document list would pass. It then acts on tab fragments found by their
 * "f"+position tags and answers the child screens (client picker, category tree, quantity input)
 * through Robolectric's started-activity and result shadows. Assertions read both views and
 * doc_order rows, mostly inside TestSupport.await, because loading happens asynchronously.
 */
package com.landator.orderum.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.ui.common.InputQtyActivity;
import com.landator.orderum.ui.products.ProdCategoryListActivity;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.ui.SearchInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Редактор заказа, открытый так же, как его открывают визит и список документов.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class OrderEditActivityTest {

    /**
     * Context returned by TestSupport.setUp; every database helper and intent in this class goes
     * through it.
     */
    private Context ctx;
    /**
     * Row id of the visit inserted in setUp; openFromVisit passes it as visitID, and several
     * expected rows embed it.
     */
    private long visitId;

    @Before
    public void setUp() {
        // Must run before any insert, because every insert needs the context it returns.
        ctx = TestSupport.setUp();
        insert("price_type", "_id", 1, "name", "Опт");
        insert("price_type", "_id", 2, "name", "Розница");
        insert("payment_type", "_id", 1, "name", "Наличные");
        insert("payment_type", "_id", 2, "name", "Безнал");
        // Client 1 defaults to price type 1 and payment type 2, and client 2 to the opposite pair;
        // the client-change tests check that these defaults follow the client.
        insert("client", "_id", 1, "name", "Ромашка", "address", "Лесная 1", "price_id", 1, "payment_id", 2);
        insert("client", "_id", 2, "name", "Василёк", "address", "Полевая 2", "price_id", 2, "payment_id", 1);
        insert("product_category", "_id", 10, "name", "Напитки", "parent_id", 0);
        insert("product_category", "_id", 11, "name", "Соки", "parent_id", 10);
        insert("product_category", "_id", 20, "name", "Бакалея", "parent_id", 0);
        insert("product", "_id", 100, "name", "Сок яблочный", "sku", "A-1", "category_id", 11);
        insert("product", "_id", 101, "name", "Вода", "sku", "W-1", "category_id", 10);
        insert("product", "_id", 102, "name", "Чай", "sku", "T-1", "category_id", 20);
        insert("product_unit", "_id", 1, "product_id", 100, "name", "шт", "coefficient", "1");
        insert("product_unit", "_id", 2, "product_id", 100, "name", "уп", "coefficient", "12");
        insert("product_unit", "_id", 3, "product_id", 101, "name", "шт", "coefficient", "1");
        insert("product_unit", "_id", 4, "product_id", 102, "name", "шт", "coefficient", "1");
        insert("product_unit", "_id", 5, "product_id", 102, "name", "кор", "coefficient", "20");
        // Price type 2 has a price only for product 100, so after switching to it the catalogue
        // shows 12.00 for the juice.
        insert("product_price", "product_id", 100, "price_id", 1, "price", "10.50");
        insert("product_price", "product_id", 101, "price_id", 1, "price", "3.20");
        insert("product_price", "product_id", 102, "price_id", 1, "price", "45.00");
        insert("product_price", "product_id", 100, "price_id", 2, "price", "12.00");
        // Product 101 has no stock row at all, which the only-available filter and the history
        // fill rely on to leave it out.
        insert("stock", "product_id", 100, "stock_qty", "48");
        insert("stock", "product_id", 102, "stock_qty", "7.5");
        // Visit of client 1 dated now, so openFromVisit has a visit for today to pass.
        visitId = insert("doc_visit", "doc_number", "V1", "doc_date", now(), "client_id", 1);
    }

    @Test
    public void visitOpensNewOrderWithClientDefaults() {
        // phone=true opens a call order, so tvIsCallOrder must be visible.
        OrderEditActivity a = openFromVisit(true);
        View info = tab(a, 0);
        // Waits until client 1's payment default (id 2) is shown before reading the other header
        // fields.
        TestSupport.await(() -> "Безнал".equals(text(info, R.id.actvPaymentType)));

        assertEquals("Ромашка", text(info, R.id.etClient));
        assertEquals("Опт", text(info, R.id.actvPriceType));
        assertEquals(View.VISIBLE, info.findViewById(R.id.tvIsCallOrder).getVisibility());
        assertEquals("Ромашка", a.getSupportActionBar().getTitle());
        // The new row must carry client 1, this visit, call_phone 1, the client's price 1 and
        // payment 2, and archive 0.
        assertEquals("1|" + visitId + "|1|1|2|0", row("SELECT client_id, visit, call_phone, price_id, payment_id, archive FROM doc_order"));
    }

    @Test
    public void headerEditsAreSaved() {
        OrderEditActivity a = openFromVisit(false);
        View info = tab(a, 0);
        TestSupport.await(() -> "Опт".equals(text(info, R.id.actvPriceType)));

        // Index 1 of the price list is price type id 2, as the expected row below confirms.
        pick(info.findViewById(R.id.actvPriceType), 1);      // Розница
        // Payment types are listed by name, so index 1 is payment type id 1, not id 2.
        pick(info.findViewById(R.id.actvPaymentType), 1);    // Наличные (список по имени)
        // Presses the switch before checking it, as a user touch would.
        info.findViewById(R.id.switchMainWarehouse).setPressed(true);
        ((MaterialSwitch) info.findViewById(R.id.switchMainWarehouse)).setChecked(true);
        TextView comment = info.findViewById(R.id.etComment);
        comment.requestFocus();
        comment.setText("После обеда");
        comment.clearFocus();
        // The delivery-date button opens a DatePickerDialog, which is taken as the latest dialog
        // ShadowDialog has seen.
        info.findViewById(R.id.btnDateDelivery).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January and the stored date becomes
        // 2030-01-15.
        date.updateDate(2030, 0, 15);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        // Only the first ten characters of doc_delivery are compared, so any time part stored with
        // the date does not affect the check.
        TestSupport.await(() -> "2|1|1|После обеда|2030-01-15".equals(
                row("SELECT price_id, payment_id, main_warehouse, comment, substr(doc_delivery, 1, 10) FROM doc_order")));
        // The button shows the same date as day.month.year.
        assertEquals("15.01.2030", text(info, R.id.btnDateDelivery));
        // Каталог берёт цены нового типа цены.
        TestSupport.await(() -> "12.00".equals(rowText(tab(a, 1), "Сок яблочный", R.id.tvPrice)));
    }

    @Test
    public void phoneOrderChangesClientToTodaysVisitOfNewClient() {
        // A second visit dated now, for client 2; the phone order must move to this visit when its
        // client changes.
        long otherVisit = insert("doc_visit", "doc_number", "V2", "doc_date", now(), "client_id", 2);
        OrderEditActivity a = openFromVisit(true);
        TestSupport.await(() -> "Ромашка".equals(text(tab(a, 0), R.id.etClient)));

        // chooseClient answers the client picker with client 2.
        chooseClient(a, 2);

        TestSupport.await(() -> "Василёк".equals(text(tab(a, 0), R.id.etClient)));
        // Client, visit and the client defaults (price 2, payment 1) are all replaced, while
        // call_phone stays 1.
        TestSupport.await(() -> ("2|" + otherVisit + "|1|2|1").equals(row("SELECT client_id, visit, call_phone, price_id, payment_id FROM doc_order")));
    }

    @Test
    public void fieldOrderChangesClientOnlyWithGpsOrAfterWarning() {
        // Визит нового клиента с принятой отметкой GPS: смена сразу.
        long fixed = insert("doc_visit", "doc_number", "V2", "doc_date", now(), "client_id", 2,
                "gps_lat", "55.1", "gps_lon", "37.2", "gps_sat", 2);
        // Field order, opened with call_phone false.
        OrderEditActivity a = openFromVisit(false);
        TestSupport.await(() -> "Ромашка".equals(text(tab(a, 0), R.id.etClient)));
        chooseClient(a, 2);
        // Client 2 already has a visit today with GPS fields filled, so the order moves at once to
        // client 2 and that visit.
        TestSupport.await(() -> ("2|" + fixed).equals(row("SELECT client_id, visit FROM doc_order")));

        // Без отметки нужен GPS: сначала запрос разрешения, клиент пока прежний.
        insert("client", "_id", 3, "name", "Лютик", "price_id", 1, "payment_id", 1);
        // Client 3 has no visit, so the activity asks for a permission instead of switching, and
        // the row keeps client 2.
        chooseClient(a, 3);
        TestSupport.await(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals("2", row("SELECT client_id FROM doc_order"));

        // Отказ в разрешении: GPS недоступен, смена проходит с предупреждением.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        // Replays the last permission request with every permission denied, reusing its own
        // request code so the activity treats it as the answer to that request.
        String[] perms = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[perms.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(code, perms, denied);
        // After the denial the switch goes through; only the client part is checked, because the
        // visit id is newly created.
        TestSupport.await(() -> row("SELECT client_id, visit FROM doc_order").startsWith("3|"));
        // Последним может оказаться и окно загрузки: ждём окно с предупреждением.
        String warning = ctx.getString(R.string.msg_order_client_gps_warning);
        // Scans every shown dialog rather than only the latest one, because a loading dialog may
        // have appeared after the warning.
        TestSupport.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.getWindow().getDecorView().findViewById(android.R.id.message) != null
                && warning.equals(text(d.getWindow().getDecorView(), android.R.id.message))));
        // The switch created exactly one visit for client 3.
        assertEquals("1", row("SELECT COUNT(*) FROM doc_visit WHERE client_id = 3"));
    }

    @Test
    public void documentListCloseMarksOrderReadyAndQueuesUpload() throws Exception {
        // Existing order without a visit, opened as the document list opens it: orderStandalone
        // true plus its docID.
        long doc = insert("doc_order", "doc_number", "1", "doc_date", now(), "client_id", 1, "price_id", 1, "payment_id", 1);
        Intent intent = new Intent(ctx, OrderEditActivity.class).putExtra("orderStandalone", true).putExtra("docID", doc);
        OrderEditActivity a = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        TestSupport.await(() -> "Ромашка".equals(text(tab(a, 0), R.id.etClient)));

        a.getOnBackPressedDispatcher().onBackPressed();

        TestSupport.await(a::isFinishing);
        // Closing from the document list sets archive to 2.
        assertEquals("2", row("SELECT archive FROM doc_order"));
        // Exactly one job exists under the unique name sync_upload_documents, so the upload was
        // queued once.
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sync_upload_documents").get();
        assertEquals(1, work.size());
    }

    @Test
    public void catalogueShowsPriceAndStockAndFilters() {
        OrderEditActivity a = openFromVisit(false);
        View cat = tab(a, 1);
        // All three products are listed while no filter is set.
        TestSupport.await(() -> names(cat).size() == 3);
        // Price type 1 gives the juice 10.50; the stock line shows the 48 from the stock table
        // with the base unit.
        assertEquals("10.50", rowText(cat, "Сок яблочный", R.id.tvPrice));
        assertEquals("Ост. 48 шт", rowText(cat, "Сок яблочный", R.id.tvStock));

        ((SearchInputView) cat.findViewById(R.id.searchInput)).setText("сок");
        // Advances the main looper clock by 600 ms so the delayed search runs before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The lower-case query still matches the capitalised product name, and only that product.
        TestSupport.await(() -> names(cat).equals(List.of("Сок яблочный")));
        ((SearchInputView) cat.findViewById(R.id.searchInput)).setText("");
        // Clears the search and lets the delayed work run, so the category filter starts from the
        // full list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // Категория «Напитки» вместе с подкатегорией «Соки».
        cat.findViewById(R.id.chipCategory).performClick();
        // The chip starts ProdCategoryListActivity for a result; its answer is fed back with
        // receiveResult.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ProdCategoryListActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("prodCategoryID", 10).putExtra("prodCategoryName", "Напитки"));
        // Category 10 includes its subcategory 11, so water (10) and juice (11) are listed, while
        // tea (20) is not.
        TestSupport.await(() -> names(cat).equals(List.of("Вода", "Сок яблочный")));
        assertEquals("Напитки", ((Chip) cat.findViewById(R.id.chipCategory)).getText().toString());

        ((Chip) cat.findViewById(R.id.chipOnlyAvailable)).setChecked(true);
        // Only-available drops water, which has no stock row.
        TestSupport.await(() -> names(cat).equals(List.of("Сок яблочный")));
    }

    @Test
    public void orderOfThreeProductsInTwoUnitsWithDiscountAndReturn() {
        OrderEditActivity a = openFromVisit(false);
        View cat = tab(a, 1);
        TestSupport.await(() -> names(cat).size() == 3);

        // Unit index 1 is the pack of 12, so 2 packs are 24 pieces; 10.50 less 10% is 9.45, and 24
        // × 9.45 = 226.80.
        addFromList(a, cat, R.id.rvProducts, "Сок яблочный", 1, "2", "10", false);  // 2 уп по 12 шт, скидка 10%
        // Unit -1 keeps the default unit: 5 × 3.20 = 16.00.
        addFromList(a, cat, R.id.rvProducts, "Вода", -1, "5", null, false);
        // 3 × 45.00 = 135.00.
        addFromList(a, cat, R.id.rvProducts, "Чай", -1, "3", null, false);

        View cart = tab(a, 2);
        TestSupport.await(() -> names(cart).size() == 3);
        // The quantity text shows the chosen unit, its coefficient and the quantity in base units.
        assertEquals("2 уп (12) (24 шт)", rowText(cart, "Сок яблочный", R.id.tvQty));
        assertEquals("9.45", rowText(cart, "Сок яблочный", R.id.tvPrice));
        assertEquals("226.80", rowText(cart, "Сок яблочный", R.id.tvRowSum));
        assertEquals("16.00", rowText(cart, "Вода", R.id.tvRowSum));
        assertEquals("135.00", rowText(cart, "Чай", R.id.tvRowSum));
        // Сумма заказа = сумма строк: 226.80 + 16.00 + 135.00.
        TestSupport.await(() -> "377.80".equals(text(tab(a, 0), R.id.tvDocSum)) && docSumIs("377.80"));

        // Возврат: флаг и одна строка.
        ((ViewPager2) a.findViewById(R.id.viewPager)).setCurrentItem(4, false);
        // The returns tab at position 4 exists only after the pager has moved to it, so this waits
        // for its fragment and its three-product list.
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("f4") != null && names(tab(a, 4)).size() == 3);
        View ret = tab(a, 4);
        ((MaterialSwitch) ret.findViewById(R.id.switchReturnStatus)).setChecked(true);
        // With the return flag on, water 2 × 3.20 = 6.40 goes into doc_order_return instead of the
        // order lines.
        addFromList(a, ret, R.id.rvReturns, "Вода", -1, "2", null, false);
        TestSupport.await(() -> "6.40".equals(text(ret, R.id.tvReturnSum)));
        // The order has return_status 1, and one return row is joined to it.
        TestSupport.await(() -> "1|101|2|6.40".equals(row("SELECT o.return_status, r.product_id, r.qty, r.row_sum FROM doc_order o JOIN doc_order_return r ON r.doc_id = o._id")));
        // The subtitle shows type, return mark, return line count and return sum.
        assertEquals("Заказ · Возврат · Позиций: 1 · 6.40", a.getSupportActionBar().getSubtitle().toString());
        // The return sum is not added, so doc_sum stays 377.80.
        assertTrue("возврат не входит в сумму заказа", docSumIs("377.80"));
    }

    @Test
    public void cartLineEditedAndSetToZeroLeavesCart() {
        // Existing order with water at 5 × 3.20 = 16.00 and tea at 32.20; doc_sum 48.20 is their
        // total.
        long doc = insert("doc_order", "doc_number", "1", "doc_date", now(), "client_id", 1, "visit", visitId, "price_id", 1, "payment_id", 1, "doc_sum", "48.20");
        line(doc, 101, "5", "3.20", "16.00");
        line(doc, 102, "1", "32.20", "32.20");
        // Opened by docID alone, with no client or visit extras.
        OrderEditActivity a = open(new Intent(ctx, OrderEditActivity.class).putExtra("docID", doc));
        View cart = tab(a, 2);
        TestSupport.await(() -> names(cart).size() == 2);

        // Tapping a cart row reopens quantity input; 10 × 3.20 = 32.00, and the document sum
        // becomes 32.00 + 32.20 = 64.20.
        addFromList(a, cart, R.id.rvCartItems, "Вода", -1, "10", null, false);
        TestSupport.await(() -> "32.00".equals(rowText(cart, "Вода", R.id.tvRowSum)));
        TestSupport.await(() -> docSumIs("64.20"));

        // An empty quantity removes the line: the row leaves both the cart and the table, and both
        // sums fall to tea's 32.20.
        addFromList(a, cart, R.id.rvCartItems, "Вода", -1, "", null, false);
        TestSupport.await(() -> names(cart).equals(List.of("Чай")));
        TestSupport.await(() -> "0".equals(row("SELECT COUNT(*) FROM doc_order_items WHERE product_id = 101"))
                && docSumIs("32.20") && "32.20".equals(text(tab(a, 0), R.id.tvDocSum)));
    }

    @Test
    public void historyShowsEarlierOrdersByDocumentAndByProductAndFills() {
        // Two archived earlier orders of client 1: juice at 24 × 10.50 = 252.00 and water at 6 ×
        // 3.20 = 19.20.
        long old1 = insert("doc_order", "doc_number", "7", "doc_date", "2024-01-10T10:00:00.000", "doc_name", "Заказ №7", "client_id", 1, "doc_sum", "252.00", "archive", 1);
        line(old1, 100, "24", "10.50", "252.00");
        long old2 = insert("doc_order", "doc_number", "8", "doc_date", "2024-02-10T10:00:00.000", "doc_name", "Заказ №8", "client_id", 1, "doc_sum", "19.20", "archive", 1);
        line(old2, 101, "6", "3.20", "19.20");
        OrderEditActivity a = openFromVisit(false);
        View hist = tab(a, 3);
        RecyclerView rv = hist.findViewById(R.id.rvHistory);
        TestSupport.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // Idles once more so the view holders are bound before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Newest document first, so the February order comes before the January one.
        assertEquals("Заказ №8", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvDocName));
        assertEquals("19.20", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvDocSum));

        // Документ: его товары и сумма.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Opening the older order shows its single line and its stored sum.
        TestSupport.await(() -> names(hist).equals(List.of("Сок яблочный")));
        assertEquals("252.00", text(hist, R.id.tvOldSum));
        hist.findViewById(R.id.btnBack).performClick();
        // Back returns to the document list, where layoutActions is hidden.
        TestSupport.await(() -> rv.getAdapter().getItemCount() == 2 && hist.findViewById(R.id.layoutActions).getVisibility() == View.GONE);

        // По товарам; «Заполнить» берёт только товары с остатком.
        hist.findViewById(R.id.btnViewProducts).performClick();
        // The products view lists items from both orders, sorted by name.
        TestSupport.await(() -> names(hist).equals(List.of("Вода", "Сок яблочный")));
        // Fill copies only products that have stock: the juice with its 24 and 252.00, while water
        // is skipped. The query excludes both old documents, so only the new order's line is read.
        hist.findViewById(R.id.btnFill).performClick();
        TestSupport.await(() -> "100|24|252.00".equals(row("SELECT product_id, qty, row_sum FROM doc_order_items WHERE doc_id NOT IN (" + old1 + "," + old2 + ")")));
    }

    // --- helpers ---

    private OrderEditActivity openFromVisit(boolean phone) {
        // Как VisitInfoFragment.startOrderActivity.
        return open(new Intent(ctx, OrderEditActivity.class)
                .putExtra("clientID", 1L).putExtra("visitID", visitId).putExtra("call_phone", phone));
    }

    /**
     * setup() runs the activity through create, start and resume; the wait for the f3 fragment's
     * view lets tab() reach positions up to 3, while position 4 needs the pager moved first.
     */
    private OrderEditActivity open(Intent intent) {
        ActivityController<OrderEditActivity> c = Robolectric.buildActivity(OrderEditActivity.class, intent).setup();
        OrderEditActivity a = c.get();
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag("f3") != null
                && a.getSupportFragmentManager().findFragmentByTag("f3").getView() != null);
        return a;
    }

    /**
     * Clicking the client field must start a picker with toChoice true; the answer carrying
     * clientId is all the activity receives back.
     */
    private void chooseClient(OrderEditActivity a, long clientId) {
        tab(a, 0).findViewById(R.id.etClient).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("toChoice", false));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("clientID", clientId));
    }

    /** Тап по строке списка, ввод на экране количества, результат обратно во вкладку. */
    private void addFromList(OrderEditActivity a, View tab, int listId, String name, int unit,
                             String qty, String discount, boolean markup) {
        RecyclerView rv = tab.findViewById(listId);
        // rowView sees only rows laid out as children, so the named row must be on screen.
        rowView(rv, name).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Runs the real InputQtyActivity on the request intent and takes its result intent.
        Intent result = InputQtyDriver.enter(request, unit, qty, discount, markup);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        // Idles so the activity handles the result before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tab(OrderEditActivity a, int position) {
        // FragmentStateAdapter tags its fragments "f" plus item id; an uncreated fragment makes
        // this throw a NullPointerException.
        return a.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Выбор пункта выпадающего списка, как тап по пункту (виджет отдаёт его своему слушателю). */
    static void pick(AutoCompleteTextView view, int position) {
        // The throwaway ListView only serves as the parent argument the listener receives.
        ListView list = new ListView(view.getContext());
        list.setAdapter(view.getAdapter());
        // filter=false sets the text without starting the dropdown filtering.
        view.setText(view.getAdapter().getItem(position).toString(), false);
        // The position also serves as the item id.
        view.getOnItemClickListener().onItemClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Имена строк первого списка во вкладке (как на экране). */
    static List<String> names(View root) {
        // Reads the first list that findList finds in the tab.
        RecyclerView rv = findList(root);
        List<String> out = new ArrayList<>();
        // A hidden or unbound list counts as empty, so awaits on its contents keep waiting.
        if (rv == null || rv.getVisibility() != View.VISIBLE || rv.getAdapter() == null) return out;
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // If any position has no view holder yet, returns an empty list instead of a partial
            // one, so equality checks fail and await retries.
            if (h == null) return new ArrayList<>();
            out.add(text(h.itemView, R.id.tvName));
        }
        return out;
    }

    static String rowText(View root, String name, int id) {
        return text(rowView(findList(root), name), id);
    }

    static View rowView(RecyclerView rv, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (name.equals(text(child, R.id.tvName))) return child;
        }
        // A missing row fails the test at once instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static RecyclerView findList(View root) {
        // The first id present in the tab wins.
        for (int id : new int[]{R.id.rvProducts, R.id.rvCartItems, R.id.rvHistory, R.id.rvReturns}) {
            View v = root.findViewById(id);
            if (v != null) return (RecyclerView) v;
        }
        return null;
    }

    private void line(long doc, long product, String qty, String price, String sum) {
        insert("doc_order_items", "doc_id", doc, "product_id", product, "qty", qty, "qty_display", qty,
                "price", price, "row_sum", sum, "unit_id", 0, "unit_name", "шт", "base_unit_name", "шт", "coefficient", "1");
    }

    private boolean docSumIs(String expected) {
        // compareTo ignores scale, so "32.2" and "32.20" count as equal.
        return new BigDecimal(expected).compareTo(new BigDecimal(row("SELECT doc_sum FROM doc_order"))) == 0;
    }

    private String row(String sql) {
        try (Cursor c = TestSupport.db(ctx).rawQuery(sql, null)) {
            // Returns an empty string when there are no rows; only the first row is read, with its
            // columns joined by '|'.
            if (!c.moveToFirst()) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (i > 0) sb.append('|');
                sb.append(c.getString(i));
            }
            return sb.toString();
        }
    }

    private long insert(String table, Object... pairs) {
        // pairs alternate column name and value; the returned row id is used as a foreign key in
        // later inserts.
        return TestSupport.insert(ctx, table, pairs);
    }

    private static String now() {
        // Current time in the database's date text form, used wherever a date of today is needed.
        return DateUtils.dateToStrSql(new Date());
    }

    /** Экран ввода количества, как его видит пользователь. */
    static final class InputQtyDriver {
        static Intent enter(Intent request, int unit, String qty, String discount, boolean markup) {
            InputQtyActivity q = Robolectric.buildActivity(InputQtyActivity.class, request).setup().get();
            AutoCompleteTextView units = q.findViewById(R.id.actvUnit);
            // Waits until the unit list is loaded and a default unit is shown.
            TestSupport.await(() -> units.getAdapter() != null && units.getText().length() > 0);
            // A negative unit keeps that default.
            if (unit >= 0) pick(units, unit);
            GridLayout keys = q.findViewById(R.id.gridKeypad);
            q.findViewById(R.id.etQty).performClick();
            // A long press on backspace clears the field, so an empty qty leaves it blank.
            q.findViewById(R.id.btnBackspace).performLongClick();
            // Each character is typed by clicking the keypad view tagged with it, so qty and
            // discount may hold only characters that have a key.
            for (char ch : qty.toCharArray()) keys.findViewWithTag(String.valueOf(ch)).performClick();
            if (discount != null) {
                q.findViewById(R.id.etDiscount).performClick();
                q.findViewById(R.id.btnBackspace).performLongClick();
                for (char ch : discount.toCharArray()) keys.findViewWithTag(String.valueOf(ch)).performClick();
            }
            if (markup) q.findViewById(R.id.btnMarkupToggle).performClick();
            q.findViewById(R.id.btnSave).performClick();
            // Saving must finish the screen; its result intent is what addFromList hands back.
            assertTrue(q.isFinishing());
            return shadowOf(q).getResultIntent();
        }
    }
}
