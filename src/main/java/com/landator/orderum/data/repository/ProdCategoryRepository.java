/*
 * Reads product categories from the local SQLite database using SQL text loaded from raw
 * resources, and turns the rows into ProdCategoryItem objects. Each method loads its query, binds
 * the category id as a single string argument, lets try-with-resources close the cursor, and logs
 * exceptions rather than throwing them. On failure it returns an empty list, 0 or null.
 * getProdCategories lists the rows for one parent, getParentId looks up one category's parent, and
 * getCategoryFullInfo joins a path query's names into one label.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.data.models.ProdCategoryItem;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class ProdCategoryRepository extends BaseRepository {

    private static final String TAG = ProdCategoryRepository.class.getSimpleName();

    public ProdCategoryRepository(Context context) {
        super(context);
    }

    /**
     * The fourth constructor argument is true only when child_count is positive: a row with
     * child_count 3 gives true, and 0 gives false.
     */
    public List<ProdCategoryItem> getProdCategories(int parentId) {
        List<ProdCategoryItem> items = new ArrayList<>();
        String sql = DbUtils.getRawSql(context, R.raw.product_get_categories);

        // With no query text the method returns the empty list without touching the database.
        if (sql == null) return items;

        String[] params = { String.valueOf(parentId) };

        // If an exception is thrown partway through the loop, the rows already added stay in the
        // list, so the result can be partial.
        try (Cursor cursor = getDb().rawQuery(sql, params)) {
            if (cursor.moveToFirst()) {
                do {
                    int id = DbUtils.getCursorInt(cursor, "_id");
                    String name = DbUtils.getCursorString(cursor, "name");
                    int parentResultId = DbUtils.getCursorInt(cursor, "parent_id");
                    int childCount = DbUtils.getCursorInt(cursor, "child_count");

                    items.add(new ProdCategoryItem(id, parentResultId, name, childCount > 0));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error loading prod categories", e);
        }

        return items;
    }

    /**
     * 0 is returned when the query text is null, when no row matches and when the query throws, so
     * the value alone does not tell these cases apart.
     */
    public int getParentId(int categoryId) {
        String sql = DbUtils.getRawSql(context, R.raw.category_get_info);
        if (sql == null) return 0;

        int parentId = 0;
        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(categoryId)})) {
            // Only the first row is read; any further rows are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                parentId = DbUtils.getCursorInt(cursor, "parent_id");
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error getting parent id", e);
        }
        return parentId;
    }

    /**
     * Returns null when the query text is null, when no row comes back or when the query throws.
     * The item is only built after the loop, so an exception mid-loop also yields null.
     */
    public ProdCategoryItem getCategoryFullInfo(int categoryId) {
        String sql = DbUtils.getRawSql(context, R.raw.category_get_path);

        if (sql == null) return null;

        StringBuilder fullPathBuilder = new StringBuilder();
        ProdCategoryItem resultItem = null;
        int parentId = 0;

        try (Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(categoryId)})) {
            if (cursor.moveToFirst()) {
                do {
                    String name = DbUtils.getCursorString(cursor, "name");
                    // The separator goes only between names, so rows "A", "B", "C" give "A / B /
                    // C" with no leading " / ", in the order the query returns them.
                    if (fullPathBuilder.length() > 0) {
                        fullPathBuilder.append(" / ");
                    }
                    fullPathBuilder.append(name);

                    // This is overwritten on every row, so the item gets the parent_id of the last
                    // row read.
                    parentId = DbUtils.getCursorInt(cursor, "parent_id");
                } while (cursor.moveToNext());

                String fullDescription = fullPathBuilder.toString();
                // The flag is always false here, whatever children the category has.
                resultItem = new ProdCategoryItem(categoryId, parentId, fullDescription, false);
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error getting category full info", e);
        }
        return resultItem;
    }
}
