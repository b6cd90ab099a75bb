/*
 * Builds the bound argument arrays for the client queries and runs them, returning raw cursors to
 * the caller. getClients picks the route or the standard SQL resource and fills a long positional
 * argument array whose order must match that SQL. The detail methods each run one resource query
 * with the client id or a date. Errors from rawQuery are not caught here and reach the caller.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.util.Calendar;

@SuppressWarnings("UnusedReturnValue")
public class ClientRepository extends BaseRepository {

    public ClientRepository(Context context) {
        super(context);
    }

    /**
     * Route mode needs both the flag and a date. Otherwise the standard query runs for today over
     * all clients.
     */
    public Cursor getClients(String searchQuery, long categoryId, boolean isRouteFilter, Calendar dateSelected, int intVisit, int intPayment, int intSort, boolean isDescending) {
        String searchPattern = "";
        String isSearchNotEmpty = "";
        String strVisit = String.valueOf(intVisit);
        String strPayment = String.valueOf(intPayment);
        String strSort = String.valueOf(intSort);
        // Sort direction travels as text: true binds "1", false binds "0".
        String strDescending = isDescending ? "1" : "0";

        String strDate;
        String strCategory;


        // A null, blank or whitespace-only query leaves both the pattern and the flag as empty
        // strings; otherwise the text is trimmed, upper-cased and wrapped in wildcards, so " tea "
        // becomes "%TEA%" with flag "1".
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            searchPattern = "%" + searchQuery.trim().toUpperCase() + "%";
            isSearchNotEmpty = "1";
        }

        if (isRouteFilter && dateSelected != null) {
            // Режим Маршрута
            String rawSql = DbUtils.getRawSql(context, R.raw.client_get_route);
            // The selected day is formatted with the short SQL date format, and that one string
            // fills all four date placeholders.
            strDate = DateUtils.dateToStrSqlShort(dateSelected.getTime());
            strCategory = String.valueOf(categoryId);

            // The order must match the placeholders one to one: four dates, pattern and flag,
            // two client category ids, three visit, three payment, then eight sort/descending pairs.
            String[] routeArgs = new String[]{
                    strDate,
                    strDate,
                    strDate,
                    strDate,
                    searchPattern, isSearchNotEmpty,
                    strCategory, strCategory,
                    strVisit, strVisit, strVisit,
                    strPayment, strPayment, strPayment,
                    strSort, strDescending, strSort, strDescending, strSort, strDescending, strSort, strDescending,
                    strSort, strDescending, strSort, strDescending, strSort, strDescending, strSort, strDescending
            };
            // The route cursor is returned open, and closing it is up to the caller.
            return getDb().rawQuery(rawSql, routeArgs);
        } else {
            // Стандартный режим
            String rawSql = DbUtils.getRawSql(context, R.raw.client_get_standard);
            strCategory = String.valueOf(categoryId);
            // Outside route mode the date is always the current day, even when dateSelected was
            // given.
            strDate = DateUtils.dateToStrSqlShort(Calendar.getInstance().getTime()); // Сегодня

            // Same layout as the route arguments except three dates.
            String[] stdArgs = new String[]{
                    strDate, strDate, strDate,
                    searchPattern, isSearchNotEmpty, // Поиск
                    strCategory, strCategory,
                    strVisit, strVisit, strVisit, // Посещение
                    strPayment, strPayment, strPayment, // Оплата
                    strSort, strDescending, strSort, strDescending, strSort, strDescending, strSort, strDescending,
                    strSort, strDescending, strSort, strDescending, strSort, strDescending, strSort, strDescending
            };
            return getDb().rawQuery(rawSql, stdArgs);
        }
    }

    // --- Детали клиента ---

    public Cursor getClientInfo(long clientId) {
        // The single placeholder takes the client id as text.
        String[] clientIdWhere = new String[]{String.valueOf(clientId)};
        String rawSql = DbUtils.getRawSql(context, R.raw.client_get_info);

        return getDb().rawQuery(rawSql, clientIdWhere);
    }

    /**
     * Получает список категорий клиентов.
     */
    public Cursor getClientCategories() {
        String rawSql = DbUtils.getRawSql(context, R.raw.client_get_categories);
        // Runs with no bind arguments.
        return getDb().rawQuery(rawSql, null);
    }

    /**
     * Получает список визитов клиента.
     */
    public Cursor getClientVisits(long clientId, String strDate) {
        String rawSql = DbUtils.getRawSql(context, R.raw.visit_get_list);
        // The date comes first and the client id second, matching the placeholder order of the
        // visit list SQL.
        String[] whereArgs = new String[]{strDate, String.valueOf(clientId)};

        return getDb().rawQuery(rawSql, whereArgs);
    }

}
