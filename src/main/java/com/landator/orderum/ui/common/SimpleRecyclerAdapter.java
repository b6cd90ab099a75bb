/*
 * Displays a list of SpinnerItem rows in a caller-chosen row layout and reports taps through
 * OnItemClickListener. When a new list is submitted, ListAdapter uses SpinnerDiffCallback to
 * compute row changes. Items match by id, and a matched item counts as unchanged when its name and
 * icon are the same. The row layout may use either the app's text1 id or the platform's, and the
 * icon view is optional.
 */
package com.landator.orderum.ui.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.ui.common.models.SpinnerItem;

import java.util.Objects;

public class SimpleRecyclerAdapter extends ListAdapter<SpinnerItem, SimpleRecyclerAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(SpinnerItem item);
    }

    private final int layoutResId;
    private final OnItemClickListener listener;

    public SimpleRecyclerAdapter(int layoutResId, @NonNull OnItemClickListener listener) {
        super(new SpinnerDiffCallback());
        this.layoutResId = layoutResId;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(getItem(position), listener);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text1;
        final ImageView imgIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looks for the app's text1 first and falls back to the platform id, so both custom
            // and stock row layouts work; the view may still be null.
            TextView tv = itemView.findViewById(R.id.text1);
            if (tv == null) {
                tv = itemView.findViewById(android.R.id.text1);
            }
            this.text1 = tv;

            this.imgIcon = itemView.findViewById(R.id.imgIcon);
        }

        void bind(SpinnerItem item, OnItemClickListener listener) {
            if (text1 != null) text1.setText(item.name);
            
            if (imgIcon != null) {
                // Icon resource 0 means no icon, and GONE hides the view so it takes no space.
                if (item.iconRes != 0) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageResource(item.iconRes);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }
            }
            
            // The click listener is set again on each bind, so a recycled row reports the item it
            // currently shows.
            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }

    static class SpinnerDiffCallback extends DiffUtil.ItemCallback<SpinnerItem> {
        @Override
        public boolean areItemsTheSame(@NonNull SpinnerItem oldItem, @NonNull SpinnerItem newItem) {
            // Identity uses the id only; a changed name or icon under the same id rebinds the
            // existing row instead of replacing it.
            return oldItem.id == newItem.id;
        }
        @Override
        public boolean areContentsTheSame(@NonNull SpinnerItem oldItem, @NonNull SpinnerItem newItem) {
            return Objects.equals(oldItem.name, newItem.name) && oldItem.iconRes == newItem.iconRes;
        }
    }
}
