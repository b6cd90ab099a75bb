/*
 * Displays sync log entries in a RecyclerView from an in-memory list that grows one entry at a
 * time and is emptied in one step. Each row shows the time and the message, with an icon tinted
 * for an error, a success or plain info. Rows that carry details expand and collapse on tap, and
 * the expanded flag is kept on the item itself. Theme colors and two strings are resolved once in
 * the constructor. getAllLogsAsText turns the same list into plain text for sharing.
 */
package com.landator.orderum.ui.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.landator.orderum.R;
import com.landator.orderum.data.models.SyncLogItem;

import java.util.ArrayList;
import java.util.List;

public class SyncLogAdapter extends RecyclerView.Adapter<SyncLogAdapter.LogViewHolder> {

    /**
     * addLog fills this list and clearLogs empties it; the activity calls both from its observer
     * and its click handlers on the main thread.
     */
    private final List<SyncLogItem> logs = new ArrayList<>();
    private final int colorError;
    private final int colorPrimary;
    private final int colorOnSurface;
    private final int colorOutline;
    private final String logHeader;
    private final String techDetailsLabel;

    /**
     * Colors and strings are resolved once here, so bind only applies stored ints. A theme
     * attribute that does not resolve yields 0.
     */
    public SyncLogAdapter(Context context) {
        // Предзагружаем цвета при создании адаптера, чтобы не грузить поток при рендеринге
        this.colorError = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorError, 0);
        this.colorPrimary = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorPrimary, 0);
        this.colorOnSurface = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurface, 0);
        this.colorOutline = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOutline, 0);
        this.logHeader = context.getString(R.string.sync_log_header);
        this.techDetailsLabel = context.getString(R.string.sync_log_tech_details);
    }

    public void addLog(SyncLogItem item) {
        logs.add(item);
        // After the add, the new item sits at size - 1; for example, the fourth entry is inserted
        // at position 3.
        notifyItemInserted(logs.size() - 1);
    }

    public void clearLogs() {
        // The count must be read before clear. Otherwise notifyItemRangeRemoved would get 0 and
        // the RecyclerView would keep stale rows. For an empty list the range is 0.
        int count = logs.size();
        logs.clear();
        notifyItemRangeRemoved(0, count);
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        holder.bind(logs.get(position));
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * The output is the header, a blank line, then per entry "[time] message", an optional
     * indented line of the details label and details, and a closing blank line.
     */
    public String getAllLogsAsText() {
        if (logs.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(logHeader).append("\n\n");

        for (SyncLogItem item : logs) {
            sb.append("[").append(item.time).append("] ");
            sb.append(item.message).append("\n");

            // Если есть технические детали, добавляем их с отступом
            if (item.details != null && !item.details.isEmpty()) {
                sb.append("   ").append(techDetailsLabel).append(" ")
                        .append(item.details).append("\n");
            }
            // Each entry ends with an extra newline, so entries are separated by one empty line.
            sb.append("\n");
        }

        return sb.toString();
    }

    class LogViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivLogIcon;
        private final TextView tvLogMessage;
        private final TextView tvLogTime;
        private final ImageView ivExpand;
        private final LinearLayout layoutDetails;
        private final TextView tvLogDetails;

        LogViewHolder(@NonNull View itemView) {
            super(itemView);
            ivLogIcon = itemView.findViewById(R.id.ivLogIcon);
            tvLogMessage = itemView.findViewById(R.id.tvLogMessage);
            tvLogTime = itemView.findViewById(R.id.tvLogTime);
            ivExpand = itemView.findViewById(R.id.ivExpand);
            layoutDetails = itemView.findViewById(R.id.layoutDetails);
            tvLogDetails = itemView.findViewById(R.id.tvLogDetails);
        }

        /**
         * Holders are recycled between rows, so every view touched here is set in each branch and
         * nothing is carried over from the previous item.
         */
        void bind(SyncLogItem item) {
            // 1. Основной текст и время
            tvLogMessage.setText(item.message);
            tvLogTime.setText(item.time);

            // 2. Красивое оформление через Material Colors
            if (item.isError) {
                // The error branch comes first: a message flagged both as error and as success
                // gets the error icon and color.
                ivLogIcon.setImageResource(R.drawable.ic_error_24);
                ivLogIcon.setColorFilter(colorError);
                tvLogMessage.setTextColor(colorError);
            } else if (item.isSuccess) {
                ivLogIcon.setImageResource(R.drawable.ic_check_circle_24);
                ivLogIcon.setColorFilter(colorPrimary);
                tvLogMessage.setTextColor(colorOnSurface);
            } else {
                ivLogIcon.setImageResource(R.drawable.ic_info_24);
                ivLogIcon.setColorFilter(colorOutline);
                tvLogMessage.setTextColor(colorOnSurface);
            }

            // 3.EXPANDABLE LOG
            if (item.details != null && !item.details.isEmpty()) {
                ivExpand.setVisibility(View.VISIBLE);
                tvLogDetails.setText(item.details);

                // Если запись раскрыта, то показываем детали и стрелку вверх, иначе скрываем и вниз
                if (item.isExpanded) {
                    layoutDetails.setVisibility(View.VISIBLE);
                    ivExpand.setRotation(180f);
                } else {
                    layoutDetails.setVisibility(View.GONE);
                    ivExpand.setRotation(0f);
                }

                // The expanded state lives on the SyncLogItem, not on the holder, so it survives
                // scrolling and recycling. notifyItemChanged rebinds the row, which applies the
                // new visibility and arrow rotation.
                itemView.setOnClickListener(v -> {
                    item.isExpanded = !item.isExpanded;
                    notifyItemChanged(getBindingAdapterPosition());
                });
            } else {
                // Если деталей нет, скрываем стрелочку
                ivExpand.setVisibility(View.GONE);
                layoutDetails.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled holder from toggling a row that has no
                // details.
                itemView.setOnClickListener(null);
            }
        }
    }
}
