/*
 * Binds visit product rows into a RecyclerView through ListAdapter, which diffs each submitted
 * list with ProductDiffCallback. Rows are matched by id and rebound only when a shown field
 * changes: name, article, price, qty, qtyDisplay or unit name. Each row shows the article after a
 * short label, the price only when it is positive, and the quantity only when qty is positive. A
 * positive qty also sets the row's activated state. Tap and long-press are forwarded to the
 * listeners given at construction, and either listener may be null.
 */
package com.landator.orderum.ui.visits.products;

import android.content.Context;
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
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.util.Objects;

public class VisitProductsAdapter extends ListAdapter<VisitItems.VisitProductItem, VisitProductsAdapter.ProductViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(VisitItems.VisitProductItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(VisitItems.VisitProductItem item);
    }

    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    private final String currency;

    public VisitProductsAdapter(String currency, OnItemClickListener clickListener, OnItemLongClickListener longClickListener) {
        super(new ProductDiffCallback());
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.currency = currency;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_visit_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // getItem reads from the list last committed by submitList. The listeners and currency are
        // passed on every bind rather than stored in the holder.
        holder.bind(getItem(position), clickListener, longClickListener, currency);
    }

    // --- ViewHolder с кэшированием ---
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvArticle;
        private final TextView tvPrice;
        private final TextView tvQty;

        // Переиспользуемый StringBuilder для артикула
        private final StringBuilder sb = new StringBuilder(32);

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvArticle = itemView.findViewById(R.id.tvArticle);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQty = itemView.findViewById(R.id.tvQty);
        }

        public void bind(VisitItems.VisitProductItem item, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, String currency) {
            Context context = itemView.getContext();

            // 1. Название
            tvName.setText(item.name);

            // 2. Артикул (оптимизация через StringBuilder)
            sb.setLength(0);
            // The builder is cleared first because the holder reuses it across binds. A null
            // article yields just the label followed by a space.
            sb.append(context.getString(R.string.label_article_short)).append(" ")
                    .append(item.article != null ? item.article : "");
            tvArticle.setText(sb.toString());

            // 3. Цена
            if (item.price != null && item.price.compareTo(BigDecimal.ZERO) > 0) {
                // Zero, negative and null prices all leave the price blank. For example, 0.00
                // shows nothing, while 12.50 is formatted with the adapter's currency.
                tvPrice.setText(AppUtils.formatWithCurrency(item.price, currency));
            } else {
                tvPrice.setText("");
            }

            // 4. Количество и состояние
            boolean inCart = item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0;
            // The activated state is set in both cases, so a recycled row that was in the cart
            // does not keep its activated state for an item that is not.
            itemView.setActivated(inCart);

            // qty decides whether the quantity appears, but the text shown comes from qtyDisplay
            // and unitName.
            if (inCart) {
                tvQty.setText(UnitUtils.formatDisplayQty(item.qtyDisplay, item.unitName));
                tvQty.setVisibility(View.VISIBLE);
            } else {
                tvQty.setText("");
                // INVISIBLE rather than GONE keeps the space the quantity view takes in the row.
                tvQty.setVisibility(View.INVISIBLE);
            }

            // Слушатели (лямбда)
            itemView.setOnClickListener(v -> {
                // Listeners are reinstalled on each bind so they capture the current item rather
                // than the one the recycled holder showed before.
                if (clickListener != null) clickListener.onItemClick(item);
            });

            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(item);
                    // Returning true consumes the long press so no click follows. With no listener
                    // it returns false and leaves the press to the view's default handling.
                    return true;
                }
                return false;
            });
        }
    }

    // --- DiffUtil ---
    static class ProductDiffCallback extends DiffUtil.ItemCallback<VisitItems.VisitProductItem> {
        @Override
        public boolean areItemsTheSame(@NonNull VisitItems.VisitProductItem oldItem, @NonNull VisitItems.VisitProductItem newItem) {
            // Identity rests on the id alone, so an item whose id is unchanged is updated in place
            // rather than removed and re-added.
            return oldItem.id == newItem.id;
        }

        /**
         * Any shown value that changes must appear here; a field left out of this check would not
         * refresh its row when only that field changes.
         */
        @Override
        public boolean areContentsTheSame(@NonNull VisitItems.VisitProductItem oldItem, @NonNull VisitItems.VisitProductItem newItem) {
            // Проверяем все поля, которые влияют на отрисовку
            return Objects.equals(oldItem.name, newItem.name) &&
                    Objects.equals(oldItem.article, newItem.article) &&
                    AppUtils.compareBigDecimals(oldItem.price, newItem.price) &&
                    AppUtils.compareBigDecimals(oldItem.qty, newItem.qty) &&
                    AppUtils.compareBigDecimals(oldItem.qtyDisplay, newItem.qtyDisplay) &&
                    Objects.equals(oldItem.unitName, newItem.unitName);
        }
    }
}
