/*
 * Binds rows of an order-product cursor to list cards showing name, article, price with discount
 * or markup, cart quantity and stock. Column indices are looked up once per cursor, in the
 * constructor and in swapCursor, and reused in onBindViewHolder. That method builds an
 * OrderProductItem from the current row and hands it to the view holder together with theme colors
 * read once at construction. The holder works out the final price and formats each text, reusing
 * one StringBuilder per holder.
 */
package com.landator.orderum.ui.orders.products;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.R;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.landator.orderum.AppInstance;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OrderProductAdapter extends BaseCursorAdapter<OrderProductAdapter.ProductViewHolder> {

    /**
     * Read once when the adapter is created, so a later currency change shows only in a new
     * adapter.
     */
    private final String currency = AppInstance.getCurrency();
    private final OnItemClickListener clickListener;
    
    // Цвета из темы
    private final int colorError;
    private final int colorPrimary;
    
    /**
     * Each index is Cursor.getColumnIndex's result for the current cursor, which is -1 when the
     * column is absent.
     */
    private int iId, iName, iArt, iPrice, iQty, iQtyDisplay, iStock, iUnitId;
    private int iUnitName, iBaseUnitName, iCoeff, iDiscount, iMarkup, iSort;

    public interface OnItemClickListener {
        void onItemClick(OrderItems.OrderProductItem item);
    }

    public OrderProductAdapter(Context context, Cursor cursor, OnItemClickListener listener) {
        super(cursor);
        this.clickListener = listener;
        
        // R here is androidx.appcompat.R, so these are theme attributes; app resources are named
        // with their full package. 0 is the fallback when the theme does not define the attribute.
        this.colorError = MaterialColors.getColor(context, R.attr.colorError, 0);
        this.colorPrimary = MaterialColors.getColor(context, R.attr.colorPrimary, 0);
        
        updateColumnIndices(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indices are refreshed before the base swap so they match the new cursor by the time its
        // rows are bound. A null or closed cursor keeps the old indices.
        updateColumnIndices(newCursor);
        return super.swapCursor(newCursor);
    }

    private void updateColumnIndices(Cursor c) {
        if (c != null && !c.isClosed()) {
            iId = c.getColumnIndex("_id");
            iName = c.getColumnIndex("name");
            iArt = c.getColumnIndex("sku");
            iPrice = c.getColumnIndex("price");
            iQty = c.getColumnIndex("qty");
            iQtyDisplay = c.getColumnIndex("qty_display");
            iStock = c.getColumnIndex("stock_qty");
            iUnitId = c.getColumnIndex("unit_id");
            iUnitName = c.getColumnIndex("unit_name");
            iBaseUnitName = c.getColumnIndex("base_unit_name");
            iCoeff = c.getColumnIndex("coefficient");
            iDiscount = c.getColumnIndex("discount");
            iMarkup = c.getColumnIndex("is_markup");
            iSort = c.getColumnIndex("sort");
        }
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.landator.orderum.R.layout.item_order_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // Positions the shared cursor on this row; if it is missing or cannot move there, the
        // holder is left as it was.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }

        // Builds a fresh item per bind from the current row; is_markup counts as true for any
        // value above zero.
        OrderItems.OrderProductItem item = new OrderItems.OrderProductItem.Builder(
                cursor.getLong(iId),
                cursor.getString(iName),
                cursor.getString(iArt)
        )
        .setValues(
                AppUtils.parseBigDecimal(cursor.getString(iQty)),
                AppUtils.parseBigDecimal(cursor.getString(iQtyDisplay)),
                AppUtils.parseBigDecimal(cursor.getString(iPrice)),
                null 
        )
        .setUnits(
                cursor.getInt(iUnitId),
                cursor.getString(iUnitName),
                cursor.getString(iBaseUnitName),
                AppUtils.parseBigDecimal(cursor.getString(iCoeff))
        )
        .setDiscount(cursor.getInt(iDiscount), cursor.getInt(iMarkup) > 0)
        .setMeta(AppUtils.parseBigDecimal(cursor.getString(iStock)), cursor.getInt(iSort))
        .build();

        // Передаем цвета в VH
        holder.bind(item, currency, clickListener, colorPrimary, colorError);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName, tvPrice, tvOldPrice, tvDiscountPercent, tvArticle, tvStock, tvQty;
        /**
         * One buffer per holder, reset with setLength(0) before each text it builds.
         */
        private final StringBuilder sb = new StringBuilder(32);

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(com.landator.orderum.R.id.tvName);
            tvPrice = itemView.findViewById(com.landator.orderum.R.id.tvPrice);
            tvOldPrice = itemView.findViewById(com.landator.orderum.R.id.tvOldPrice);
            tvDiscountPercent = itemView.findViewById(com.landator.orderum.R.id.tvDiscountPercent);
            tvArticle = itemView.findViewById(com.landator.orderum.R.id.tvArticle);
            tvStock = itemView.findViewById(com.landator.orderum.R.id.tvStock);
            tvQty = itemView.findViewById(com.landator.orderum.R.id.tvQty);
        }

        public void bind(OrderItems.OrderProductItem item, String currency, 
                         OnItemClickListener listener, int colorPrimary, int colorError) {
            
            final Context ctx = itemView.getContext();

            tvName.setText(item.name);

            // Артикул
            sb.setLength(0);
            sb.append(ctx.getString(com.landator.orderum.R.string.label_article_short)).append(" ")
                    .append(item.article != null ? item.article : "");
            tvArticle.setText(sb.toString());

            // Товар в корзине
            boolean isInCart = item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0;
            // The activated state marks rows whose quantity is above zero as being in the cart.
            itemView.setActivated(isInCart);

            // A missing price is treated as zero, so the row shows a zero amount.
            BigDecimal finalPrice = item.price != null ? item.price : BigDecimal.ZERO;

            if (isInCart) {
                if (item.discount > 0) {
                    // Example: price 200.00 and discount 15 give factor 0.1500 and amount
                    // 30.000000. With a markup the price becomes 230.000000, otherwise 170.000000,
                    // and the unchanged 200.00 is shown struck through.
                    BigDecimal factor = BigDecimal.valueOf(item.discount)
                            .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
                    BigDecimal discountAmount = finalPrice.multiply(factor);
                    
                    BigDecimal oldPrice = finalPrice;
                    finalPrice = item.isMarkup ?
                            finalPrice.add(discountAmount) :
                            finalPrice.subtract(discountAmount);

                    // Зачеркнутая цена
                    tvOldPrice.setText(AppUtils.formatWithCurrency(oldPrice, currency));
                    tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                    tvOldPrice.setVisibility(View.VISIBLE);

                    // Настройка процентов скидки
                    sb.setLength(0);
                    // Shows "+15%" in the primary color for a markup or "-15%" in the error color
                    // for a discount.
                    sb.append(item.isMarkup ? "+" : "-").append(item.discount).append("%");
                    tvDiscountPercent.setText(sb.toString());
                    tvDiscountPercent.setTextColor(item.isMarkup ? colorPrimary : colorError);
                    tvDiscountPercent.setVisibility(View.VISIBLE);
                } else {
                    // Discounts are only displayed for items in the cart; otherwise the plain
                    // price is shown.
                    tvOldPrice.setVisibility(View.GONE);
                    tvDiscountPercent.setVisibility(View.GONE);
                }
                // Кол-во в корзине
                tvQty.setText(UnitUtils.formatDisplayQty(item.qtyDisplay, item.unitName));
                tvQty.setVisibility(View.VISIBLE);
            } else {
                tvOldPrice.setVisibility(View.GONE);
                tvDiscountPercent.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the quantity's space in the layout so rows keep
                // the same height.
                tvQty.setVisibility(View.INVISIBLE);
            }

            // Итоговая цена
            tvPrice.setText(AppUtils.formatWithCurrency(finalPrice, currency));

            // Остаток на складе
            if (item.stockQty != null && item.stockQty.compareTo(BigDecimal.ZERO) > 0) {
                String stockText;

                // For a cart item ordered in a unit other than the base unit, stock is converted
                // with the unit coefficient and shown in both units. Otherwise it is shown in the
                // base unit only.
                if (isInCart && item.unitName != null && !item.unitName.equals(item.baseUnitName)) {
                    BigDecimal qtyDisplay = UnitUtils.convertBaseToDisplay(item.stockQty, item.coefficient);
                    stockText = UnitUtils.formatFullQty(qtyDisplay, item.unitName, item.stockQty, item.baseUnitName);
                } else {
                    stockText = UnitUtils.formatDisplayQty(item.stockQty, item.baseUnitName);
                }

                sb.setLength(0);
                sb.append(ctx.getString(com.landator.orderum.R.string.label_stock_short)).append(" ").append(stockText);
                tvStock.setText(sb.toString());
                tvStock.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the row layout stable when stock is zero or unknown.
                tvStock.setVisibility(View.INVISIBLE);
            }

            // The listener is reset on every bind so that it reports the item of the row currently
            // shown by this recycled holder.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(item);
            });
        }
    }
}
