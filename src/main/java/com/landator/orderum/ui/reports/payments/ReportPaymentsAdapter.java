/*
 * RecyclerView adapter for the payments report list. It shows two kinds of items: client headers
 * and payment/document rows. Items arrive via submitList and are diffed by ReportDiffCallback,
 * using the client id for headers and the document name for rows. A detail-mode flag collapses
 * every row to zero size while headers stay visible; changing the flag rebinds all positions so
 * the new mode takes effect.
 */
package com.landator.orderum.ui.reports.payments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.reports.models.ReportItem;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentHeader;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentRow;

import java.util.Objects;

public class ReportPaymentsAdapter extends ListAdapter<ReportItem, RecyclerView.ViewHolder> {

    /**
     * Starts as true, so rows are shown until setDetailedMode(false) is called.
     */
    private boolean isDetailedMode = true;

    public ReportPaymentsAdapter() {
        super(new ReportDiffCallback());
    }

    public void setDetailedMode(boolean isDetailed) {
        // Does nothing if the mode is unchanged. Otherwise every current position is rebound so
        // onBindViewHolder can apply the new visibility; with an empty list the range count is 0
        // and nothing is rebound.
        if (this.isDetailedMode != isDetailed) {
            this.isDetailedMode = isDetailed;
            // Перерисовать все элементы при смене режима
            notifyItemRangeChanged(0, getCurrentList().size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item itself, TYPE_HEADER or TYPE_ROW.
        return getItem(position).getItemType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == ReportItem.TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_report_payment_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_report_payment_row, parent, false);
            return new RowViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReportItem item = getItem(position);

        if (holder.getItemViewType() == ReportItem.TYPE_HEADER) {
            // Items of header type are cast to ReportPaymentHeader; the view type guarantees the
            // holder is a HeaderViewHolder.
            ReportPaymentHeader data = (ReportPaymentHeader) item;
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvClientName.setText(data.clientName);
            headerHolder.tvClientDebt.setText(data.totalDebt);
            headerHolder.tvClientPaid.setText(data.totalPaid);

            // Both branches set visibility, because a recycled holder may still hold the state of
            // another client's header.
            if (data.clientAddress != null && !data.clientAddress.isEmpty()) {
                headerHolder.tvClientAddress.setVisibility(View.VISIBLE);
                headerHolder.tvClientAddress.setText(data.clientAddress);
            } else {
                headerHolder.tvClientAddress.setVisibility(View.GONE);
            }

            // Заголовок всегда виден
            headerHolder.itemView.setVisibility(View.VISIBLE);
            headerHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } else {
            ReportPaymentRow data = (ReportPaymentRow) item;
            RowViewHolder rowHolder = (RowViewHolder) holder;

            rowHolder.tvVisitInfo.setText(data.visitInfo);
            rowHolder.tvDocDebt.setText(data.docDebt);
            rowHolder.tvPaySum.setText(data.paySum);
            rowHolder.tvDocName.setText(data.docName);

            // A long press shows the full visit text in a toast. The listener is reattached on
            // each bind, so it captures this row's data, not the data of the row the holder showed
            // before.
            rowHolder.tvVisitInfo.setOnLongClickListener(v -> {
                Toast.makeText(v.getContext(), data.visitInfo, Toast.LENGTH_LONG).show();
                return true;
            });

            // Collapsing needs both GONE and 0x0 layout params so the row takes no space.
            // Expanding restores both, since a recycled holder may have been collapsed.
            if (isDetailedMode) {
                rowHolder.itemView.setVisibility(View.VISIBLE);
                rowHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                rowHolder.itemView.setVisibility(View.GONE);
                rowHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
        }
    }

    static class ReportDiffCallback extends DiffUtil.ItemCallback<ReportItem> {
        @Override
        public boolean areItemsTheSame(@NonNull ReportItem oldItem, @NonNull ReportItem newItem) {
            // Items of different types are never the same item, which also keeps the casts below
            // on matching classes.
            if (oldItem.getItemType() != newItem.getItemType()) return false;
            if (oldItem.getItemType() == ReportItem.TYPE_HEADER) {
                return Objects.equals(((ReportPaymentHeader) oldItem).clientId, ((ReportPaymentHeader) newItem).clientId);
            } else {
                // Rows are matched by docName alone, so DiffUtil pairs rows whose document names
                // are equal.
                return Objects.equals(((ReportPaymentRow) oldItem).docName, ((ReportPaymentRow) newItem).docName);
            }
        }

        @Override
        public boolean areContentsTheSame(@NonNull ReportItem oldItem, @NonNull ReportItem newItem) {
            // DiffUtil calls this only after areItemsTheSame returned true, so both items have the
            // same type and the casts match. Only the displayed text fields are compared.
            if (oldItem.getItemType() == ReportItem.TYPE_HEADER) {
                ReportPaymentHeader o1 = (ReportPaymentHeader) oldItem;
                ReportPaymentHeader o2 = (ReportPaymentHeader) newItem;
                return Objects.equals(o1.clientName, o2.clientName) &&
                        Objects.equals(o1.clientAddress, o2.clientAddress) &&
                        Objects.equals(o1.totalDebt, o2.totalDebt) &&
                        Objects.equals(o1.totalPaid, o2.totalPaid);
            } else {
                ReportPaymentRow o1 = (ReportPaymentRow) oldItem;
                ReportPaymentRow o2 = (ReportPaymentRow) newItem;
                return Objects.equals(o1.visitInfo, o2.visitInfo) &&
                        Objects.equals(o1.docDebt, o2.docDebt) &&
                        Objects.equals(o1.paySum, o2.paySum) &&
                        Objects.equals(o1.docName, o2.docName);
            }
        }
    }

    /**
     * Looks up the header's four text views once, so binding does not search the view tree again.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView tvClientName, tvClientAddress, tvClientDebt, tvClientPaid;
        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvClientName = itemView.findViewById(R.id.tvClientName);
            tvClientAddress = itemView.findViewById(R.id.tvClientAddress);
            tvClientDebt = itemView.findViewById(R.id.tvClientDebt);
            tvClientPaid = itemView.findViewById(R.id.tvClientPaid);
        }
    }

    /**
     * Caches the row's four text views in the same way for reuse on every bind.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final TextView tvVisitInfo, tvDocDebt, tvPaySum, tvDocName;
        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            tvVisitInfo = itemView.findViewById(R.id.tvVisitInfo);
            tvDocDebt = itemView.findViewById(R.id.tvDocDebt);
            tvPaySum = itemView.findViewById(R.id.tvPaySum);
            tvDocName = itemView.findViewById(R.id.tvDocName);
        }
    }
}
