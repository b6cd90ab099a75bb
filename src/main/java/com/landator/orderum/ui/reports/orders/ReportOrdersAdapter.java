/*
 * Shows the orders report as a flat list of client header and product row items through a
 * ListAdapter. Each item's getItemType sets the view type, which chooses the layout in
 * onCreateViewHolder and the cast in onBindViewHolder. When a new list is submitted,
 * ReportOrdersDiffCallback matches headers by client id and rows by product name, and rebinds only
 * the items whose shown texts changed.
 */
package com.landator.orderum.ui.reports.orders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.reports.models.ReportItem;
import com.landator.orderum.ui.reports.orders.models.ReportClientHeader;
import com.landator.orderum.ui.reports.orders.models.ReportProductRow;

import java.util.Objects;

/**
 * Адаптер для отображения списка отчета.
 * Поддерживает два типа элементов (ViewHolder'ы):
 * Заголовок клиента {@link ReportClientHeader}.
 * Строка товара {@link ReportProductRow}.
 */
public class ReportOrdersAdapter extends ListAdapter<ReportItem, RecyclerView.ViewHolder> {

    public ReportOrdersAdapter() {
        super(new ReportOrdersDiffCallback());
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, and any value other than TYPE_HEADER
        // is treated as a row by the methods below.
        return getItem(position).getItemType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Any view type other than TYPE_HEADER, not just TYPE_ROW, gets the product row layout.
        if (viewType == ReportItem.TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_report_client_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_report_product_row, parent, false);
            return new RowViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ReportItem item = getItem(position);

        // The branch follows the holder's view type and casts the item by it, so a TYPE_HEADER
        // item has to be a ReportClientHeader and any other item a ReportProductRow, or the cast
        // throws.
        if (holder.getItemViewType() == ReportItem.TYPE_HEADER) {
            // === ЗАПОЛНЕНИЕ ЗАГОЛОВКА ===
            ReportClientHeader header = (ReportClientHeader) item;
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvClientName.setText(header.clientName);
            headerHolder.tvClientTotal.setText(header.totalSumFormatted);

            // Visibility is set in both branches because holders are reused, and a holder that hid
            // the address for one client must show it again for the next.
            if (header.clientAddress != null && !header.clientAddress.isEmpty()) {
                headerHolder.tvClientAddress.setVisibility(View.VISIBLE);
                headerHolder.tvClientAddress.setText(header.clientAddress);
            } else {
                headerHolder.tvClientAddress.setVisibility(View.GONE);
            }
        } else {
            // === ЗАПОЛНЕНИЕ СТРОКИ ТОВАРА ===
            ReportProductRow row = (ReportProductRow) item;
            RowViewHolder rowHolder = (RowViewHolder) holder;

            rowHolder.tvProductName.setText(row.productName);
            rowHolder.tvSku.setText(row.sku);
            rowHolder.tvQty.setText(row.qtyFormatted);
            rowHolder.tvSubQty.setText(row.subQtyFormatted);
            rowHolder.tvSum.setText(row.sumFormatted);
        }
    }

    // === VIEW HOLDERS ===

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder and reused for every bind.
         */
        final TextView tvClientName;
        final TextView tvClientTotal;
        final TextView tvClientAddress;

        HeaderViewHolder(View itemView) {
            super(itemView);
            tvClientName = itemView.findViewById(R.id.tvClientName);
            tvClientTotal = itemView.findViewById(R.id.tvClientTotal);
            tvClientAddress = itemView.findViewById(R.id.tvClientAddress);
        }
    }

    /**
     * Holds the five text views of one product row, found once when the holder is created.
     */
    static class RowViewHolder extends RecyclerView.ViewHolder {
        final TextView tvProductName;
        final TextView tvSku;
        final TextView tvQty;
        final TextView tvSubQty;
        final TextView tvSum;

        RowViewHolder(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvSku = itemView.findViewById(R.id.tvSku);
            tvQty = itemView.findViewById(R.id.tvQty);
            tvSubQty = itemView.findViewById(R.id.tvSubQty);
            tvSum = itemView.findViewById(R.id.tvSum);
        }
    }

    // === CALLBACK (Сравнение объектов) ===

    static class ReportOrdersDiffCallback extends DiffUtil.ItemCallback<ReportItem> {

        /**
         * Decides whether an old item and a new item are the same entry: headers match by clientId
         * and rows by productName. Two rows with the same product name, even under different
         * clients, therefore count as the same item to DiffUtil.
         */
        @Override
        public boolean areItemsTheSame(@NonNull ReportItem oldItem, @NonNull ReportItem newItem) {
            // Если типы различаются, это разные элементы
            if (oldItem.getItemType() != newItem.getItemType()) return false;

            // Если это заголовки, сравниваем по ID клиента
            if (oldItem.getItemType() == ReportItem.TYPE_HEADER) {
                return ((ReportClientHeader) oldItem).clientId == ((ReportClientHeader) newItem).clientId;
            }

            // Если это строки, сравниваем по имени товара
            return Objects.equals(
                    ((ReportProductRow) oldItem).productName,
                    ((ReportProductRow) newItem).productName
            );
        }

        /**
         * DiffUtil calls this only for items already judged the same. It compares the displayed
         * strings, so a change in any shown text triggers a rebind and equal texts leave the
         * holder untouched.
         */
        @Override
        public boolean areContentsTheSame(@NonNull ReportItem oldItem, @NonNull ReportItem newItem) {
            if (oldItem.getItemType() != newItem.getItemType()) return false;

            if (oldItem.getItemType() == ReportItem.TYPE_HEADER) {
                ReportClientHeader o = (ReportClientHeader) oldItem;
                ReportClientHeader n = (ReportClientHeader) newItem;
                return Objects.equals(o.clientName, n.clientName) &&
                        Objects.equals(o.clientAddress, n.clientAddress) &&
                        Objects.equals(o.totalSumFormatted, n.totalSumFormatted);
            } else {
                ReportProductRow o = (ReportProductRow) oldItem;
                ReportProductRow n = (ReportProductRow) newItem;
                return Objects.equals(o.productName, n.productName) &&
                        Objects.equals(o.sku, n.sku) &&
                        Objects.equals(o.qtyFormatted, n.qtyFormatted) &&
                        Objects.equals(o.subQtyFormatted, n.subQtyFormatted) &&
                        Objects.equals(o.sumFormatted, n.sumFormatted);
            }
        }
    }
}
