/*
 * Drives the quantity screen through Robolectric the way the order catalogue does. A catalogue
 * line becomes a ProductPosition in the launch intent, gets typed into with the on-screen keypad,
 * and is saved. The position in the result intent is then turned back into an order line for
 * checks. Every test relies on the two units setUp stores for product 100.
 */
package com.landator.orderum.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.TextView;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.data.models.ProductPosition;
import com.landator.orderum.utils.system.PositionConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

/**
 * Экран ввода количества, открытый так же, как из каталога заказа (строка товара -> позиция).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class InputQtyActivityTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = TestSupport.setUp();
        // Both rows belong to product 100, the id catalogueItem uses. Coefficient 1 marks the base
        // unit, and the package unit gets _id 2, which the saved line later reports as unitId.
        TestSupport.insert(ctx, "product_unit", "_id", 1, "product_id", 100, "name", "шт", "coefficient", "1");
        TestSupport.insert(ctx, "product_unit", "_id", 2, "product_id", 100, "name", "уп", "coefficient", "12");
    }

    @Test
    public void quantityInAnotherUnitIsSavedInBaseUnits() {
        InputQtyActivity q = open(catalogueItem());
        pickUnit(q, 1); // уп (12)
        keys(q, "2.5");

        // Trace: 2.5 packages times coefficient 12 gives 30 base units, shown with unit names in
        // upper case.
        assertEquals("2.5 УП (12) = 30.0 ШТ", text(q, R.id.tvPackInfo));
        OrderItems.OrderProductItem line = save(q);
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 30.0
        // would not equal 30.
        assertEquals(0, new BigDecimal("30").compareTo(line.qty));
        assertEquals(0, new BigDecimal("2.5").compareTo(line.qtyDisplay));
        assertEquals(2, line.unitId);
        assertEquals("шт", line.baseUnitName);
        // 30 base units at 10.50 each give 315, so the sum is priced per base unit, not per
        // package.
        assertEquals(0, new BigDecimal("315").compareTo(line.rowSum));
    }

    @Test
    public void discountAndMarkupChangeTheLineSum() {
        InputQtyActivity q = open(catalogueItem());
        keys(q, "4");
        // Tapping the discount field moves the keypad target from quantity to discount.
        q.findViewById(R.id.etDiscount).performClick();
        keys(q, "10");
        // 4 × 10.50 = 42.00; 10% of that is 4.20, leaving 37.80.
        assertEquals("Итого: 37.80 (Скидка 10% = 4.20)", text(q, R.id.tvTotalSummary));
        OrderItems.OrderProductItem discounted = save(q);
        assertEquals(0, new BigDecimal("37.80").compareTo(discounted.rowSum));

        // Та же строка из корзины: переключить на надбавку.
        q = open(discounted);
        // The reopened line keeps its 10 percent; the toggle only flips it from discount to markup
        // and relabels the field.
        q.findViewById(R.id.btnMarkupToggle).performClick();
        assertEquals(ctx.getString(R.string.hint_markup),
                ((com.google.android.material.textfield.TextInputLayout) q.findViewById(R.id.tilDiscount)).getHint().toString());
        // 42.00 + 4.20 = 46.20.
        assertEquals(0, new BigDecimal("46.20").compareTo(save(q).rowSum));
    }

    @Test
    public void numpadKeepsNumbersValid() {
        InputQtyActivity q = open(catalogueItem());
        keys(q, "007.1.25");               // нули в начале, вторая точка, третий знак после точки
        // Trace: the leading zeros are dropped, the second point is ignored, and 5 would be a
        // third fractional digit, so it is not taken.
        assertEquals("7.12", text(q, R.id.etQty));
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        q.findViewById(R.id.btnMinus).performClick();
        // After eight minus presses the value stops at 0 rather than going negative.
        assertEquals("0", text(q, R.id.etQty));
        q.findViewById(R.id.etDiscount).performClick();
        keys(q, "1.5");                    // скидка только целая
        // The point is ignored here, so 1, point, 5 yields 15.
        assertEquals("15", text(q, R.id.etDiscount));
    }

    /** Строка каталога, ещё не в заказе: цена 10.50 за шт. */
    private static OrderItems.OrderProductItem catalogueItem() {
        return new OrderItems.OrderProductItem.Builder(100, "Сок яблочный", "A-1")
                .setValues(BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("10.50"), null)
                .setUnits(0, null, "шт", BigDecimal.ZERO)
                .build();
    }

    private InputQtyActivity open(OrderItems.OrderProductItem item) {
        ProductPosition pos = PositionConverter.toPosition(item, 1L);
        Intent intent = InputQtyActivity.newIntent(ctx, pos);
        InputQtyActivity q = Robolectric.buildActivity(InputQtyActivity.class, intent).setup().get();
        AutoCompleteTextView units = q.findViewById(R.id.actvUnit);
        // setup() returning doesn't mean the unit dropdown is filled, so this waits until it has
        // an adapter and a shown unit.
        TestSupport.await(() -> units.getAdapter() != null && units.getText().length() > 0);
        return q;
    }

    private static void pickUnit(InputQtyActivity q, int position) {
        // Как тап по пункту списка: виджет отдаёт пункт своему слушателю.
        AutoCompleteTextView units = q.findViewById(R.id.actvUnit);
        android.widget.ListView list = new android.widget.ListView(q);
        list.setAdapter(units.getAdapter());
        // A throwaway ListView carries the dropdown's adapter as the parent, and the position
        // doubles as the id.
        units.getOnItemClickListener().onItemClick(list, null, position, position);
        // Runs queued main-thread work so pack info and sums reflect the new unit before asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void keys(InputQtyActivity q, String keys) {
        GridLayout grid = q.findViewById(R.id.gridKeypad);
        // Buttons are found by a tag equal to their character; a character without such a button
        // makes the click throw a NullPointerException.
        for (char ch : keys.toCharArray()) grid.findViewWithTag(String.valueOf(ch)).performClick();
    }

    /** Сохранить и превратить результат в строку заказа, как это делают вкладки заказа. */
    private static OrderItems.OrderProductItem save(InputQtyActivity q) {
        q.findViewById(R.id.btnSave).performClick();
        ProductPosition pos = (ProductPosition) shadowOf(q).getResultIntent()
                .getSerializableExtra(InputQtyActivity.EXTRA_PRODUCT_POSITION);
        // Only id, name and article go into the builder; toOrderItem then fills quantity, unit and
        // sum from the returned position.
        OrderItems.OrderProductItem item = new OrderItems.OrderProductItem.Builder(pos.productId, pos.productName, pos.productArticle).build();
        PositionConverter.toOrderItem(pos, item);
        return item;
    }

    private static String text(InputQtyActivity q, int id) {
        return ((TextView) q.findViewById(id)).getText().toString();
    }
}
