/*
 * Seeds visits, orders and payments for today and yesterday, opens the home screen, and checks
 * that its figures count today only.
 */
package com.landator.orderum.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.utils.system.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeShowsTodaysFiguresFromDatabase() {
        Context context = TestSupport.setUp();
        String now = DateUtils.dateToStrSql(new Date());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String before = DateUtils.dateToStrSql(yesterday.getTime());
        // Два клиента сегодня (один дважды), третий — вчера.
        long visit = TestSupport.insert(context, "doc_visit", "doc_number", "V1", "doc_date", now, "client_id", 1);
        TestSupport.insert(context, "doc_visit", "doc_number", "V2", "doc_date", now, "client_id", 1);
        TestSupport.insert(context, "doc_visit", "doc_number", "V3", "doc_date", now, "client_id", 2);
        long old = TestSupport.insert(context, "doc_visit", "doc_number", "V4", "doc_date", before, "client_id", 3);
        TestSupport.insert(context, "doc_order", "doc_number", "O1", "doc_date", now, "client_id", 1, "doc_sum", "1200.50");
        TestSupport.insert(context, "doc_order", "doc_number", "O2", "doc_date", now, "client_id", 2, "doc_sum", "99.25");
        TestSupport.insert(context, "doc_order", "doc_number", "O3", "doc_date", before, "client_id", 3, "doc_sum", "500");
        TestSupport.insert(context, "doc_visit_payments", "doc_id", visit, "doc_number", "D1", "doc_sum", "300.10");
        TestSupport.insert(context, "doc_visit_payments", "doc_id", old, "doc_number", "D2", "doc_sum", "7");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView orders = activity.findViewById(R.id.tvMainOrders);
        // Figures load asynchronously, so the test waits for the orders total: 1200.50 + 99.25 =
        // 1,299.75, with a grouping separator and yesterday's 500 excluded.
        TestSupport.await(() -> "1,299.75".equals(orders.getText().toString()));

        // Visits count distinct clients: V1 and V2 share client 1 and V3 is client 2, which gives
        // 2, while V4 is yesterday.
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvMainVisits)).getText().toString());
        // Only the payment on today's visit counts, so the total is 300.10, not 307.10.
        assertEquals("300.10", ((TextView) activity.findViewById(R.id.tvMainPayments)).getText().toString());
    }
}
