/*
 * Collects one day's dashboard totals: visits, order sum and payment sum. Each figure comes from
 * its own raw SQL query bound to the same half-open time range and is written into a
 * DashboardData.Builder. A section whose SQL is empty, whose cursor has no rows or whose query
 * throws leaves that builder field unset, and the other sections still run.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.data.models.DashboardData;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Репозиторий для получения данных дашборда.
 */
public class DashboardRepository extends BaseRepository {

    private static final String TAG = "DashboardRepository";

    public DashboardRepository(Context context) {
        super(context);
    }

    /**
     * Получает данные для дашборда за указанную дату.
     *
     * @param selectedDate Выбранная дата
     * @return DashboardData с посещениями, заказами и платежами
     */
    public DashboardData getDailyDashboard(Calendar selectedDate) {
        // Форматируем дату в SQL формат
        String strDate = DateUtils.dateToStrSqlShort(selectedDate.getTime());
        // The range starts at midnight of the chosen day and ends at midnight of the next, so a
        // day D binds {"D 00:00:00", "D+1 00:00:00"}.
        String dateStart = strDate + " 00:00:00";

        // Дата конца (следующий день)
        Calendar nextDay = (Calendar) selectedDate.clone();
        // The copy keeps the caller's selectedDate from moving forward a day; adding one day also
        // rolls over month and year ends.
        nextDay.add(Calendar.DATE, 1);
        String strNextDay = DateUtils.dateToStrSqlShort(nextDay.getTime());
        String dateEnd = strNextDay + " 00:00:00";

        String[] params = new String[]{dateStart, dateEnd};

        DashboardData.Builder builder = new DashboardData.Builder();

        // 1. Получаем посещения
        String visitsSql = DbUtils.getRawSql(context, R.raw.dashboard_get_visits);
        if (!visitsSql.isEmpty()) {
            try (Cursor cursor = getDb().rawQuery(visitsSql, params)) {
                if (cursor.moveToFirst()) {
                    // Only the first row is read, and the visit count comes from its total_visits
                    // column.
                    int visits = DbUtils.getCursorInt(cursor, "total_visits");
                    builder.setVisitedClients(visits);
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error getting visits for dashboard", e);
            }
        }

        // 2. Получаем заказы
        String ordersSql = DbUtils.getRawSql(context, R.raw.dashboard_get_orders);
        if (!ordersSql.isEmpty()) {
            try (Cursor cursor = getDb().rawQuery(ordersSql, params)) {
                if (cursor.moveToFirst()) {
                    String totalStr = DbUtils.getCursorString(cursor, "total_orders");
                    // The order total is read as text and converted to BigDecimal before it
                    // reaches the builder.
                    BigDecimal total = AppUtils.parseBigDecimal(totalStr);
                    builder.setOrdersSum(total);
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error getting orders for dashboard", e);
            }
        }

        // 3. Получаем платежи
        String paymentsSql = DbUtils.getRawSql(context, R.raw.dashboard_get_payments);
        if (!paymentsSql.isEmpty()) {
            try (Cursor cursor = getDb().rawQuery(paymentsSql, params)) {
                if (cursor.moveToFirst()) {
                    String totalStr = DbUtils.getCursorString(cursor, "total_payments");
                    BigDecimal total = AppUtils.parseBigDecimal(totalStr);
                    builder.setPaymentsSum(total);
                }
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error getting payments for dashboard", e);
            }
        }

        // build runs even when every section failed, so the caller still gets a DashboardData
        // object.
        return builder.build();
    }
}
