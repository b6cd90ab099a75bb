/*
 * Binds the rows of a cursor to RecyclerView items by pairing each entry of fromColumns with the
 * view id at the same index in toViews. For each bound position the cursor is moved to that row.
 * Each mapped column is offered first to an optional ViewBinder, and if unhandled it is written as
 * text into a TextView. The row's "_id" is captured and passed to the click and long-click
 * listeners. View lookups are cached per holder, so findViewById normally runs once per id.
 */
package com.landator.orderum.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.ui.base.BaseCursorAdapter;
import com.landator.orderum.utils.system.DbUtils;

public class CursorRecyclerAdapter extends BaseCursorAdapter<CursorRecyclerAdapter.UniversalViewHolder> {

    public interface OnItemClickListener { void onItemClick(long id, int position); }
    public interface OnItemLongClickListener { void onItemLongClick(View view, long id, int position); }
    public interface ViewBinder { boolean setViewValue(View view, Cursor cursor, int columnIndex); }

    private int layoutId;
    private String[] fromColumns;
    private int[] toViews;
    private Context context;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private ViewBinder viewBinder;

    /**
     * fromColumns and toViews are read pairwise by index in onBindViewHolder, so fromColumns needs
     * at least as many entries as toViews; any extra columns are ignored.
     */
    public CursorRecyclerAdapter(Context context, int layoutId, Cursor cursor, String[] fromColumns, int[] toViews) {
        super(cursor);
        this.context = context;
        this.layoutId = layoutId;
        this.fromColumns = fromColumns;
        this.toViews = toViews;
    }

    public void setOnItemClickListener(OnItemClickListener l) { this.itemClickListener = l; }
    public void setOnItemLongClickListener(OnItemLongClickListener l) { this.itemLongClickListener = l; }
    public void setViewBinder(ViewBinder binder) { this.viewBinder = binder; }

    @NonNull
    @Override
    public UniversalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new UniversalViewHolder(view);
    }

    @SuppressLint("Range")
    @Override
    public void onBindViewHolder(@NonNull UniversalViewHolder holder, int position) {
        // A null cursor, or a position the cursor cannot move to, leaves the holder showing
        // whatever it was last bound to.
        if (cursor == null || !cursor.moveToPosition(position)) return;

        // The id is read while the cursor sits on this row and is captured by the listeners below,
        // because the cursor will have moved to other rows by the time a click arrives.
        final long itemId = DbUtils.getCursorLong(cursor, "_id");

        for (int i = 0; i < toViews.length; i++) {
            int viewId = toViews[i];
            String columnName = fromColumns[i];
            View view = holder.getView(viewId);

            int columnIndex = cursor.getColumnIndex(columnName);
            // Columns missing from the cursor are skipped, so their views keep the content of the
            // row this holder showed before.
            if (columnIndex == -1) continue;

            // A binder returning true suppresses the default text binding, and returning false
            // still lets TextViews be filled; non-TextView views get content only from the binder.
            boolean handled = false;
            if (viewBinder != null) {
                handled = viewBinder.setViewValue(view, cursor, columnIndex);
            }

            if (!handled && view instanceof TextView) {
                // Null column values become empty text, so a recycled view does not keep the
                // previous row's text.
                String value = cursor.getString(columnIndex);
                ((TextView) view).setText(value != null ? value : "");
            }
        }

        // Holders are recycled, so the click listener and clickable state are set or cleared on
        // every bind instead of once at creation.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    // getAdapterPosition reports the holder's position at click time, which can
                    // differ from the bound position after changes and can be
                    // RecyclerView.NO_POSITION.
                    itemClickListener.onItemClick(itemId, holder.getAdapterPosition());
                }
            });
            holder.itemView.setClickable(true);
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }

        // The long-click listener is always installed, but it returns false when no listener is
        // registered, so the event is not consumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, itemId, holder.getAdapterPosition());
                return true;
            }
            return false;
        });
    }

    static class UniversalViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keyed by view id; a null result from findViewById is stored too, but get returns null
         * for it, so that id is looked up again on each call.
         */
        private SparseArray<View> cachedViews = new SparseArray<>();

        public UniversalViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            View v = cachedViews.get(id);
            if (v == null) {
                v = itemView.findViewById(id);
                cachedViews.put(id, v);
            }
            return v;
        }
    }
}
