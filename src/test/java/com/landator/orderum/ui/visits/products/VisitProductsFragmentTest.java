/*
 * Drives the products tab of a visit end to end under Robolectric. It seeds a client, a visit
 * document, a two-level category tree, three products, stock and one price, then opens
 * VisitEditActivity on that visit. It then checks in turn the availability filter, the category
 * filter, text search, recording a shelf quantity through the quantity screen, and the category
 * surviving a recreate. Each filter is switched back off before the next step, so every expected
 * list follows from the seeded rows alone. Every check goes through TestSupport.await, because
 * loading and writing finish after the triggering call returns.
 */
package com.landator.orderum.ui.visits.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.db.DocumentWriteCoordinator;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.ui.visits.VisitEditActivity;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.ui.SearchInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VisitProductsFragmentTest {

    @Test
    public void stockTabFiltersAndRecordsShelfQuantity() {
        Context context = TestSupport.setUp();
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка", "price_id", 1);
        TestSupport.insert(context, "doc_visit", "_id", 301, "doc_number", "V301",
                "doc_date", DateUtils.dateToStrSql(new Date()), "client_id", 7);
        TestSupport.insert(context, "product_category", "_id", 1, "name", "Напитки", "parent_id", 0);
        TestSupport.insert(context, "product_category", "_id", 2, "name", "Соки", "parent_id", 1);
        TestSupport.insert(context, "product_category", "_id", 3, "name", "Снеки", "parent_id", 0);
        TestSupport.insert(context, "product", "_id", 1, "name", "Сок яблочный", "sku", "A-1", "category_id", 2);
        TestSupport.insert(context, "product", "_id", 2, "name", "Вода", "sku", "W-1", "category_id", 1);
        TestSupport.insert(context, "product", "_id", 3, "name", "Чипсы", "sku", "C-1", "category_id", 3);
        // Product 1 has stock 10, product 2 has 0, and product 3 has no stock row at all, so only
        // product 1 counts as available.
        TestSupport.insert(context, "stock", "product_id", 1, "stock_qty", "10");
        TestSupport.insert(context, "stock", "product_id", 2, "stock_qty", "0");
        // This price row uses price_id 1, the same price type as client 7, and it is later
        // expected on the row as "55.50".
        TestSupport.insert(context, "product_price", "product_id", 1, "price_id", 1, "price", "55.5");

        ActivityController<VisitEditActivity> controller = Robolectric.buildActivity(VisitEditActivity.class,
                new Intent(context, VisitEditActivity.class).putExtra("docID", 301L).putExtra("clientID", 7L))
                .setup();
        VisitEditActivity visit = controller.get();
        TestSupport.await(() -> tab(visit) != null && tab(visit).getView() != null
                && names(visit).size() == 3);
        // With no filter all three products show, sorted by name.
        assertEquals(List.of("Вода", "Сок яблочный", "Чипсы"), names(visit));

        Chip onlyAvailable = tab(visit).getView().findViewById(R.id.chipOnlyAvailable);
        onlyAvailable.performClick();
        TestSupport.await(() -> names(visit).equals(List.of("Сок яблочный")));
        // The second click turns the filter off again, so the category step starts from all three
        // products.
        onlyAvailable.performClick();

        // Категория из списка категорий: «Напитки» вместе с подкатегорией «Соки».
        Chip category = tab(visit).getView().findViewById(R.id.chipCategory);
        category.performClick();
        Intent toCategories = shadowOf(visit).getNextStartedActivity();
        // This fakes the category screen's reply: category 1, chosen at the top level (parentID
        // 0).
        shadowOf(visit).receiveResult(toCategories, Activity.RESULT_OK, new Intent()
                .putExtra("prodCategoryID", 1).putExtra("parentID", 0).putExtra("prodCategoryName", "Напитки"));
        // Category 1 also brings in product 1 from its child category 2, while product 3 in
        // category 3 drops out.
        TestSupport.await(() -> names(visit).equals(List.of("Вода", "Сок яблочный")));
        assertEquals("Напитки", category.getText().toString());

        SearchInputView search = tab(visit).getView().findViewById(R.id.searchInput);
        search.setText("сок");
        // Advancing the main looper by 600 ms lets search work posted with a delay run. "сок"
        // finding "Сок яблочный" means the match ignores letter case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.await(() -> names(visit).equals(List.of("Сок яблочный")));

        // Остаток на полке: строка -> ввод количества -> строка визита.
        RecyclerView rv = list(visit);
        View row = rowAt(rv, 0);
        // The seeded price 55.5 is shown with two decimals.
        assertEquals("55.50", ((TextView) row.findViewById(R.id.tvPrice)).getText().toString());
        row.performClick();
        Intent toQty = shadowOf(visit).getNextStartedActivity();
        ProductPosition position = (ProductPosition) toQty.getSerializableExtra("extra_product_position");
        // Filling the position in by hand replaces the quantity screen's input: 5 pieces with
        // coefficient 1, so the base and shown quantities are equal.
        position.qtyBase = new BigDecimal("5");
        position.qtyDisplay = new BigDecimal("5");
        position.unitName = "шт";
        position.coefficient = BigDecimal.ONE;
        // Очередь записи занята: счётчик позиций не должен прочитаться раньше записи строки.
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds the write queue until the gate opens. The row write caused by the
        // returned position waits behind it, so the subtitle count can be checked to come only
        // after the row is stored.
        DocumentWriteCoordinator.enqueue(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        shadowOf(visit).receiveResult(toQty, Activity.RESULT_OK, new Intent().putExtra("extra_product_position", position));
        // Opening the gate after the result is delivered lets the queued row write run.
        gate.countDown();
        TestSupport.await(() -> "5".equals(value(context, "SELECT qty FROM doc_visit_prod WHERE doc_id = 301 AND product_id = 1")));
        ((ViewPager2) visit.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        TestSupport.await(() -> "Визит · Позиций: 1".equals(String.valueOf(visit.getSupportActionBar().getSubtitle())));
        assertEquals(View.VISIBLE, rowAt(rv, 0).findViewById(R.id.tvQty).getVisibility());

        // Поворот экрана: модель вкладки хранит категорию, и чип снова её показывает.
        controller.recreate();
        VisitEditActivity again = controller.get();
        TestSupport.await(() -> tab(again) != null && tab(again).getView() != null);
        Chip restored = tab(again).getView().findViewById(R.id.chipCategory);
        assertEquals("Напитки", restored.getText().toString());
        // The close icon must be shown as well as the restored name.
        assertTrue(restored.isCloseIconVisible());
    }

    private static Fragment tab(VisitEditActivity visit) {
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so this is
        // page 2's fragment, or null until that page exists.
        return visit.getSupportFragmentManager().findFragmentByTag("f2");
    }

    private static RecyclerView list(VisitEditActivity visit) {
        return tab(visit).getView().findViewById(R.id.rvProducts);
    }

    private static List<String> names(VisitEditActivity visit) {
        RecyclerView rv = list(visit);
        List<String> names = new ArrayList<>();
        // Names come from the adapter's current list rather than from views, so rows that are not
        // laid out still count.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((VisitProductsAdapter) rv.getAdapter()).getCurrentList().get(i).name);
        }
        return names;
    }

    private static View rowAt(RecyclerView rv, int position) {
        // Measuring and laying out at a fixed 1000x2000 size binds the visible rows. Without it
        // the holder below can be null, and reading itemView then throws.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String value(Context context, String sql) {
        try (Cursor c = TestSupport.db(context).rawQuery(sql, null)) {
            // This gives the first column of the first row, or null when the query finds no row.
            // try-with-resources closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
