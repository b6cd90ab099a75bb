/*
 * Binds history products to rows that show the name, article, stock in the base unit, price with
 * currency and ordered quantity, and passes row taps to a listener. As a ListAdapter it diffs each
 * submitted list with ProductDiffCallback before it updates rows. Rows are matched by product id
 * and are rebound only when a compared field differs. The currency and listener are fixed when the
 * adapter is constructed.
 */
package com.landator.orderum.ui.orders.history;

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
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.util.Objects;

public class OrderHistoryProductAdapter extends ListAdapter<OrderItems.OrderProductItem, OrderHistoryProductAdapter.ProductViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(OrderItems.OrderProductItem item);
    }

    private final String currency;
    /**
     * May be null, in which case rows still bind but taps do nothing.
     */
    private final OnItemClickListener listener;

    public OrderHistoryProductAdapter(String currency, OnItemClickListener listener) {
        super(new ProductDiffCallback());
        this.currency = currency;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // bind sets every field and the click handler each time, so a recycled holder never shows
        // or reports a previous item.
        holder.bind(getItem(position), currency, listener);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final TextView tvArticle;
        private final TextView tvStockQty;
        private final TextView tvPrice;
        private final TextView tvQty;

        // Переиспользуемый StringBuilder — избегает аллокаций при каждом bind()
        private final StringBuilder sb = new StringBuilder(32);

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvArticle = itemView.findViewById(R.id.tvArticle);
            tvStockQty = itemView.findViewById(R.id.tvStockQty);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQty = itemView.findViewById(R.id.tvQty);
        }

        void bind(OrderItems.OrderProductItem item, String currency, OnItemClickListener listener) {
            Context context = itemView.getContext();

            // Название товара
            tvName.setText(item.name);

            // Артикул
            sb.setLength(0);
            // A null article still shows the label and its trailing space, followed by nothing.
            sb.append(context.getString(R.string.label_article_short)).append(" ")
                    .append(item.article != null ? item.article : "");
            tvArticle.setText(sb.toString());

            // Остаток в базовой единице измерения
            String baseUnitName = item.baseUnitName != null ? item.baseUnitName : "";
            // A missing stock value is shown as zero in the base unit, with an empty unit name
            // when that is null too.
            BigDecimal stockQty = item.stockQty != null ? item.stockQty : BigDecimal.ZERO;

            sb.setLength(0);
            sb.append(context.getString(R.string.label_stock_short)).append(" ")
                    .append(UnitUtils.formatDisplayQty(stockQty, baseUnitName));
            tvStockQty.setText(sb.toString());

            // Цена
            BigDecimal price = item.price != null ? item.price : BigDecimal.ZERO;
            tvPrice.setText(AppUtils.formatWithCurrency(price, currency));

            // Кол-во с форматированием (qtyDisplay — отображаемое значение, unitName — строка)
            tvQty.setText(UnitUtils.formatDisplayQty(item.qtyDisplay, item.unitName));

            // Обработчик клика по товару
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    static class ProductDiffCallback extends DiffUtil.ItemCallback<OrderItems.OrderProductItem> {

        @Override
        public boolean areItemsTheSame(@NonNull OrderItems.OrderProductItem oldItem,
                                       @NonNull OrderItems.OrderProductItem newItem) {
            // Matching by id lets a product whose quantity or price changed keep its row and get a
            // change update, instead of being removed and inserted again.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull OrderItems.OrderProductItem oldItem,
                                          @NonNull OrderItems.OrderProductItem newItem) {
            // The BigDecimal fields go through AppUtils.compareBigDecimals, while name, article,
            // coefficient and unit name use null-safe Objects.equals. The unit id is compared as a
            // primitive.
            return Objects.equals(oldItem.name, newItem.name)
                    && Objects.equals(oldItem.article, newItem.article)
                    && AppUtils.compareBigDecimals(oldItem.qty, newItem.qty)
                    && AppUtils.compareBigDecimals(oldItem.price, newItem.price)
                    && AppUtils.compareBigDecimals(oldItem.stockQty, newItem.stockQty)
                    && oldItem.unitId == newItem.unitId
                    && Objects.equals(oldItem.coefficient, newItem.coefficient)
                    && Objects.equals(oldItem.unitName, newItem.unitName);
        }
    }
}
