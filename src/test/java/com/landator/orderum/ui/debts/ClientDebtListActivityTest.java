/*
 * Opens the client debt list for client 7 through launch extras against three debt rows stored in
 * setUp. One test shows the documents. The other runs choice mode, where a tap finishes the
 * activity with the tapped document's fields in the result intent. Client 8's row must never
 * appear.
 */
package com.landator.orderum.ui.debts;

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

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClientDebtListActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.setUp();
        // Client 7 gets two documents; the third row, client 8's and without debt or paid sums,
        // checks the client filter.
        TestSupport.insert(context, "debt", "_id", 11, "client_id", 7, "doc_number", "Р-1", "doc_date", "2026-03-05T10:00:00",
                "doc_name", "Реализация", "debt_sum", "1200", "paid_sum", "200", "doc_sum", "1000.50");
        TestSupport.insert(context, "debt", "_id", 12, "client_id", 7, "doc_number", "Р-2", "doc_date", "2026-04-01T09:00:00",
                "doc_name", "Реализация", "debt_sum", "499.50", "paid_sum", "0", "doc_sum", "499.50");
        TestSupport.insert(context, "debt", "_id", 13, "client_id", 8, "doc_number", "Р-3", "doc_date", "2026-04-02T09:00:00",
                "doc_name", "Реализация", "doc_sum", "77");
    }

    @Test
    public void listsClientDebtDocumentsWithSums() {
        // Как открывает карточка клиента.
        Intent intent = new Intent(context, ClientDebtListActivity.class)
                .putExtra("clientID", 7L).putExtra("clientName", "Иванов ИП").putExtra("dept", 0);
        ClientDebtListActivity activity = Robolectric.buildActivity(ClientDebtListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.listDebts);
        // The list is filled after setup() returns, so the test waits for rows before counting.
        TestSupport.await(() -> list.getAdapter().getItemCount() > 0);

        // Only two rows, because the client 8 document is excluded.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Р-1", text(first, R.id.tvDocNumber));
        // The stored timestamp is shown as day.month.year without the time.
        assertEquals("05.03.2026", text(first, R.id.tvDocDate));
        assertEquals("Реализация", text(first, R.id.tvDocName));
        assertEquals("1200", text(first, R.id.tvFullSum));
        assertEquals("200", text(first, R.id.tvPaydSum));
        // Sums are shown as stored, keeping the trailing zero in 1000.50 and no decimals in 1200.
        assertEquals("1000.50", text(first, R.id.tvDocSum));
        assertEquals("Р-2", text(row(list, 1), R.id.tvDocNumber));
        assertEquals("Долги", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void choiceModeReturnsTappedDebt() {
        // Как открывает оплата.
        Intent intent = new Intent(context, ClientDebtListActivity.class)
                .putExtra("clientID", 7L).putExtra("clientName", "Иванов ИП").putExtra("toChoice", true);
        ClientDebtListActivity activity = Robolectric.buildActivity(ClientDebtListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.listDebts);
        // Waits for exactly two rows so the second one exists to tap.
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2);

        // Нажатие берёт позицию у показанной строки.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 1 is the second client 7 document, so its fields come back in the result.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Р-2", result.getStringExtra("docNumber"));
        // The result date uses the same day.month.year form as the list.
        assertEquals("01.04.2026", result.getStringExtra("docDate"));
        assertEquals("Реализация", result.getStringExtra("docName"));
        assertEquals("499.50", result.getStringExtra("docSum"));
    }

    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creating and binding a holder directly gives a filled row view without laying out the
        // RecyclerView, so any position can be read.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
