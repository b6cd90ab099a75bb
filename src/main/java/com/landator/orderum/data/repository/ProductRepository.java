/*
 * Reads product data from the local database using SQL text kept in raw resources. getProductUnits
 * returns a finished list of UnitItem values whose labels come from UnitUtils.
 * getCatalogProductsCursor returns a live cursor built from a LIKE pattern, a category id and an
 * in-stock flag. Errors are logged and turned into an empty list or null rather than thrown.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.data.models.UnitItem;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ProductRepository extends BaseRepository {

    private static final String TAG = ProductRepository.class.getSimpleName();

    public ProductRepository(Context context) {
        super(context);
    }

    /**
     * Rows read before an exception are kept, so the list can be partial; the coefficient is
     * passed both to the label formatter and to the item.
     */
    public List<UnitItem> getProductUnits(long productId) {
        List<UnitItem> list = new ArrayList<>();
        String sql = DbUtils.getRawSql(context, R.raw.product_get_units);

        if (sql.isEmpty()) return list;

        String[] args = { String.valueOf(productId) };
        try (Cursor cursor = getDb().rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                do {
                    int unitId = DbUtils.getCursorInt(cursor, "_id");
                    String unitName = DbUtils.getCursorString(cursor, "name");
                    BigDecimal coefficient = DbUtils.getCursorBigDecimal(cursor, "coefficient");

                    // The label shown to the user combines the unit name with its coefficient.
                    String formattedDisplayName = UnitUtils.formatUnitForSpinner(unitName, coefficient);

                    list.add(new UnitItem(unitId, formattedDisplayName, coefficient));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "getProductUnits error", e);
        }
        return list;
    }

    /**
     * The cursor is returned open and this method never closes it, so the caller owns it and must
     * close it. Null comes back when the query text is empty or when rawQuery throws.
     */
    public Cursor getCatalogProductsCursor(int categoryId, String searchText, boolean isOnlyAvailable) {

        String sql = DbUtils.getRawSql(context, R.raw.product_get_catalog);

        if (sql.isEmpty()) return null;

        // A null or blank search gives the bare "%" pattern, which matches every non-null value.
        // Otherwise the trimmed text is wrapped, so "  tea " becomes "%tea%". Any % or _ the user
        // types keeps its LIKE meaning.
        String query = "%";
        if (searchText != null && !searchText.trim().isEmpty()) {
            query = "%" + searchText.trim() + "%";
        }

        String searchArg = query;
        String searchArgSku = query;
        String categoryArg = String.valueOf(categoryId);
        String onlyAvailableArg = isOnlyAvailable ? "1" : "0";

        // The order must match the placeholders in product_get_catalog: the pattern twice, the
        // category id twice, then the in-stock flag as "1" or "0".
        String[] args = {
                searchArg,
                searchArgSku,
                categoryArg,
                categoryArg,
                onlyAvailableArg
        };

        // There is no try-with-resources here because the cursor has to outlive this method.
        try {
            return getDb().rawQuery(sql, args);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error executing catalog products query", e);
            return null;
        }
    }
}
