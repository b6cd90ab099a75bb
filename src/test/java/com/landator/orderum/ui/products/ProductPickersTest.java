/*
 * Tests the category-tree picker and the product picker on their own, against three categories
 * (two roots and one child), three products, two units for the juice and stock only for the juice.
 * Each test starts the activity with the extras its callers pass, drives its list through the row
 * views and checks either the rows shown or the result intent returned on a pick. The helpers row
 * and texts read the RecyclerView through bound view holders after idling the main looper.
 */
package com.landator.orderum.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.utils.ui.SearchInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Выбор категории товаров (дерево) и товара, открытые так же, как из заказа и отчёта.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ProductPickersTest {

    /**
     * Context from TestSupport.setUp, used for every insert and intent.
     */
    private Context ctx;

    @Before
    public void setUp() {
        ctx = TestSupport.setUp();
        TestSupport.insert(ctx, "product_category", "_id", 10, "name", "Напитки", "parent_id", 0);
        TestSupport.insert(ctx, "product_category", "_id", 11, "name", "Соки", "parent_id", 10);
        TestSupport.insert(ctx, "product_category", "_id", 20, "name", "Бакалея", "parent_id", 0);
        TestSupport.insert(ctx, "product", "_id", 100, "name", "Сок яблочный", "sku", "A-1", "category_id", 11);
        TestSupport.insert(ctx, "product", "_id", 101, "name", "Вода", "sku", "W-1", "category_id", 10);
        TestSupport.insert(ctx, "product", "_id", 102, "name", "Чай", "sku", "T-1", "category_id", 20);
        TestSupport.insert(ctx, "product_unit", "_id", 1, "product_id", 100, "name", "шт", "coefficient", "1");
        TestSupport.insert(ctx, "product_unit", "_id", 2, "product_id", 100, "name", "уп", "coefficient", "12");
        TestSupport.insert(ctx, "stock", "product_id", 100, "stock_qty", "48");
    }

    @Test
    public void categoryTreeOpensLevelsAndReturnsTheChosenCategory() {
        // Как из каталога заказа: parentID = 0.
        Intent intent = new Intent(ctx, ProdCategoryListActivity.class).putExtra("parentID", 0);
        ProdCategoryListActivity a = Robolectric.buildActivity(ProdCategoryListActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.listCategories);
        // The root level shows the two categories with parent 0, sorted by name.
        TestSupport.await(() -> texts(list, R.id.categoryName).equals(List.of("Бакалея", "Напитки")));
        // The first root category has no children, so its imageMore stays invisible.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imageMore).getVisibility());

        // Tapping imageMore goes down into the children instead of choosing the category; the
        // subtitle then names the parent.
        row(list, 1).findViewById(R.id.imageMore).performClick();
        TestSupport.await(() -> texts(list, R.id.categoryName).equals(List.of("Соки")));
        assertEquals("Напитки", a.getSupportActionBar().getSubtitle());

        // Back moves up one level instead of closing the picker.
        a.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.await(() -> texts(list, R.id.categoryName).size() == 2);
        row(list, 1).findViewById(R.id.imageMore).performClick();
        TestSupport.await(() -> texts(list, R.id.categoryName).equals(List.of("Соки")));

        // Tapping the row itself chooses the category and finishes, returning its id and name.
        row(list, 0).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(11, result.getIntExtra("prodCategoryID", 0));
        assertEquals("Соки", result.getStringExtra("prodCategoryName"));
    }

    @Test
    public void productListSearchesFiltersAndReturnsTheChosenProduct() {
        // Как из отчёта по заказам: toChoice = true.
        Intent intent = new Intent(ctx, ProductListActivity.class).putExtra("toChoice", true);
        ProductListActivity a = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.rvProducts);
        // Sorted by name, with no filter applied.
        TestSupport.await(() -> texts(list, R.id.tvName).equals(List.of("Вода", "Сок яблочный", "Чай")));
        // The juice shows its stock of 48 with the base unit.
        assertEquals("48", ((TextView) row(list, 1).findViewById(R.id.tvQty)).getText().toString());
        assertEquals("шт", ((TextView) row(list, 1).findViewById(R.id.lblQty)).getText().toString());

        ((SearchInputView) a.findViewById(R.id.searchInput)).setText("сок");
        // Advances the looper 600 ms so the delayed search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.await(() -> texts(list, R.id.tvName).equals(List.of("Сок яблочный")));
        ((SearchInputView) a.findViewById(R.id.searchInput)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        a.findViewById(R.id.chipCategory).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The category picker opened from here starts at the root level, parentID 0.
        assertEquals(0, request.getIntExtra("parentID", -1));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("prodCategoryID", 10).putExtra("prodCategoryName", "Напитки"));
        // Category 10 includes its child 11, so water and juice remain.
        TestSupport.await(() -> texts(list, R.id.tvName).equals(List.of("Вода", "Сок яблочный")));

        ((Chip) a.findViewById(R.id.chipOnlyAvailable)).setChecked(true);
        // Only the juice has stock.
        TestSupport.await(() -> texts(list, R.id.tvName).equals(List.of("Сок яблочный")));

        row(list, 0).performClick();
        Intent result = shadowOf(a).getResultIntent();
        // With toChoice set, tapping a row returns its id as a long extra, together with the
        // product name.
        assertEquals(100L, result.getLongExtra("productID", 0));
        assertEquals("Сок яблочный", result.getStringExtra("productName"));
    }

    @Test
    public void productListKeepsTheCategoryChipAfterRecreation() {
        // Started without toChoice, as a plain list.
        ActivityController<ProductListActivity> c = Robolectric.buildActivity(ProductListActivity.class,
                new Intent(ctx, ProductListActivity.class)).setup();
        c.get().findViewById(R.id.chipCategory).performClick();
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("prodCategoryID", 10).putExtra("prodCategoryName", "Напитки"));

        // recreate() destroys and rebuilds the activity; the chosen category must survive in both
        // the list and the chip text.
        c.recreate();
        RecyclerView list = c.get().findViewById(R.id.rvProducts);
        TestSupport.await(() -> texts(list, R.id.tvName).equals(List.of("Вода", "Сок яблочный")));
        Chip chip = c.get().findViewById(R.id.chipCategory);
        assertEquals("Напитки", chip.getText().toString());
        // The close icon clears the category, so all three products return.
        chip.performCloseIconClick();
        TestSupport.await(() -> texts(list, R.id.tvName).size() == 3);
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Idles first, and returns an empty list when the adapter is missing or any holder is
        // unbound, so awaits retry.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h == null) return new ArrayList<>();
            out.add(((TextView) h.itemView.findViewById(id)).getText().toString());
        }
        return out;
    }
}
