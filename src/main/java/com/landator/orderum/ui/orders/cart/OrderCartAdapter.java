/*
 * Renders order cart lines in a RecyclerView: the fragment submits lists of order product items,
 * DiffUtil decides which rows changed, and each view holder fills its text views from one item.
 * Theme colors are resolved once in the constructor and passed with the click listener into every
 * bind call, so binding does no theme lookups. When an item has a nonzero discount, the holder
 * computes an adjusted unit price and shows it beside the struck-through original price, while the
 * row total is shown exactly as stored on the item. Tapping a row passes its item back to the
 * listener.
 */
package com.landator.orderum.ui.orders.cart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * ListAdapter computes list differences on a background thread with CartDiffCallback, so a list
 * should not be mutated after it is submitted.
 */
public class OrderCartAdapter extends ListAdapter<OrderItems.OrderProductItem, OrderCartAdapter.CartViewHolder> {

    /**
     * Called with the tapped row's item; the cart fragment uses it to open quantity editing for
     * that line.
     */
    public interface OnItemClickListener {
        void onItemClick(OrderItems.OrderProductItem item);
    }

    private final OnItemClickListener listener;
    private final String currency;
    /**
     * Theme colors for the percentage badge: primary for a markup, error for a markdown.
     */
    private final int colorPrimary;
    private final int colorError;

    public OrderCartAdapter(@NonNull Context context,
                            @NonNull String currency,
                            @NonNull OnItemClickListener listener) {
        super(new CartDiffCallback());
        this.listener = listener;
        this.currency = currency;

        // MaterialColors falls back to blue or red when the theme does not define the attribute.
        this.colorPrimary = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, Color.BLUE);
        this.colorError = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorError, Color.RED);
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_cart, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        // Adapter-level state is passed into bind because the holder class is static and cannot
        // reach the adapter's fields.
        holder.bind(getItem(position), listener, colorPrimary, colorError, currency);
    }

    static class CartViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvArticle;
        TextView tvPrice;
        TextView tvOldPrice;
        TextView tvDiscountPercent;
        TextView tvQty;
        TextView tvRowSum;

        /**
         * Scratch buffer reused across binds of this holder; every use starts with setLength(0) so
         * text from the previous row does not carry over.
         */
        private final StringBuilder sb = new StringBuilder(32);

        CartViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvPrice = view.findViewById(R.id.tvPrice);
            tvOldPrice = view.findViewById(R.id.tvOldPrice);
            tvDiscountPercent = view.findViewById(R.id.tvDiscountPercent);
            tvArticle = view.findViewById(R.id.tvArticle);
            tvQty = view.findViewById(R.id.tvQty);
            tvRowSum = view.findViewById(R.id.tvRowSum);
        }

        void bind(OrderItems.OrderProductItem item,
                  OnItemClickListener listener,
                  int cPrimary,
                  int cError,
                  String currency) {

            Context ctx = itemView.getContext();

            tvName.setText(item.name);

            // Артикул
            sb.setLength(0);
            // A null article leaves only the label followed by a space.
            sb.append(ctx.getString(R.string.label_article_short)).append(" ")
                    .append(item.article != null ? item.article : "");
            tvArticle.setText(sb.toString());

            // Цена
            BigDecimal price = item.price != null ? item.price : BigDecimal.ZERO;

            // Логика скидок зависит от флага isMarkup
            if (item.discount > 0) {
                // The discount is a percentage, so dividing by 100 at scale 4 with HALF_UP gives
                // the fraction: 15 becomes 0.1500. With a price of 200.00 the adjustment is
                // 30.000000, which gives 230.000000 for a markup or 170.000000 for a markdown.
                BigDecimal percent = BigDecimal.valueOf(item.discount).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP);
                BigDecimal adj = price.multiply(percent);

                BigDecimal newPrice;
                if (item.isMarkup) {
                    newPrice = price.add(adj);
                } else {
                    newPrice = price.subtract(adj);
                }

                // The unadjusted price is shown struck through; the strike flag is OR-ed in so the
                // view's existing paint flags are kept.
                tvOldPrice.setText(AppUtils.formatCurrency(price));
                tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tvOldPrice.setVisibility(View.VISIBLE);

                sb.setLength(0);
                // The badge reads like +15% for a markup or -15% for a markdown, and is colored
                // primary or error to match.
                sb.append(item.isMarkup ? "+" : "-").append(item.discount).append("%");
                tvDiscountPercent.setText(sb.toString());
                tvDiscountPercent.setTextColor(item.isMarkup ? cPrimary : cError);
                tvDiscountPercent.setVisibility(View.VISIBLE);

                // From here on, price holds the adjusted value, so tvPrice shows the adjusted unit
                // price.
                price = newPrice;
            } else {
                // Both branches set visibility because holders are recycled; without hiding these,
                // a row with no discount would keep the old price and badge of the row it last
                // showed.
                tvOldPrice.setVisibility(View.GONE);
                tvDiscountPercent.setVisibility(View.GONE);
            }

            tvPrice.setText(AppUtils.formatCurrency(price));

            // UnitUtils builds the quantity text from the display quantity and its unit together
            // with the base quantity and base unit.
            String qtyDisplay = UnitUtils.formatFullQty(
                    item.qtyDisplay,
                    item.unitName,
                    item.qty,
                    item.baseUnitName
            );
            tvQty.setText(qtyDisplay);

            // The row total is taken from the item and is not recomputed from the adjusted price
            // and quantity; a null total shows as zero.
            BigDecimal rowSum = item.rowSum != null ? item.rowSum : BigDecimal.ZERO;
            tvRowSum.setText(AppUtils.formatCurrency(rowSum));

            // The listener is replaced on every bind, so the lambda captures the item this holder
            // currently shows.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    static class CartDiffCallback extends DiffUtil.ItemCallback<OrderItems.OrderProductItem> {
        @Override
        public boolean areItemsTheSame(@NonNull OrderItems.OrderProductItem oldItem,
                                       @NonNull OrderItems.OrderProductItem newItem) {
            // A matching id means the same cart line even if its price or quantity changed, so the
            // row is updated in place rather than removed and reinserted.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull OrderItems.OrderProductItem oldItem,
                                          @NonNull OrderItems.OrderProductItem newItem) {
            // Every field that bind displays is compared, so any visible change triggers a rebind;
            // decimal fields go through AppUtils.compareBigDecimals instead of equals.
            return Objects.equals(oldItem.name, newItem.name)
                    && Objects.equals(oldItem.article, newItem.article)
                    && AppUtils.compareBigDecimals(oldItem.price, newItem.price)
                    && oldItem.discount == newItem.discount
                    && oldItem.isMarkup == newItem.isMarkup
                    && AppUtils.compareBigDecimals(oldItem.qty, newItem.qty)
                    && AppUtils.compareBigDecimals(oldItem.qtyDisplay, newItem.qtyDisplay)
                    && Objects.equals(oldItem.unitName, newItem.unitName)
                    && Objects.equals(oldItem.baseUnitName, newItem.baseUnitName)
                    && AppUtils.compareBigDecimals(oldItem.rowSum, newItem.rowSum);
        }
    }
}
