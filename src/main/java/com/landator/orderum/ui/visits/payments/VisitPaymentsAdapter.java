/*
 * Shows payment rows through a ListAdapter, which diffs each submitted list with
 * PaymentDiffCallback. onCreateViewHolder inflates item_visit_payment, and onBindViewHolder passes
 * the item, currency and listener to PaymentViewHolder.bind. bind fills four text views and sends
 * row clicks to OnPaymentClickListener.
 */
package com.landator.orderum.ui.visits.payments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.utils.system.AppUtils;

import java.util.Objects;

/**
 * Adapter for displaying a list of payments in the Visit Journal.
 * Uses DiffUtil for efficient list updates.
 */
public class VisitPaymentsAdapter extends ListAdapter<VisitItems.VisitPaymentItem, VisitPaymentsAdapter.PaymentViewHolder> {

    /**
     * Both are set once in the constructor and passed to every bind call.
     */
    private final String currency;
    private final OnPaymentClickListener listener;

    public VisitPaymentsAdapter(String currency, OnPaymentClickListener listener) {
        // The callback given to super decides which rows change when a new list is submitted.
        super(new PaymentDiffCallback());
        this.currency = currency;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_visit_payment, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
        VisitItems.VisitPaymentItem item = getItem(position);
        // getItem reads from the list the ListAdapter currently holds.
        holder.bind(item, currency, listener);
    }

    /**
     * ViewHolder class that holds views for a single payment row.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvNumber;
        private final TextView tvDate;
        private final TextView tvSum;

        /**
         * The four views are looked up once per holder and reused each time the holder is rebound.
         */
        public PaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvDocName);
            tvNumber = itemView.findViewById(R.id.tvDocNumber);
            tvDate = itemView.findViewById(R.id.tvDocDate);
            tvSum = itemView.findViewById(R.id.tvDocSum);
        }

        public void bind(VisitItems.VisitPaymentItem item, String currency, OnPaymentClickListener listener) {
            tvName.setText(item.docName);
            tvNumber.setText(item.docNumber);
            tvDate.setText(item.dateShort);
            tvSum.setText(AppUtils.formatCurrency(item.sum));

            // The click handler is set again on each bind, so a recycled row reports the item it
            // now shows; with a null listener, clicks do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPaymentClick(item);
                }
            });
        }
    }

    /**
     * DiffUtil Callback for efficient list updates.
     */
    static class PaymentDiffCallback extends DiffUtil.ItemCallback<VisitItems.VisitPaymentItem> {
        @Override
        public boolean areItemsTheSame(@NonNull VisitItems.VisitPaymentItem oldItem, @NonNull VisitItems.VisitPaymentItem newItem) {
            // Rows count as the same item by id alone, even if other fields changed; their
            // contents are then checked in areContentsTheSame.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull VisitItems.VisitPaymentItem oldItem, @NonNull VisitItems.VisitPaymentItem newItem) {
            // Objects.equals accepts null text fields. The sum goes through
            // AppUtils.compareBigDecimals, since BigDecimal.equals alone treats 5.0 and 5.00 as
            // different because their scales differ.
            return Objects.equals(oldItem.docName, newItem.docName) &&
                    Objects.equals(oldItem.docNumber, newItem.docNumber) &&
                    Objects.equals(oldItem.dateShort, newItem.dateShort) &&
                    AppUtils.compareBigDecimals(oldItem.sum, newItem.sum);
        }
    }

    /**
     * Listener interface for handling click events on payment items.
     */
    public interface OnPaymentClickListener {
        /**
         * Called from the row's click handler with the item bound to that row.
         */
        void onPaymentClick(VisitItems.VisitPaymentItem item);
    }
}
