/*
 * Exercises the document list for one day: which visits and orders show and in what order, how
 * chips filter them, how rows open editors, and how marked documents are deleted behind one or two
 * confirmation dialogs. setUp builds today's visit with a payment and an order on it, a failed
 * order and a sent order, plus one sent order from yesterday. Dates come from day, so they follow
 * the test clock. Rows are read only after awaitRows has waited for the count and laid the list
 * out. Dialogs are closed through press, so each step sees the next dialog.
 */
package com.landator.orderum.ui.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.ui.orders.OrderEditActivity;
import com.landator.orderum.ui.visits.VisitEditActivity;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DocumentListActivityTest {

    private Context context;
    /**
     * Ids returned by the inserts, used to match rows by their generated names and in delete
     * checks.
     */
    private long visit1, order1, order2, order3, order4;

    @Before
    public void setUp() {
        context = TestSupport.setUp();
        TestSupport.insert(context, "client", "_id", 1, "name", "Альфа");
        TestSupport.insert(context, "client", "_id", 2, "name", "Бета");
        // Сегодня: визит (ждёт отправки) с заказом на нём и оплатой, заказ с ошибкой, отправленный заказ.
        visit1 = TestSupport.insert(context, "doc_visit", "doc_number", "V1", "doc_date", day(0, 9),
                "client_id", 1, "archive", 2, "doc_name", "Визит №V1");
        TestSupport.insert(context, "doc_visit_payments", "doc_id", visit1, "doc_number", "D1", "doc_sum", "150");
        order1 = order(1, visit1, day(0, 9), 2, "1000");
        order2 = order(2, 0, day(0, 10), 3, "500");
        order3 = order(2, 0, day(0, 11), 1, "200");
        // Вчера: единственный отправленный заказ клиента 1.
        order4 = order(1, 0, day(-1, 12), 1, "300");
    }

    @Test
    public void listsDocumentsOfDateAndOpensEditors() {
        DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvListDoc);
        awaitRows(rv, 4);
        // Визит, его заказ сразу под ним, затем остальные заказы по времени.
        assertEquals("Визит №V1", rowText(rv, 0, R.id.tvDocNumber));
        assertEquals("Заказ №" + order1, rowText(rv, 1, R.id.tvDocNumber));
        assertEquals("Альфа", rowText(rv, 1, R.id.tvDocClient));
        assertEquals("1000.00", rowText(rv, 1, R.id.tvDocSum));
        // A visit row shows the sum of its payments, here the single 150 payment, with two
        // decimals.
        assertEquals("150.00", rowText(rv, 0, R.id.tvDocSum));

        row(rv, 1).performClick();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderEditActivity.class.getName(), order.getComponent().getClassName());
        // Even an order tied to a visit opens with orderStandalone set and its id as docID.
        assertTrue(order.getBooleanExtra("orderStandalone", false));
        assertEquals(order1, order.getLongExtra("docID", 0));
        row(rv, 0).performClick();
        Intent visit = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisitEditActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(visit1, visit.getLongExtra("docID", 0));

        // Другая дата через диалог выбора даты.
        activity.findViewById(R.id.btnDocDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yesterday holds only order4.
        awaitRows(rv, 1);
        assertEquals("Заказ №" + order4, rowText(rv, 0, R.id.tvDocNumber));
        // The date button shows the chosen day in the short date format.
        assertEquals(DateUtils.dateToStrShort(yesterday.getTime()),
                ((TextView) activity.findViewById(R.id.btnDocDate)).getText().toString());
    }

    @Test
    public void typeAndStateChipsFilterList() {
        DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvListDoc);
        awaitRows(rv, 4);

        Chip sent = activity.findViewById(R.id.chipStateSent);
        sent.performClick();
        // Only order3 has archive 1 today.
        awaitRows(rv, 1);
        assertEquals("Заказ №" + order3, rowText(rv, 0, R.id.tvDocNumber));
        // The subtitle ends with the type filter, the state filter and the filtered count.
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith("Все документы · Отправлены (1)"));

        ((Chip) activity.findViewById(R.id.chipStatePending)).performClick();
        // Pending replaces the sent filter: visit1 and order1 both have archive 2.
        awaitRows(rv, 2);
        ((Chip) activity.findViewById(R.id.chipVisits)).performClick();
        // The visits type filter keeps only visit1 of the two pending documents.
        awaitRows(rv, 1);
        assertEquals("Визит №V1", rowText(rv, 0, R.id.tvDocNumber));

        // Крестик на отмеченном чипе снимает фильтр.
        ((Chip) activity.findViewById(R.id.chipStatePending)).performCloseIconClick();
        ((Chip) activity.findViewById(R.id.chipVisits)).performCloseIconClick();
        // With both filters cleared, all four rows return.
        awaitRows(rv, 4);
    }

    @Test
    public void deletesChosenDocumentsAfterConfirmation() {
        DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvListDoc);
        awaitRows(rv, 4);

        // Mark-delete switches taps to selection; delete stays disabled until something is chosen.
        activity.findViewById(R.id.fabMarkDelete).performClick();
        Button delete = activity.findViewById(R.id.btnDelete);
        assertFalse(delete.isEnabled());
        row(rv, 0).performClick(); // визит (его заказ уходит вместе с ним)
        row(rv, 2).performClick(); // заказ с ошибкой
        // The button label counts the chosen rows.
        assertEquals("Удалить (2)", delete.getText().toString());
        delete.performClick();
        press(awaitDialog("Удалить выбранные документы?"), DialogInterface.BUTTON_POSITIVE);

        awaitRows(rv, 1);
        assertEquals("Заказ №" + order3, rowText(rv, 0, R.id.tvDocNumber));
        assertEquals(0, count("doc_visit"));
        assertEquals(0, count("doc_visit_payments"));
        // order1 went with its visit and order2 was chosen, leaving order3 and order4.
        assertEquals(2, count("doc_order"));
        // The bottom action bar is hidden again once deletion completes.
        assertEquals(View.GONE, activity.findViewById(R.id.llBottomActions).getVisibility());
    }

    @Test
    public void deletingClientsLastSyncedOrderAsksAgain() {
        // У клиента 2 остаётся более старый отправленный заказ, у клиента 1 — нет.
        long order5 = order(2, 0, day(-1, 13), 1, "70");
        // This older sent order keeps client 2 from losing its last sent order, while order4 is
        // client 1's only one.
        order(2, 0, day(-3, 13), 1, "80");
        DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvListDoc);
        awaitRows(rv, 4);
        activity.findViewById(R.id.btnDocDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yesterday now shows order4 and order5.
        awaitRows(rv, 2);

        activity.findViewById(R.id.fabMarkDelete).performClick();
        row(rv, 0).performClick();
        row(rv, 1).performClick();
        Button delete = activity.findViewById(R.id.btnDelete);
        delete.performClick();
        press(awaitDialog("Удалить выбранные документы?"), DialogInterface.BUTTON_POSITIVE);
        // The count is 1 because only client 1 would lose its last sent order.
        String warning = "Будет удалён последний отправленный заказ клиентов (1). По нему заполняются новые заказы. Удалить?";
        // Отмена ничего не удаляет и возвращает кнопки.
        press(awaitDialog(warning), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the warning re-enables delete and removes nothing: the four setUp orders plus
        // the two added here.
        assertTrue(delete.isEnabled());
        assertEquals(6, count("doc_order"));

        delete.performClick();
        press(awaitDialog("Удалить выбранные документы?"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = awaitDialog(warning);
        // The second warning relabels its positive button to force the delete.
        assertEquals("Всё равно удалить", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(again, DialogInterface.BUTTON_POSITIVE);
        awaitRows(rv, 0);
        // Both chosen orders are gone, leaving four.
        assertEquals(4, count("doc_order"));
        assertEquals(0, TestSupport.db(context).rawQuery("SELECT _id FROM doc_order WHERE _id IN (?, ?)",
                new String[]{String.valueOf(order4), String.valueOf(order5)}).getCount());
        // With no rows left the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateContainer).getVisibility());
    }

    private long order(long client, long visit, String date, int state, String sum) {
        long id = TestSupport.insert(context, "doc_order", "doc_date", date, "client_id", client, "visit", visit,
                "archive", state, "doc_sum", sum);
        // The name is set after the insert so it contains the generated _id, matching the "Заказ
        // №" + id asserts.
        TestSupport.db(context).execSQL("UPDATE doc_order SET doc_name = 'Заказ №' || _id WHERE _id = " + id);
        return id;
    }

    /**
     * Gives the local date shifted by whole days at the given hour with minutes zeroed; seconds
     * and milliseconds stay from the current time.
     */
    private static String day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return DateUtils.dateToStrSql(c.getTime());
    }

    private int count(String table) {
        // try-with-resources closes the cursor after counting every row.
        try (android.database.Cursor c = TestSupport.db(context).rawQuery("SELECT * FROM " + table, null)) {
            return c.getCount();
        }
    }

    private static void awaitRows(RecyclerView rv, int rows) {
        TestSupport.await(() -> rv.getAdapter().getItemCount() == rows);
        // Holders exist only for laid-out children, so the list is measured and laid out at a
        // fixed 1080 by 4000 to let findViewHolderForAdapterPosition return rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    private static View row(RecyclerView rv, int position) {
        // Throws a NullPointerException for a position with no laid-out holder, so call it only
        // after awaitRows.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    private static AlertDialog awaitDialog(String message) {
        // A one-element array carries the match out of the lambda, which can capture only
        // effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        TestSupport.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()) {
                    TextView text = d.findViewById(android.R.id.message);
                    // Matching by exact message text among showing dialogs tells each confirmation
                    // apart from earlier ones still listed.
                    if (text != null && message.contentEquals(text.getText())) {
                        found[0] = (AlertDialog) d;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Waiting for the dismissal matters because the same message appears twice; otherwise the
        // next awaitDialog could return this dialog again.
        TestSupport.await(() -> !dialog.isShowing());
    }
}
