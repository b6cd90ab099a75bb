/*
 * Lists the documents recorded in an order's history using ListAdapter and DiffUtil, with one view
 * holder per document. Rows are matched by id and rebound only when the sum or the name differs,
 * and a tap hands the document to the listener given at construction.
 */
package com.landator.orderum.ui.orders.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.utils.system.AppUtils;

import java.util.Objects;

/**
 * Адаптер для списка документов в истории заказа.
 * Отображает имя документа и его сумму.
 */
public class OrderHistoryDocAdapter extends ListAdapter<OrderItems.OrderHistoryDoc, OrderHistoryDocAdapter.DocViewHolder> {

    /**
     * Receives the tapped document; the listener may be null, in which case taps do nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(OrderItems.OrderHistoryDoc doc);
    }

    private final OnItemClickListener listener;

    public OrderHistoryDocAdapter(OnItemClickListener listener) {
        super(new DocDiffCallback());
        this.listener = listener;
    }

    @NonNull
    @Override
    public DocViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_doc, parent, false);
        return new DocViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocViewHolder holder, int position) {
        OrderItems.OrderHistoryDoc doc = getItem(position);
        holder.bind(doc, listener);
    }

    public static class DocViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvDocName;
        private final TextView tvDocSum;

        public DocViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDocName = itemView.findViewById(R.id.tvDocName);
            tvDocSum = itemView.findViewById(R.id.tvDocSum);
        }

        void bind(OrderItems.OrderHistoryDoc doc, OnItemClickListener listener) {
            tvDocName.setText(doc.docName);
            // The sum text comes from AppUtils.getFormattedSum, and the click listener is set
            // again on every bind so a recycled holder reports the document it currently shows.
            tvDocSum.setText(AppUtils.getFormattedSum(doc.docSum));
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(doc);
                }
            });
        }
    }

    static class DocDiffCallback extends DiffUtil.ItemCallback<OrderItems.OrderHistoryDoc> {
        @Override
        public boolean areItemsTheSame(@NonNull OrderItems.OrderHistoryDoc oldItem, @NonNull OrderItems.OrderHistoryDoc newItem) {
            // Identity is the document id, so a document that keeps its id but changes its name or
            // sum is updated in place.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull OrderItems.OrderHistoryDoc oldItem, @NonNull OrderItems.OrderHistoryDoc newItem) {
            // Name and sum are the only fields bind shows, so a change to either triggers a
            // rebind; the sum is compared through AppUtils.compareBigDecimals rather than equals.
            return AppUtils.compareBigDecimals(oldItem.docSum, newItem.docSum)
                    && Objects.equals(oldItem.docName, newItem.docName);
        }
    }
}
