/*
 * Displays one level of product categories in a RecyclerView and reports two kinds of taps to a
 * listener given at construction. As a ListAdapter it takes whole lists through submitList and
 * uses CategoryDiffCallback to update only changed rows: rows are matched by id, and a matched row
 * is rebound only when its name or child flag changes. onBindViewHolder passes each item and the
 * shared listener to ViewHolder.bind. bind wires a row tap to onCategorySelect and, only for
 * categories with children, an icon tap to onCategoryOpen.
 */
package com.landator.orderum.ui.products;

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
import com.landator.orderum.data.models.ProdCategoryItem;

import java.util.Objects;

/**
 * Адаптер GUI для списка категорий товаров.
 */
public class ProdCategoryAdapter extends ListAdapter<ProdCategoryItem, ProdCategoryAdapter.ViewHolder> {

    /** Интерфейс для обработки сообщений о событиях списка. */
    public interface OnCategoryClickListener {
        /**
         * Выбор категории.
         * @param category Объект категории.
         */
        void onCategorySelect(final ProdCategoryItem category);

        /**
         * Открыть вложенные категории.
         * @param category Объект категории.
         */
        void onCategoryOpen(final ProdCategoryItem category);
    }

    /** Объект-слушатель для обработки событий. */
    private final OnCategoryClickListener listener;

    /**
     * Конструктор класса.
     * @param listener Объект-слушатель для обработки событий.
     */
    public ProdCategoryAdapter(final OnCategoryClickListener listener) {
        super(new CategoryDiffCallback());
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_prod_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // getItem reads from the list last submitted. The listener may be null, and bind checks
        // for that before each call.
        ProdCategoryItem current = getItem(position);
        holder.bind(current, listener);
    }

    /**
     * ViewHolder для хранения view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        /** Название (текст). */
        private final TextView tvName;

        /** Признак вложенности (иконка). */
        private final ImageView btnMore;

        /**
         * Конструктор класса.
         * @param view View макета.
         */
        public ViewHolder(@NonNull final View view) {
            super(view);
            this.tvName = view.findViewById(R.id.categoryName);
            this.btnMore = view.findViewById(R.id.imageMore);
        }

        /**
         * Привязка данных к View.
         * @param item Объект категории.
         * @param listener Слушатель.
         */
        public void bind(final ProdCategoryItem item, final OnCategoryClickListener listener) {
            this.tvName.setText(item.name);

            // A recycled holder may have shown a category with children before, so both branches
            // set the icon's visibility and its click listener explicitly.
            if (item.hasChildren) {
                this.btnMore.setVisibility(View.VISIBLE);
                this.btnMore.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onCategoryOpen(item);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
                // children keep the same layout.
                this.btnMore.setVisibility(View.INVISIBLE);
                // Clearing the listener leaves no handler bound to an item this holder showed
                // earlier.
                this.btnMore.setOnClickListener(null);
            }

            // The whole row selects the category, while only the icon opens its children.
            this.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCategorySelect(item);
                }
            });
        }
    }

    /**
     * Компаратор для сравнения объектов категорий.
     */
    static class CategoryDiffCallback extends DiffUtil.ItemCallback<ProdCategoryItem> {

        @Override
        public boolean areItemsTheSame(@NonNull final ProdCategoryItem oldItem,
                                       @NonNull final ProdCategoryItem newItem) {
            // Identity is the category id, so a row whose id stays in the new list is treated as
            // the same row even if its name changed.
            return oldItem.id == newItem.id;
        }

        @Override
        public boolean areContentsTheSame(@NonNull final ProdCategoryItem oldItem,
                                          @NonNull final ProdCategoryItem newItem) {
            // Only the name and the child flag are compared because bind shows only those; a
            // change in any other field does not rebind the row.
            return Objects.equals(oldItem.name, newItem.name)
                    && oldItem.hasChildren == newItem.hasChildren;
        }
    }
}
