/*
 * Shows a fixed menu of report screens and opens the one the user taps. Each ReportAction constant
 * becomes one list row with its ordinal as the row id, and a tap maps that id back to the constant
 * and starts the matching activity.
 */
package com.landator.orderum.ui.reports;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.common.SimpleRecyclerAdapter;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.ui.reports.orders.ReportOrdersActivity;
import com.landator.orderum.ui.reports.payments.ReportPaymentsActivity;
import com.landator.orderum.utils.ui.ToolbarUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportListActivity extends BaseActivity {

    /**
     * Each constant supplies the title string and icon drawable of one menu row, and declaration
     * order sets both the row order and the row ids.
     */
    private enum ReportAction {
        ORDERS(R.string.report_orders_summary_title, R.drawable.ic_delivery_truck_speed_32),
        PAYMENTS(R.string.report_payments_registry_title, R.drawable.ic_cash_moneybag_16);

        final int titleRes;
        final int iconRes;

        ReportAction(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        ToolbarUtils.initToolbar(this, null, getString(R.string.menu_reports));
        setupMenu();
    }

    private void setupMenu() {
        RecyclerView rv = findViewById(R.id.rvReportsList);
        rv.setLayoutManager(new LinearLayoutManager(this));

        List<SpinnerItem> menuItems = new ArrayList<>();
        // The row id is the ordinal, so ORDERS gets 0 and PAYMENTS gets 1. The click handler
        // indexes values() with the same id, so the mapping stays consistent however the constants
        // are ordered.
        for (ReportAction action : ReportAction.values()) {
            menuItems.add(new SpinnerItem(action.ordinal(), getString(action.titleRes), action.iconRes));
        }

        SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(
                R.layout.item_main_menu,
                item -> handleMenuClick(ReportAction.values()[item.id])
        );

        rv.setAdapter(adapter);
        adapter.submitList(menuItems);
    }

    private void handleMenuClick(ReportAction action) {
        Intent intent;
        // A constant without a case here is still listed but opens nothing when tapped.
        switch (action) {
            case ORDERS:
                intent = new Intent(this, ReportOrdersActivity.class);
                startActivity(intent);
                break;

            case PAYMENTS:
                intent = new Intent(this, ReportPaymentsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Hands the toolbar up arrow to the back dispatcher so it behaves like a back press, and
        // returns true to mark the event handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

}
