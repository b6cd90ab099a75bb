/*
 * Shows a visit's document history as a RecyclerView list built on ListAdapter, which diffs each
 * submitted list against the previous one. VisitHistoryDiffCallback matches rows by id and redraws
 * a row only when its name, delivery date or sum changes. ViewHolder writes the three texts,
 * formatting the sum with the currency string given to the adapter, and routes each row click to
 * the listener passed in at construction.
 */
package com.landator.orderum.ui.visits.info;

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
 * Адаптер для списка истории документов в визите.
 * Отображает дату, номер и сумму каждого документа.
 */
public class VisitHistoryAdapter extends ListAdapter<VisitItems.VisitHistoryItem, VisitHistoryAdapter.ViewHolder> {

    /**
     * Callback for a row tap; it receives the exact item bound to that row. The adapter accepts a
     * null listener, in which case taps do nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(VisitItems.VisitHistoryItem item);
    }

    /**
     * Currency string applied to every row's sum; it is fixed when the adapter is built, so a
     * later currency change needs a new adapter.
     */
    private final String currency;
    private final OnItemClickListener listener;

    public VisitHistoryAdapter(String currency, OnItemClickListener listener) {
        super(new VisitHistoryDiffCallback());
        this.currency = currency;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_visit_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VisitItems.VisitHistoryItem item = getItem(position);
        holder.bind(item, currency, listener);
    }

    /**
     * Identity is decided by id alone, so a row whose fields change is updated in place instead of
     * removed and re-inserted.
     */
    static class VisitHistoryDiffCallback extends DiffUtil.ItemCallback<VisitItems.VisitHistoryItem> {
        @Override
        public boolean areItemsTheSame(@NonNull VisitItems.VisitHistoryItem oldItem, @NonNull VisitItems.VisitHistoryItem newItem) {
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull VisitItems.VisitHistoryItem oldItem, @NonNull VisitItems.VisitHistoryItem newItem) {
            // Only the three fields shown on screen are compared, so changes to any other field of
            // the item do not trigger a rebind; Objects.equals treats two null names or dates as
            // equal.
            return Objects.equals(oldItem.docName, newItem.docName)
                    && Objects.equals(oldItem.deliveryDate, newItem.deliveryDate)
                    && AppUtils.compareBigDecimals(oldItem.docSum, newItem.docSum);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDate, tvNumber, tvSum;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvNumber = itemView.findViewById(R.id.tvNumber);
            tvSum = itemView.findViewById(R.id.tvSum);
        }

        /**
         * The click listener is set again on every bind because holders are recycled; the lambda
         * captures this call's data, so a reused row always reports its current item.
         */
        public void bind(VisitItems.VisitHistoryItem data, String currency, OnItemClickListener listener) {
            tvDate.setText(data.deliveryDate);
            tvNumber.setText(data.docName);
            tvSum.setText(AppUtils.formatWithCurrency(data.docSum, currency));
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(data);
            });
        }
    }
}
