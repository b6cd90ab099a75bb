/*
 * Binds a cursor of orders and visits to list rows, each showing the client name, document name,
 * sum with currency, a type icon and a status line, coloured by document state and dimmed for
 * history rows. Column indices are cached from the cursor given to the constructor or to
 * swapCursor, and theme and status colours are resolved once in the constructor. Rows next to
 * child documents get vertical timeline segments, decided by peeking at the next cursor row. In
 * delete mode a row tap toggles the row in selectedItems and reports the count; otherwise the tap
 * goes to onDocumentClick.
 */
package com.landator.orderum.ui.documents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.google.android.material.color.MaterialColors;
import com.landator.orderum.data.models.DocumentState;
import com.landator.orderum.data.repository.DocumentRepository.DocType;
import com.landator.orderum.data.repository.DocumentRepository.DocumentInfo;
import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class DocumentCursorAdapter extends BaseCursorAdapter<DocumentCursorAdapter.DocumentViewHolder> {

    /**
     * Receives row taps made outside delete mode, and the selection count after each toggle made
     * in delete mode.
     */
    public interface OnDocumentClickListener {
        void onDocumentClick(DocumentInfo info, int position);
        void onDocumentSelectionChanged(int selectedCount);
    }

    private OnDocumentClickListener listener;
    private boolean isDeleteMode = false;
    /**
     * Selection is keyed by DocumentInfo rather than by position, so membership depends on how
     * DocumentInfo defines equals and hashCode.
     */
    private final Set<DocumentInfo> selectedItems = new HashSet<>();

    // Кэшированные индексы
    private int colId, colType, colName, colDocName, colSum, colDelivery, colArchDate, colState, colIsHistory ,colIsChild, colSortDate;

    /**
     * Passed to AppUtils.formatWithCurrency for each row's sum.
     */
    private final String currency;

    private final int colorSurfaceContainer;
    private final int colorOnSurface;
    private final int colorOnSurfaceVariant;
    private final int colorStatusSent;
    private final int colorStatusPending;
    private final int colorStatusError;
    private final int colorErrorContainer;
    private final int colorOnErrorContainer;

    public DocumentCursorAdapter(Context context, String currency, Cursor cursor) {
        super(cursor);
        this.currency = currency;

        // MaterialColors.getColor returns the fallback 0 when the theme lacks the attribute, and a
        // colour of 0 is fully transparent.
        this.colorSurfaceContainer = MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurfaceContainer, 0);
        this.colorOnSurface = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurface, 0);
        this.colorOnSurfaceVariant = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant, 0);

        // The status colours come from the colour resources, not from the theme.
        this.colorStatusSent = ContextCompat.getColor(context, R.color.doc_status_sent);
        this.colorStatusPending = ContextCompat.getColor(context, R.color.doc_status_pending);
        this.colorStatusError = ContextCompat.getColor(context, R.color.doc_status_error);

        this.colorErrorContainer = MaterialColors.getColor(context, com.google.android.material.R.attr.colorErrorContainer, 0);
        this.colorOnErrorContainer = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnErrorContainer, 0);

        // Indices are read now so the first bind can use them; with a null cursor they stay at 0
        // until swapCursor supplies one.
        updateColumnIndices(cursor);
    }

    private void updateColumnIndices(Cursor cursor) {
        // With a null or closed cursor, the previously cached indices stay unchanged.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Required columns throw IllegalArgumentException when absent, so a query that lacks any
        // of them fails here rather than during binding.
        colId = cursor.getColumnIndexOrThrow("_id");
        colType = cursor.getColumnIndexOrThrow("doc_type");
        colName = cursor.getColumnIndexOrThrow("name");
        colDocName = cursor.getColumnIndexOrThrow("doc_name");
        colSum = cursor.getColumnIndexOrThrow("doc_sum");
        colDelivery = cursor.getColumnIndexOrThrow("doc_delivery");
        colArchDate = cursor.getColumnIndexOrThrow("archive_date");
        colState = cursor.getColumnIndexOrThrow("archive");
        colIsHistory = cursor.getColumnIndexOrThrow("is_history");
        // is_child and sort_date are optional: getColumnIndex returns -1 when they are missing,
        // and onBindViewHolder then skips the timeline logic.
        colIsChild = cursor.getColumnIndex("is_child");
        colSortDate = cursor.getColumnIndex("sort_date");
    }

    @Override
    public void changeCursor(Cursor newCursor) {
        super.changeCursor(newCursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indices are refreshed before the base class takes the new cursor, so they match it when
        // rows bind again.
        updateColumnIndices(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * Применяет визуальные стили к карточке с учетом статуса документа и признака истории.
     */
    private void applyRowStyle(DocumentViewHolder holder, boolean isSelected, int state, boolean isHistory) {

        // Если документ в истории — приглушаем его (65% непрозрачность)
        float historyAlpha = isHistory ? 0.65f : 1f;

        // Применяем настроенную прозрачность ко всем элементам внутри карточки
        holder.ivDocType.setAlpha(historyAlpha);
        // Alpha is set on every bind, with 1 for non-history rows, so a recycled holder does not
        // stay dimmed from a previous history row.
        holder.tvDocClient.setAlpha(historyAlpha);
        holder.tvDocNumber.setAlpha(historyAlpha);
        holder.tvDocSum.setAlpha(historyAlpha);
        holder.tvDocExtraInfo.setAlpha(historyAlpha);
        holder.cbSelect.setAlpha(historyAlpha);
        holder.vTimelineTop.setAlpha(historyAlpha);
        holder.vTimelineBottom.setAlpha(historyAlpha);

        // Both branches set the background, icon tint, text colours and checkbox tint, so a
        // recycled holder keeps none of its previous row's styling.
        if (isSelected) {
            // Состояние выбранного элемента (удаление)
            holder.itemView.setBackgroundColor(colorErrorContainer);
            holder.ivDocType.setColorFilter(colorOnErrorContainer);
            holder.tvDocClient.setTextColor(colorOnErrorContainer);
            holder.tvDocNumber.setTextColor(colorOnErrorContainer);
            holder.tvDocSum.setTextColor(colorOnErrorContainer);
            holder.tvDocExtraInfo.setTextColor(colorOnErrorContainer);

            ColorStateList selectionList = ColorStateList.valueOf(colorOnErrorContainer);
            holder.cbSelect.setButtonTintList(selectionList);
            holder.cbSelect.setTextColor(colorOnErrorContainer);
        } else {
            // Базовое состояние карточки
            holder.itemView.setBackgroundColor(colorSurfaceContainer);
            holder.tvDocClient.setTextColor(colorOnSurface);
            holder.tvDocNumber.setTextColor(colorOnSurfaceVariant);
            holder.tvDocSum.setTextColor(colorOnSurface);

            // Цвет иконки и информационного текста берется от статуса
            int statusColor = resolveStatusColor(state);
            holder.ivDocType.setColorFilter(statusColor);
            holder.tvDocExtraInfo.setTextColor(statusColor);

            // Чекбокс в обычном состоянии
            ColorStateList defaultList = ColorStateList.valueOf(colorOnSurfaceVariant);
            holder.cbSelect.setButtonTintList(defaultList);
            holder.cbSelect.setTextColor(colorOnSurfaceVariant);
        }
    }

    /**
     * Сопоставляет код состояния из БД с конкретным цветом.
     */
    private int resolveStatusColor(int state) {
        // Only the sent, pending and error states get their own colour; EDITING, EXPIRED and any
        // other code fall back to colorOnSurfaceVariant.
        switch (state) {
            case DocumentState.SYNCED: // Отправлен
                return colorStatusSent;
            case DocumentState.READY_TO_SYNC: // В ожидании
                return colorStatusPending;
            case DocumentState.SYNC_ERROR: // Ошибка
                return colorStatusError;
            default:
                return colorOnSurfaceVariant;
        }
    }

    private String getStatusText(Context context, int state) {
        // EDITING and unknown codes yield an empty string, which joinExtraInfo treats as no
        // status.
        switch (state) {
            case DocumentState.EDITING:
                return "";
            case DocumentState.SYNCED:
                return context.getString(R.string.doc_status_sent);
            case DocumentState.READY_TO_SYNC:
                return context.getString(R.string.doc_status_pending);
            case DocumentState.SYNC_ERROR:
                return context.getString(R.string.doc_status_error);
            case DocumentState.EXPIRED:
                return context.getString(R.string.doc_status_expired);
            default:
                return "";
        }
    }

    /**
     * Example: status S with extra X gives "S <separator> X"; an empty status with X gives X; S
     * with an empty extra gives S; an empty status with a null extra gives an empty string.
     */
    private String joinExtraInfo(Context context, String statusText, String additionalInfo) {
        // Если статус пуст, возвращаем только доп. инфо
        if (statusText == null || statusText.isEmpty()) {
            return additionalInfo == null ? "" : additionalInfo;
        }

        // Если доп. инфо нет, возвращаем только статус
        if (additionalInfo == null || additionalInfo.isEmpty()) {
            return statusText;
        }

        // Если есть оба, соединяем через разделитель
        return statusText + " " + context.getString(R.string.text_separator) + " " + additionalInfo;
    }

    /**
     * The status text comes first, then "delivery label: value" when a delivery is present; for
     * example, SYNCED with no delivery gives only the sent text.
     */
    private String buildOrderExtraInfo(Context context, int state, String delivery) {
        String statusText = getStatusText(context, state);

        String extraText;
        if (delivery == null || delivery.isEmpty()) {
            extraText = "";
        } else {
            extraText = context.getString(R.string.label_doc_delivery) + ": " + delivery;
        }

        return joinExtraInfo(context, statusText, extraText);
    }

    /**
     * A visit being edited shows the in-progress label whatever the date; in other states the
     * status text stands alone, and it is empty for unknown codes.
     */
    private String buildVisitExtraInfo(Context context, int state, String archDate) {
        if (state == DocumentState.EDITING) {
            return context.getString(R.string.label_doc_in_progress);
        }

        String statusText = getStatusText(context, state);

        // Дата добавляется только для state == 1
        if (state == DocumentState.SYNCED && archDate != null && !archDate.isEmpty()) {
            return statusText + ": " + archDate;
        }

        return statusText;
    }

    public void setOnDocumentClickListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinding happens only on an actual change: all rows refresh so checkboxes appear or
     * disappear, and leaving delete mode empties the selection first so no row is drawn as
     * selected.
     */
    public void setDeleteMode(boolean isDeleteMode) {
        if (this.isDeleteMode != isDeleteMode) {
            this.isDeleteMode = isDeleteMode;
            if (!isDeleteMode) selectedItems.clear();
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    public boolean isDeleteMode() { return isDeleteMode; }

    /**
     * Flips membership, rebinds only that row to restyle it, then reports the new count to the
     * listener.
     */
    public void toggleSelection(DocumentInfo info, int position) {
        if (selectedItems.contains(info)) selectedItems.remove(info);
        else selectedItems.add(info);
        notifyItemChanged(position);
        if (listener != null) listener.onDocumentSelectionChanged(selectedItems.size());
    }

    /**
     * Returns the adapter's own set, not a copy, so later toggles show through and changes made by
     * the caller alter what the adapter draws.
     */
    public Set<DocumentInfo> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document_list, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {

        // No binding happens when there is no cursor or the position lies outside it, so the
        // holder keeps its previous contents.
        if (cursor == null || !cursor.moveToPosition(position)) return;

        Context ctx = holder.itemView.getContext();

        // Reads use the indices cached by updateColumnIndices, so those indices must belong to the
        // current cursor.
        long id = DbUtils.getCursorLong(cursor, colId);
        int type = DbUtils.getCursorInt(cursor, colType);
        // Type 1 is an order; any other value is treated as a visit.
        DocType docType = type == 1 ? DocType.ORDER : DocType.VISIT;
        // Stored on the holder so the click listener can act on this row's document without
        // touching the cursor.
        holder.currentInfo = new DocumentInfo(id, docType);

        String name = DbUtils.getCursorString(cursor, colName);
        String docName = DbUtils.getCursorString(cursor, colDocName);
        String delivery = DbUtils.getCursorString(cursor, colDelivery);
        String archDate = DbUtils.getCursorString(cursor, colArchDate);
        int state = DbUtils.getCursorInt(cursor, colState);

        // Читаем флаг истории, если колонка доступна
        boolean isHistory = colIsHistory != -1 && DbUtils.getCursorInt(cursor, colIsHistory) == 1;

        // Общие поля
        holder.tvDocClient.setText(name);
        BigDecimal sum = DbUtils.getCursorBigDecimal(cursor, colSum);
        holder.tvDocSum.setText(AppUtils.formatWithCurrency(sum, currency));

        // Логика заполнения данных в зависимости от типа документа
        if (docType == DocType.ORDER) {

            // Формируем иконку типа документа (Заказ)
            holder.ivDocType.setImageResource(R.drawable.ic_shopping_cart_24);

            // Данные заказа
            holder.tvDocNumber.setText(docName);
            holder.tvDocExtraInfo.setText(buildOrderExtraInfo(ctx, state, delivery));

        } else { // Посещение

            // Формируем иконку типа документа (Посещение)
            holder.ivDocType.setImageResource(R.drawable.ic_footprint_24);

            // Данные посещения
            holder.tvDocNumber.setText(docName);
            holder.tvDocExtraInfo.setText(buildVisitExtraInfo(ctx, state, archDate));

        }

        // Both segments are hidden first so a recycled holder does not keep segments from its
        // previous row.
        holder.vTimelineTop.setVisibility(View.GONE);
        holder.vTimelineBottom.setVisibility(View.GONE);

        // Timeline segments are drawn only when the cursor carries sort_date. A child row
        // always gets the top segment. Child rows and visits get the bottom segment only when
        // the next row is a child.
        boolean hasSortDate = colSortDate != -1;
        boolean isChild = colIsChild != -1 && DbUtils.getCursorInt(cursor, colIsChild) == 1;

        // Example for rows visit, child, child, order: the visit gets a bottom segment, the first
        // child gets top and bottom, and the second child gets only the top because an order
        // follows.
        if (hasSortDate) {
            if (isChild) {
                // Дочерний документ: линия сверху всегда
                holder.vTimelineTop.setVisibility(View.VISIBLE);

                // Peeks at the next row to see whether it is a child; when that row exists,
                // moveToPrevious returns the cursor to the bound position.
                boolean hasNextItem = cursor.moveToNext();
                boolean nextIsChild = false;
                if (hasNextItem) {
                    nextIsChild = (colIsChild != -1 && DbUtils.getCursorInt(cursor, colIsChild) == 1);
                    cursor.moveToPrevious(); // Возвращаем курсор на место
                }

                // Рисуем кишку вниз, если следующим идет дочерний документ
                if (nextIsChild) {
                    holder.vTimelineBottom.setVisibility(View.VISIBLE);
                }
            } else if (docType == DocType.VISIT) {
                // Обычное посещение
                boolean nextIsChild = false;
                // Same peek as for child rows; an order that is not a child gets no segments at
                // all.
                boolean hasNextItem = cursor.moveToNext();

                if (hasNextItem) {
                    nextIsChild = (colIsChild != -1 && DbUtils.getCursorInt(cursor, colIsChild) == 1);
                    cursor.moveToPrevious();
                }

                // Линия вниз, если следующим идет дочерний документ
                if (nextIsChild) {
                    holder.vTimelineBottom.setVisibility(View.VISIBLE);
                }
            }
        }

        // Selection is looked up with the DocumentInfo just built for this row, so a row stays
        // selected when its holder is rebound.
        boolean isSelected = selectedItems.contains(holder.currentInfo);
        updateVisualState(holder, isSelected, state, isHistory);
    }

    private void updateVisualState(DocumentViewHolder holder, boolean isSelected, int state, boolean isHistory) {
        // The checkbox shows only in delete mode, and it is checked only for rows selected while
        // that mode is on.
        holder.cbSelect.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        holder.cbSelect.setChecked(isDeleteMode && isSelected);
        applyRowStyle(holder, isSelected, state, isHistory);
    }

    // VIEW HOLDER

    class DocumentViewHolder extends RecyclerView.ViewHolder {

        ImageView ivDocType;

        TextView tvDocClient;
        TextView tvDocNumber;
        TextView tvDocExtraInfo;
        TextView tvDocSum;

        CheckBox cbSelect;

        View vTimelineTop;
        View vTimelineBottom;

        /**
         * Set on each bind and null until the holder is first bound, which the click handler
         * checks.
         */
        DocumentInfo currentInfo;

        DocumentViewHolder(View v) {
            super(v);

            cbSelect = v.findViewById(R.id.cbSelect);

            ivDocType = v.findViewById(R.id.ivDocType);

            tvDocClient = v.findViewById(R.id.tvDocClient);
            tvDocNumber = v.findViewById(R.id.tvDocNumber);
            tvDocExtraInfo = v.findViewById(R.id.tvDocExtraInfo);

            tvDocSum = v.findViewById(R.id.tvDocSum);

            // The checkbox takes neither clicks nor focus, so the row's own click listener below
            // handles the toggling.
            cbSelect.setClickable(false);
            cbSelect.setFocusable(false);

            vTimelineTop = v.findViewById(R.id.vTimelineTop);
            vTimelineBottom = v.findViewById(R.id.vTimelineBottom);

            v.setOnClickListener(view -> {
                // NO_POSITION comes back when the holder has no valid adapter position, for
                // example while the row is being removed, and such taps are ignored.
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && currentInfo != null) {
                    if (isDeleteMode) {
                        toggleSelection(currentInfo, pos);
                    } else {
                        if (listener != null) listener.onDocumentClick(currentInfo, pos);
                    }
                }
            });
        }
    }
}
