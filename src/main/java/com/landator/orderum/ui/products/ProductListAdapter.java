package com.landator.orderum.ui.products;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.data.models.CatalogProductItem;
import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.AppUtils;

import java.math.BigDecimal;

/**
 * Адаптер каталога товаров.<br>
 * Используется в двух режимах: просмотр каталога и выбор товара.
 */
public class ProductListAdapter extends BaseCursorAdapter<ProductListAdapter.ProductViewHolder> {

    /**
     * Интерфейс для обработки клика по строке.
     */
    public interface OnItemClickListener {
        void onItemClick(final CatalogProductItem product);
    }

    /** Валюта. */
    private final String currency;
    /** Обработчик события. */
    private final OnItemClickListener clickListener;

    private int iId;
    private int iName;
    private int iSku;
    private int iStock;
    private int iUnitName;

    /**
     * Конструктор адаптера.
     * @param defaultCurrency Базовая валюта.
     * @param cursor Курсор DB.
     * @param listener Обработчик.
     */
    public ProductListAdapter(
            final String defaultCurrency,
            final Cursor cursor,
            final OnItemClickListener listener) {
        super(cursor);
        this.currency = defaultCurrency;
        this.clickListener = listener;

        // With a null or closed cursor the indices keep their current values (0 at first) until
        // swapCursor() supplies a usable cursor.
        updateColumnIndices(cursor);
    }

    /**
     * Замена курсора на новый и обновление индексов.<br>
     * Адаптер поддерживает смену курсора во время работы, чтобы отображать обновленные данные в
     * списке.
     * @param newCursor The new cursor to be used
     * @return Cursor
     */
    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        // При смене курсора перечитываем колонки, чтобы не искать их внутри bind()
        updateColumnIndices(newCursor);
        // Indices are refreshed before the swap so they already match the new cursor when rows are
        // next bound.
        return super.swapCursor(newCursor);
    }

    /**
     * Проверяет курсор на работоспособность и фиксирует колонки по индексам.
     * @param c Курсор DB.
     */
    private void updateColumnIndices(@Nullable final Cursor c) {
        if (c != null && !c.isClosed()) {
            // getColumnIndex() returns -1 for a missing column. The catalog query must provide
            // _id, name, sku, stock_qty and unit_name, or the reads in onBindViewHolder() fail.
            this.iId = c.getColumnIndex("_id");
            this.iName = c.getColumnIndex("name");
            this.iSku = c.getColumnIndex("sku");
            this.iStock = c.getColumnIndex("stock_qty");
            this.iUnitName = c.getColumnIndex("unit_name");
        }
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_list, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ProductViewHolder holder, final int position) {
        // Перед доступом к данным курсор перемещается на нужную позицию
        if (cursor != null && cursor.moveToPosition(position)) {

            // If moveToPosition() fails, nothing is bound and the holder keeps what it showed
            // before.
            final long prodID = cursor.getLong(iId);
            final String prodName = cursor.getString(iName);
            final String prodSku = cursor.getString(iSku);
            final String prodUnitName = cursor.getString(iUnitName);

            // Stock is read as text and parsed into BigDecimal, so a decimal quantity never passes
            // through a double.
            final BigDecimal prodStock = AppUtils.parseBigDecimal(cursor.getString(iStock));
            // The unit name is not part of CatalogProductItem, so it is passed to bind()
            // separately.
            final CatalogProductItem item = new CatalogProductItem(prodID, prodName, prodSku, prodStock);

            holder.bind(item, prodUnitName, currency, clickListener);
        }
    }

    /**
     * ViewHolder.
     * Хранит ссылки на View элементы строки для быстрого доступа.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {

        /** Наименование товара. */
        private final TextView tvName;
        /** Артикул товара. */
        private final TextView tvArticle;
        /** Цена товара. */
        private final TextView tvPrice;
        /** Количество товара. */
        private final TextView tvQty;
        /** Ед. измерения товара (количества). */
        private final TextView lblQty;

        /**
         * One builder per holder is reused on every bind. setLength(0) clears it first.
         */
        private final StringBuilder sb = new StringBuilder(32);

        public ProductViewHolder(@NonNull final View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvArticle = view.findViewById(R.id.tvArticle);
            tvPrice = view.findViewById(R.id.tvPrice);
            tvQty = view.findViewById(R.id.tvQty);
            lblQty = view.findViewById(R.id.lblQty);
        }

        /**
         * Привязка данных.
         * @param item Объект информации о товара.
         * @param unitName Наименование единицы измерения.
         * @param currency Валюта.
         * @param listener Обработчик.
         */
        public void bind(final CatalogProductItem item,
                         final String unitName,
                         final String currency,
                         final OnItemClickListener listener) {

            final Context context = itemView.getContext();

            tvName.setText(item.name);

            // Артикул
            // Количество - в зависимости от наличия
            sb.setLength(0);
            // The article line is built even when it will be hidden. A null article gives just the
            // label and a space.
            sb.append(context.getString(R.string.label_article_short))
                    .append(" ")
                    .append((item.article != null) ? item.article : "");
            tvArticle.setText(sb.toString());

            // Если артикула нет, поле скрывается.
            if (item.article == null || item.article.isEmpty()) {
                tvArticle.setVisibility(View.GONE);
            } else {
                tvArticle.setVisibility(View.VISIBLE);
            }

            // Цена не отображается
            tvPrice.setVisibility(View.GONE);

            // Quantity and unit are shown only for stock above zero. For example, "2.5" is shown,
            // while "0", a negative value or null hides both.
            if (item.stockQty != null && item.stockQty.compareTo(BigDecimal.ZERO) > 0) {
                tvQty.setText(AppUtils.formatQty(item.stockQty));
                // Only a null unit name falls back to the default label. An empty string is shown
                // as it is.
                lblQty.setText((unitName == null)
                        ? context.getString(R.string.label_default_unit_name) : unitName);
                tvQty.setVisibility(View.VISIBLE);
                lblQty.setVisibility(View.VISIBLE);
            } else {
                tvQty.setVisibility(View.GONE);
                lblQty.setVisibility(View.GONE);
            }

            // Клик всей строки
            itemView.setOnClickListener(v -> {
                // The listener is set on every bind, so a recycled row reports the product it
                // currently shows.
                if (listener != null) {
                    listener.onItemClick(item);
                }
            });
        }
    }

}
