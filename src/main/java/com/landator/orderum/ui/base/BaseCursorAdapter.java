package com.landator.orderum.ui.base;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base adapter exposing common cursor management for RecyclerView.
 */
public abstract class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor cursor;

    public BaseCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so binding never reads from it.
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     * The old cursor is NOT closed by this method; callers must close it if needed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            // Passing the current cursor returns null, so changeCursor cannot close a cursor that
            // is still bound.
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Change the cursor and close the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        // Only a cursor that was actually replaced and is still open gets closed.
        if (old != null && !old.isClosed() && old != newCursor) {
            old.close();
        }
    }
}
