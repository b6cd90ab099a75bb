/*
 * Seeds one client with a category, payment type, price type and debts, then opens the client card
 * with the extras the client list passes. It checks the shown fields and the intents behind the
 * call, map and debt actions.
 */
package com.landator.orderum.ui.clients.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.ui.debts.ClientDebtListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoActivityTest {

    @Test
    public void cardShowsClientFiguresAndActions() {
        Context context = TestSupport.setUp();
        // The stored currency string is appended after the debt total, as the expected text shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_currency", "руб.").commit();
        TestSupport.insert(context, "client_category", "_id", 1, "name", "Магазины");
        TestSupport.insert(context, "payment_type", "_id", 2, "name", "Наличные");
        TestSupport.insert(context, "price_type", "_id", 3, "name", "Оптовая");
        // The ids 1, 2 and 3 point at the reference rows above, so the card must show their names,
        // not the ids.
        TestSupport.insert(context, "client", "_id", 7, "name", "Иванов ИП", "address", "ул. Ленина, 1",
                "phone", "+70001", "contact", "Иван Петрович", "code", "К-007",
                "category_id", 1, "payment_id", 2, "price_id", 3);
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-1", "doc_sum", "1000.50");
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-2", "doc_sum", "499.50");
        // This debt belongs to another client (8) and must not be added to the total.
        TestSupport.insert(context, "debt", "client_id", 8, "doc_number", "Р-3", "doc_sum", "77");

        // Как открывает список клиентов.
        Intent intent = new Intent(context, ClientInfoActivity.class)
                .putExtra("clientID", 7L).putExtra("clientName", "Иванов ИП");
        ClientInfoActivity activity = Robolectric.buildActivity(ClientInfoActivity.class, intent).setup().get();
        TextView debt = activity.findViewById(R.id.tvDebt);
        // The debt loads asynchronously; 1000.50 + 499.50 = 1500.00, shown with two decimals.
        TestSupport.await(() -> debt.getText().length() > 0);

        assertEquals("1500.00 руб.", debt.getText().toString());
        assertEquals("Магазины", text(activity, R.id.tvCategory));
        assertEquals("ул. Ленина, 1", text(activity, R.id.tvAddress));
        assertEquals("Наличные", text(activity, R.id.tvPaymentType));
        assertEquals("Оптовая", text(activity, R.id.tvPriceType));
        assertEquals("Иван Петрович", text(activity, R.id.tvContactPerson));
        assertEquals("К-007", text(activity, R.id.tvClientId));

        activity.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70001", dial.getDataString());
        activity.findViewById(R.id.btnMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address is URI-encoded into a geo query with 0,0 coordinates, so the map app
        // searches by text.
        assertEquals("geo:0,0?q=" + Uri.encode("ул. Ленина, 1"), map.getDataString());
        activity.findViewById(R.id.cvDebt).performClick();
        Intent debts = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientDebtListActivity.class.getName(), debts.getComponent().getClassName());
        // The debt list opens for the same client id, passed as a long extra.
        assertEquals(7L, debts.getLongExtra("clientID", 0));
    }

    private static String text(ClientInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
