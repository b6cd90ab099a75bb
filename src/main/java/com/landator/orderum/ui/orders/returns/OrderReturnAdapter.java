/*
 * Binds rows of a return-products cursor into list items showing name, article, price, quantity
 * and row sum. Column indices are looked up by name once per cursor and cached in fields. Each
 * bind moves the cursor to the row, builds an OrderProductItem from those columns and hands it to
 * ReturnViewHolder. The holder formats the item and forwards clicks to the listener supplied by
 * the fragment.
 */
package com.landator.orderum.ui.orders.returns;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.models.OrderItems;
import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;

public class OrderReturnAdapter extends BaseCursorAdapter<OrderReturnAdapter.ReturnViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(OrderItems.OrderProductItem item);
    }

    /**
     * May be null, in which case row clicks do nothing.
     */
    private final OnItemClickListener clickListener;

    /**
     * Read once from AppInstance when the adapter is built and reused for every row.
     */
    private final String currency;

    // Кэшированные индексы колонок (-1 если колонка отсутствует)
    private int iId;
    /**
     * The indices keep the values from the last open cursor seen; until one arrives they hold
     * Java's default 0.
     */
    private int iName;
    private int iArt;
    private int iPrice;
    private int iQty;
    private int iQtyDisplay;
    private int iUnitId;
    private int iUnitName;
    private int iBaseUnitName;
    private int iCoeff;
    private int iRowSum;

    public OrderReturnAdapter(Context context, Cursor cursor, OnItemClickListener listener) {
        super(cursor);
        this.currency = AppInstance.getCurrency();
        this.clickListener = listener;
        // A null cursor leaves the indices at their defaults; they are filled when a non-null
        // cursor is swapped in.
        updateColumnIndices(cursor); // Инициализируем индексы
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // При смене курсора индексы обновляются
        updateColumnIndices(newCursor);
        // Indices are refreshed before delegating, so rows of the new cursor are never read with
        // the old cursor's column layout.
        return super.swapCursor(newCursor);
    }

    private void updateColumnIndices(Cursor cursor) {
        // A null or closed cursor keeps the previous indices.
        if (cursor == null || cursor.isClosed()) return;

        iId = cursor.getColumnIndex("_id");
        iName = cursor.getColumnIndex("name");
        iArt = cursor.getColumnIndex("sku");
        iPrice = cursor.getColumnIndex("price");
        iQty = cursor.getColumnIndex("qty");
        iQtyDisplay = cursor.getColumnIndex("qty_display");
        iUnitId = cursor.getColumnIndex("unit_id");
        iUnitName = cursor.getColumnIndex("unit_name");
        iBaseUnitName = cursor.getColumnIndex("base_unit_name");
        iCoeff = cursor.getColumnIndex("coefficient");
        iRowSum = cursor.getColumnIndex("row_sum"); // <-- получаем индекс
    }

    @NonNull
    @Override
    public ReturnViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_product_return, parent, false);
        return new ReturnViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReturnViewHolder holder, int position) {
        // The shared cursor is moved to this row. If it cannot move, the holder keeps whatever it
        // showed before.
        if (cursor == null || !cursor.moveToPosition(position)) return;

        BigDecimal rowSum = BigDecimal.ZERO;
        // row_sum is the only column checked for absence here; without it the row sum is zero.
        if (iRowSum != -1) {
            rowSum = AppUtils.parseBigDecimal(cursor.getString(iRowSum));
        }

        // Numeric columns are read as strings and parsed with AppUtils.parseBigDecimal, so
        // quantities, price, row sum and coefficient all reach the item as BigDecimal.
        OrderItems.OrderProductItem item = new OrderItems.OrderProductItem.Builder(
                cursor.getLong(iId),
                cursor.getString(iName),
                cursor.getString(iArt)
        ).setValues(
                AppUtils.parseBigDecimal(cursor.getString(iQty)),
                AppUtils.parseBigDecimal(cursor.getString(iQtyDisplay)),
                AppUtils.parseBigDecimal(cursor.getString(iPrice)),
                rowSum // <-- передаём сумму из курсора
        ).setUnits(
                cursor.getInt(iUnitId),
                cursor.getString(iUnitName),
                cursor.getString(iBaseUnitName),
                AppUtils.parseBigDecimal(cursor.getString(iCoeff))
        ).build();

        // A fresh item is built on every bind, so the click listener captures this row's values
        // rather than a cursor position.
        holder.bind(item, currency, clickListener);
    }

    public static class ReturnViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName, tvArticle, tvPrice, tvQty, tvSum;
        /**
         * One buffer per holder. It is cleared at the start of each bind because holders are
         * recycled across rows.
         */
        private final StringBuilder sb = new StringBuilder(32); // Переиспользуемый буфер

        public ReturnViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvArticle = itemView.findViewById(R.id.tvArticle);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQty = itemView.findViewById(R.id.tvQty);
            tvSum = itemView.findViewById(R.id.tvSum);
        }

        public void bind(OrderItems.OrderProductItem item, String currency, OnItemClickListener listener) {
            Context context = itemView.getContext();

            tvName.setText(item.name);

            // 1. Цена
            if (item.price != null && item.price.compareTo(BigDecimal.ZERO) > 0) {
                // A null, zero or negative price leaves the field blank instead of showing an
                // amount.
                tvPrice.setText(AppUtils.formatWithCurrency(item.price, currency));
            } else {
                tvPrice.setText("");
            }

            // A positive qty marks the row as activated; a null or zero qty counts as no quantity.
            boolean hasQty = (item.qty != null && item.qty.compareTo(BigDecimal.ZERO) > 0);
            itemView.setActivated(hasQty);

            // 2. Артикул и Доп. инфо (в StringBuilder)
            sb.setLength(0); // Очистка буфера
            // The article line starts with the short label; a missing article leaves only the
            // label and a space.
            sb.append(context.getString(R.string.label_article_short))
                    .append(" ").append(item.article != null ? item.article : "");

            // 3. Логика отображения Qty и RowSum
            if (hasQty) {
                // Форматируем основное количество
                tvQty.setText(UnitUtils.formatDisplayQty(item.qtyDisplay, item.unitName));
                tvQty.setVisibility(View.VISIBLE);

                // Если единица отличается от базовой, добавляем количество в базовых единицах
                if (item.unitName != null && !item.unitName.equals(item.baseUnitName)) {
                    // When the chosen unit name differs from the base unit name, qty is also shown
                    // in base units after a bullet. A null unitName, or one equal to baseUnitName,
                    // adds nothing.
                    String qtyBaseStr = UnitUtils.formatDisplayQty(item.qty, item.baseUnitName);
                    sb.append("   \u2022   ").append(qtyBaseStr);
                }

                BigDecimal rowSum = item.rowSum != null ? item.rowSum : BigDecimal.ZERO;

                // A null rowSum is shown as zero in the currency format.
                tvSum.setText(AppUtils.formatWithCurrency(rowSum, currency));
                tvSum.setVisibility(View.VISIBLE);
            } else {
                // Если количество пустое - скрываем Qty и Sum
                tvQty.setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the space the qty takes in the layout, whereas GONE collapses
                // the sum view.
                tvSum.setVisibility(View.GONE);
            }

            tvArticle.setText(sb.toString());

            // 4. Клики
            itemView.setOnClickListener(v -> {
                // The listener is replaced on every bind, so a recycled holder never reports the
                // item it showed before.
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
