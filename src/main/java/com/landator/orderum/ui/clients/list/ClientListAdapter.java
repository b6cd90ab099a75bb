/*
 * Shows each client row from a cursor with name, address and today's visit, order and payment
 * figures, and hides any figure that is zero. onCreateViewHolder inflates a row, and
 * ClientViewHolder looks up its views once. onBindViewHolder then moves the shared cursor to the
 * row's position and reads columns by name through DbUtils. Row taps, long presses and the
 * create-visit button are passed to the OnClientClickListener given at construction. Choice mode
 * hides that button. The adapter starts with no cursor, and binding does nothing while getCursor()
 * returns null.
 */
package com.landator.orderum.ui.clients.list;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

public class ClientListAdapter extends BaseCursorAdapter<ClientListAdapter.ClientViewHolder> {

    /**
     * Gets all three callbacks and is never null-checked, so it must be non-null before any row is
     * tapped.
     */
    private final OnClientClickListener listener;
    /**
     * When true, the list is used to pick a client: the create-visit button is hidden, but row
     * taps and long presses still reach the listener.
     */
    private final boolean isChoiceMode;

    // Constants for easier access to cursor columns
    private static final String COL_TODAY_VISITS = "today_visits";
    private static final String COL_TODAY_ORDERS = "today_orders";
    private static final String COL_TODAY_ORDERS_SUM = "today_orders_sum";
    private static final String COL_TODAY_PAYMENTS_SUM = "today_payments_sum";

    /**
     * Passes null as the starting cursor, so rows show nothing until a cursor is supplied through
     * the base adapter.
     */
    public ClientListAdapter(boolean isChoiceMode, OnClientClickListener listener) {
        super(null);
        this.isChoiceMode = isChoiceMode;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ClientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_client_list, parent, false);
        return new ClientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientViewHolder holder, int position) {
        Cursor cursor = getCursor();
        if (cursor == null) return;
        // A false result means the position is outside the cursor, and the holder keeps whatever
        // it showed before.
        if (cursor.moveToPosition(position)) {

            // Basic data
            long id = DbUtils.getCursorLong(cursor, "_id");
            String name = DbUtils.getCursorString(cursor, "name");
            String address = DbUtils.getCursorString(cursor, "address");

            // Statistics data
            int visitsCount = DbUtils.getCursorInt(cursor, COL_TODAY_VISITS);
            int ordersCount = DbUtils.getCursorInt(cursor, COL_TODAY_ORDERS);
            float ordersSum = DbUtils.getCursorFloat(cursor, COL_TODAY_ORDERS_SUM);
            float paymentsSum = DbUtils.getCursorFloat(cursor, COL_TODAY_PAYMENTS_SUM);

            // Set basic fields
            holder.tvName.setText(name);
            holder.tvAddress.setText(address);

            // --- Statistics Binding with Visibility Logic ---

            // Visits
            holder.tvVisits.setVisibility(visitsCount > 0 ? View.VISIBLE : View.GONE);
            holder.tvVisits.setText(String.valueOf(visitsCount));

            // Orders Count
            holder.tvOrders.setVisibility(ordersCount > 0 ? View.VISIBLE : View.GONE);
            holder.tvOrders.setText(String.valueOf(ordersCount));

            // Orders Sum
            holder.tvOrdersSum.setVisibility(ordersSum > 0.01f ? View.VISIBLE : View.GONE);
            holder.tvOrdersSum.setText(AppUtils.formatCurrency(ordersSum));

            // Payments
            holder.tvPaymentsSum.setVisibility(paymentsSum > 0.01f ? View.VISIBLE : View.GONE);
            holder.tvPaymentsSum.setText(AppUtils.formatCurrency(paymentsSum));

            // --- Button Visibility ---
            if (isChoiceMode) {
                holder.btnCreateVisit.setVisibility(View.GONE);
            } else {
                holder.btnCreateVisit.setVisibility(View.VISIBLE);
                holder.btnCreateVisit.setOnClickListener(v -> listener.onActionClick(id, name));
            }

            // --- Item Click & Highlight ---
            holder.itemView.setActivated(visitsCount > 0);

            holder.itemView.setOnClickListener(v -> listener.onClientClick(id, name));

            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire for it.
            holder.itemView.setOnLongClickListener(v -> {
                // position is the value captured when the row was bound, not re-read at the moment
                // of the press.
                listener.onClientLongClick(v, id, position);
                return true;
            });
        }
    }

    // --- ViewHolder ---
    static class ClientViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvAddress;
        TextView tvVisits, tvOrders, tvOrdersSum, tvPaymentsSum;
        /**
         * Typed as View, so the layout may use any clickable widget here.
         */
        View btnCreateVisit; // View to support ImageButton or Button

        ClientViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            tvAddress = itemView.findViewById(R.id.address);

            tvVisits = itemView.findViewById(R.id.tvTodayVisits);
            tvOrders = itemView.findViewById(R.id.tvTodayOrdersCount); // Just the number
            tvOrdersSum = itemView.findViewById(R.id.tvTodayOrdersSum); // Just the sum
            tvPaymentsSum = itemView.findViewById(R.id.tvTodayPayments);

            btnCreateVisit = itemView.findViewById(R.id.btnCreateVisit);
        }
    }

    // --- Interface ---
    public interface OnClientClickListener {
        void onClientClick(long clientId, String clientName);
        void onActionClick(long clientId, String clientName);
        void onClientLongClick(View view, long clientId, int position);
    }
}
