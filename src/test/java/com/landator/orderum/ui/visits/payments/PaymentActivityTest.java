/*
 * Robolectric tests for recording payments from a visit. The payments tab of VisitEditActivity
 * starts PaymentActivity, which starts ClientDebtListActivity to pick a debt, and each result is
 * handed back by hand with receiveResult. Every test starts with client 7 and visit 201 from
 * setUp, and each test adds its own debts. Checks are made through toasts, through views in the
 * fragment tagged f1, and through raw SQL on doc_visit_payments.
 */
package com.landator.orderum.ui.visits.payments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.ui.debts.ClientDebtListActivity;
import com.landator.orderum.ui.visits.VisitEditActivity;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.setUp();
        TestSupport.insert(context, "client", "_id", 7, "name", "ООО Ромашка");
        // Visit 201 is the target of every payment; openPayment always passes it as visitID.
        TestSupport.insert(context, "doc_visit", "_id", 201, "doc_number", "V201",
                "doc_date", DateUtils.dateToStrSql(new Date()), "client_id", 7);
    }

    /**
     * Two payments, 300 against Р-1 and the filled-in 250.25 against Р-2, should total 550.25.
     */
    @Test
    public void paymentsTabRecordsTwoPaymentsAgainstPickedDebts() {
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-1", "doc_date", "2024-02-01",
                "doc_name", "Реализация Р-1", "doc_sum", "1000");
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-2", "doc_date", "2024-02-10",
                "doc_name", "Реализация Р-2", "doc_sum", "250.25");
        VisitEditActivity visit = Robolectric.buildActivity(VisitEditActivity.class,
                new Intent(context, VisitEditActivity.class).putExtra("docID", 201L).putExtra("clientID", 7L))
                .setup().get();
        // Waits until the tab fragment and its view exist and show a zero total before the empty
        // state is checked.
        TestSupport.await(() -> tab(visit) != null && tab(visit).getView() != null && "Итого: 0.00".equals(tabText(visit, R.id.tvTotalSum)));
        assertEquals(View.VISIBLE, tab(visit).getView().findViewById(R.id.layoutEmptyState).getVisibility());

        pay(visit, 0, "300");
        // Passing null keeps the sum the screen filled in after Р-2 was picked; the expected total
        // implies that sum is 250.25.
        pay(visit, 1, null);

        TestSupport.await(() -> "Итого: 550.25".equals(tabText(visit, R.id.tvTotalSum)));
        RecyclerView rv = tab(visit).getView().findViewById(R.id.rvPayments);
        TestSupport.await(() -> rv.getAdapter().getItemCount() == 2);
        // Row 0 is the Р-1 payment, with the debt's name and its date reformatted from 2024-02-01
        // to 01.02.2024.
        View row = rowAt(rv, 0);
        assertEquals("Реализация Р-1", ((TextView) row.findViewById(R.id.tvDocName)).getText().toString());
        assertEquals("01.02.2024", ((TextView) row.findViewById(R.id.tvDocDate)).getText().toString());
        // doc_sum is read back as text, and it matches what was typed.
        assertEquals("300", count("SELECT doc_sum FROM doc_visit_payments WHERE doc_number = 'Р-1'"));
    }

    /**
     * Covers the save rules: a debt must be chosen, the sum must be neither empty nor zero, and a
     * sum larger than the debt is accepted.
     */
    @Test
    public void paymentSumIsCheckedBeforeSaving() {
        // Документ не выбран (у клиента два долга, автозаполнения нет).
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-1", "doc_sum", "100");
        TestSupport.insert(context, "debt", "client_id", 7, "doc_number", "Р-2", "doc_sum", "200");
        PaymentActivity noDoc = openPayment(7);
        save(noDoc, "50");
        assertEquals("Выберите документ долга", ShadowToast.getTextOfLatestToast());

        // Единственный долг подставляется сам: название и сумма.
        TestSupport.insert(context, "client", "_id", 8, "name", "ИП Иванов");
        TestSupport.insert(context, "debt", "client_id", 8, "doc_number", "Р-3", "doc_date", "2024-02-01",
                "doc_name", "Реализация Р-3", "doc_sum", "250.25");
        // Client 8 has only one debt, so its name and full sum 250.25 are filled in without a
        // pick.
        PaymentActivity payment = openPayment(8);
        TestSupport.await(() -> "250.25".equals(((TextView) payment.findViewById(R.id.etSum)).getText().toString()));
        assertEquals("Реализация Р-3", ((TextView) payment.findViewById(R.id.tvDocName)).getText().toString());

        // Empty and zero sums both get the same toast, and nothing is written.
        for (String sum : new String[]{"", "0"}) {
            save(payment, sum);
            assertEquals("Неверная сумма", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("0", count("SELECT COUNT(*) FROM doc_visit_payments"));

        // Сумма больше долга не проверяется: сохраняется как введена.
        save(payment, "5000");
        TestSupport.await(payment::isFinishing);
        // The save finishes with RESULT_OK and stores 5000 against a debt of 250.25.
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals("5000", count("SELECT doc_sum FROM doc_visit_payments WHERE doc_id = 201"));
    }

    /** Оплата с вкладки «Оплаты»: выбор долга в списке долгов, сумма (null — как подставлена). */
    private void pay(VisitEditActivity visit, int debtRow, String sum) {
        tab(visit).getView().findViewById(R.id.btnNewPayment).performClick();
        // Each started intent is kept so that the result can later be delivered to the activity
        // that asked for it.
        Intent toPayment = shadowOf(visit).getNextStartedActivity();
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, toPayment).setup().get();

        payment.findViewById(R.id.btnSelectDoc).performClick();
        Intent toDebts = shadowOf(payment).getNextStartedActivity();
        ClientDebtListActivity debts = Robolectric.buildActivity(ClientDebtListActivity.class, toDebts).setup().get();
        RecyclerView list = debts.findViewById(R.id.listDebts);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 2);
        // Clicking a debt row sets the debt list's result, which is then forwarded to the payment
        // screen by hand.
        rowAt(list, debtRow).performClick();
        shadowOf(payment).receiveResult(toDebts, shadowOf(debts).getResultCode(), shadowOf(debts).getResultIntent());

        save(payment, sum);
        TestSupport.await(payment::isFinishing);
        // The payment's result is delivered to the visit, and the payments tab then shows the new
        // row and total.
        shadowOf(visit).receiveResult(toPayment, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    /**
     * Leaves the field untouched when sum is null. After the save click it presses the positive
     * button of the latest dialog, then idles the main looper so posted work and toasts run.
     */
    private void save(PaymentActivity payment, String sum) {
        if (sum != null) {
            ((TextView) payment.findViewById(R.id.etSum)).setText(sum);
        }
        payment.findViewById(R.id.btnSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PaymentActivity openPayment(long clientId) {
        Intent intent = new Intent(context, PaymentActivity.class)
                .putExtra("visitID", 201L).putExtra("clientID", clientId).putExtra("clientName", "Клиент");
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        TestSupport.await(() -> true);
        return activity;
    }

    private static Fragment tab(VisitEditActivity visit) {
        // Tag f1 is the payments tab, the one after the f0 visit tab used in
        // VisitEditActivityTest.
        return visit.getSupportFragmentManager().findFragmentByTag("f1");
    }

    private static String tabText(VisitEditActivity visit, int id) {
        return ((TextView) tab(visit).getView().findViewById(id)).getText().toString();
    }

    private static View rowAt(RecyclerView rv, int position) {
        // Lays the list out in a tall box so that rows are bound; findViewHolderForAdapterPosition
        // returns null for a row that was not laid out.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the first column of the first row as text, so it serves both COUNT(*) and doc_sum
     * checks.
     */
    private String count(String sql) {
        try (Cursor c = TestSupport.db(context).rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
