/*
 * Runs report queries over the local database for orders and payments within a date range. It
 * returns either a summary object or lists of detail rows. The order summary and order details
 * take their bind arguments from buildOrdersReportParams, so both queries receive the same filters
 * in the same order. The payments query instead gets its sort clause spliced into a {ORDER_BY}
 * placeholder before binding. Detail loops stop early when the thread is interrupted. Failures are
 * logged and give an empty list or a zero summary instead of an exception.
 */
package com.landator.orderum.data.repository;

import android.content.Context;
import android.database.Cursor;

import com.landator.orderum.R;
import com.landator.orderum.data.models.UnitItem;
import com.landator.orderum.ui.reports.orders.models.ReportOrderDetailRow;
import com.landator.orderum.ui.reports.orders.models.ReportOrdersSummary;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentDetailRow;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportRepository extends BaseRepository {

    private static final String TAG = ReportRepository.class.getSimpleName();

    public ReportRepository(Context context) {
        super(context);
    }

    /**
     * Подготовка параметров запроса.
     * Преобразует long ID в String для безопасной передачи в SQLiteDatabase.rawQuery.
     */
    private String[] buildOrdersReportParams(Date startDate, Date endDate, long clientId, long clientCategoryId,
                                             long prodCategoryId, long productId) {

        // Any id of 0 or below is sent as "0": -1 becomes "0" and 42 stays "42". Every
        // non-positive filter therefore reaches the SQL as the same value.
        String clientParam = String.valueOf((clientId <= 0) ? 0L : clientId);
        String clientCategoryParam = String.valueOf((clientCategoryId <= 0) ? 0L : clientCategoryId);
        String prodCategoryParam = String.valueOf((prodCategoryId <= 0) ? 0L : prodCategoryId);
        String productParam = String.valueOf((productId <= 0) ? 0L : productId);

        // The ten strings must line up with the placeholders of both report_orders_header and
        // report_orders_details, since each of them binds this one array.
        return new String[]{
                DateUtils.dateToStrSqlShort(startDate),
                DateUtils.dateToStrSqlShort(endDate),
                clientParam, clientParam,           // Параметры WHERE/OR для клиента
                clientCategoryParam, clientCategoryParam, // Параметры WHERE/OR для категории клиента
                prodCategoryParam, prodCategoryParam, // Параметры WHERE/OR для категории товара
                productParam, productParam          // Параметры WHERE/OR для товара
        };
    }

    /**
     * Never returns null: an empty query text, a result with no row or an exception all yield a
     * summary with zero counts, zero amounts and an empty unit name.
     */
    public ReportOrdersSummary getOrdersReportSummary(Date startDate, Date endDate, long clientId, long clientCategoryId,
                                                      long prodCategoryId, long productId) {

        String sql = DbUtils.getRawSql(context, R.raw.report_orders_header);

        if (sql.isEmpty()) {
            return new ReportOrdersSummary(0, 0, BigDecimal.ZERO, BigDecimal.ZERO, "");
        }

        String[] args = buildOrdersReportParams(startDate, endDate, clientId, clientCategoryId, prodCategoryId, productId);

        try (Cursor cursor = getDb().rawQuery(sql, args)) {
            // The header query is read as one aggregate row, and only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                int docCount = DbUtils.getCursorInt(cursor, "allCount");
                int positionsCount = DbUtils.getCursorInt(cursor, "allPositions");
                BigDecimal totalBaseQty = DbUtils.getCursorBigDecimal(cursor, "allQty");
                BigDecimal totalSum = DbUtils.getCursorBigDecimal(cursor, "allSum");
                String primaryUnitName = DbUtils.getCursorString(cursor, "base_unit_name");
                return new ReportOrdersSummary(docCount, positionsCount, totalBaseQty, totalSum, primaryUnitName);
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error loading report header summary", e);
        }

        return new ReportOrdersSummary(0, 0, BigDecimal.ZERO, BigDecimal.ZERO, "");
    }

    /**
     * Returns one row object per result row, with client, product, unit and amounts. On a null
     * query text it returns an empty list, and on interruption or an exception it returns the rows
     * read so far.
     */
    public List<ReportOrderDetailRow> getOrdersReportDetails(Date startDate, Date endDate, long clientId, long clientCategoryId,
                                                             long prodCategoryId, long productId) {

        final List<ReportOrderDetailRow> list = new ArrayList<>();

        String sql = DbUtils.getRawSql(context, R.raw.report_orders_details);

        if (sql == null) return list;

        String[] args = buildOrdersReportParams(startDate, endDate, clientId, clientCategoryId, prodCategoryId, productId);

        try (Cursor cursor = getDb().rawQuery(sql, args)) {
            if (cursor != null && cursor.moveToFirst()) {

                // Column indexes are resolved once, before the loop, instead of by name on every
                // row.
                final int idIndex = cursor.getColumnIndex("client_id");
                final int nameIndex = cursor.getColumnIndex("client_name");
                final int addressIndex = cursor.getColumnIndex("client_address");
                final int skuIndex = cursor.getColumnIndex("sku");
                final int productNameIndex = cursor.getColumnIndex("product_name");

                final int unitIdIndex = cursor.getColumnIndex("unit_id");
                final int unitNameIndex = cursor.getColumnIndex("unit_name");

                final int qtyIndex = cursor.getColumnIndex("row_qty");
                final int sumIndex = cursor.getColumnIndex("row_sum");
                final int baseQtyIndex = cursor.getColumnIndex("row_base_qty");
                final int baseUnitIndex = cursor.getColumnIndex("base_unit_name");
                final int coefficientIndex = cursor.getColumnIndex("coefficient");

                do {
                    // An interrupted thread ends the loop quietly, and the method still returns
                    // the partial list rather than throwing.
                    if (Thread.currentThread().isInterrupted()) break;

                    long rowIdClient = DbUtils.getCursorLong(cursor, idIndex);
                    String rowNameClient = DbUtils.getCursorString(cursor, nameIndex);
                    String rowAddressClient = DbUtils.getCursorString(cursor, addressIndex);
                    String rowSKU = DbUtils.getCursorString(cursor, skuIndex);
                    String rowNameProduct = DbUtils.getCursorString(cursor, productNameIndex);

                    long unitId = DbUtils.getCursorLong(cursor, unitIdIndex);
                    String unitName = DbUtils.getCursorString(cursor, unitNameIndex);
                    String baseUnitName = DbUtils.getCursorString(cursor, baseUnitIndex);

                    BigDecimal rowQnt = DbUtils.getCursorBigDecimal(cursor, qtyIndex);
                    BigDecimal baseQnt = DbUtils.getCursorBigDecimal(cursor, baseQtyIndex);
                    BigDecimal coefficient = DbUtils.getCursorBigDecimal(cursor, coefficientIndex);
                    BigDecimal rowSum = DbUtils.getCursorBigDecimal(cursor, sumIndex);

                    // This UnitItem takes the base unit name as well as the coefficient, so report
                    // rows can show both the ordered unit and the base unit.
                    UnitItem unitItem = new UnitItem(unitId, unitName, baseUnitName, coefficient);

                    list.add(new ReportOrderDetailRow(
                            rowIdClient,
                            rowNameClient,
                            rowAddressClient,
                            rowNameProduct,
                            rowSKU,
                            unitItem,
                            rowQnt,
                            baseQnt,
                            rowSum
                    ));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error loading report details", e);
        }
        return list;
    }

    /**
     * Client name is always the first sort key and document date the second. The two flags only
     * choose their directions.
     */
    public List<ReportPaymentDetailRow> getPaymentsReportDetails(
            Date startDate,
            Date endDate,
            long clientId,
            boolean isDateDescending,
            boolean isClientNameAscending) {

        final List<ReportPaymentDetailRow> list = new ArrayList<>();

        String sql = DbUtils.getRawSql(context, R.raw.report_payments);

        if (sql == null) return list;

        // The flags have opposite senses. With isClientNameAscending false and isDateDescending
        // true, the clause is "ORDER BY client.name DESC, doc_visit.doc_date DESC".
        final String clientDirection = isClientNameAscending ? "ASC" : "DESC";
        final String dateDirection = isDateDescending ? "DESC" : "ASC";

        final String orderByClause = "ORDER BY client.name " + clientDirection +
                ", doc_visit.doc_date " + dateDirection;

        // replace swaps every occurrence of the placeholder and leaves the SQL unchanged if none
        // is present. Only the fixed words ASC and DESC come from this method's inputs.
        sql = sql.replace("{ORDER_BY}", orderByClause);

        // Unlike the orders report, clientId is bound as given with no clamping, so -1 is sent as
        // "-1" and not "0".
        final String clientParam = String.valueOf(clientId);
        // The order must match report_payments: start date, end date, then the client id twice.
        String[] args = {
                DateUtils.dateToStrSqlShort(startDate),
                DateUtils.dateToStrSqlShort(endDate),
                clientParam,
                clientParam
        };

        try (Cursor cursor = getDb().rawQuery(sql, args)) {
            if (cursor != null && cursor.moveToFirst()) {

                final int idClientIndex = cursor.getColumnIndex("client_id");
                final int nameClientIndex = cursor.getColumnIndex("client_name");
                final int addressClientIndex = cursor.getColumnIndex("client_address");

                final int visitNumberIndex = cursor.getColumnIndex("visit_number");
                final int docDateIndex = cursor.getColumnIndex("visit_date");
                final int paymentNameIndex = cursor.getColumnIndex("payment_name");
                final int docDebtIndex = cursor.getColumnIndex("doc_debt_sum");
                final int paySumIndex = cursor.getColumnIndex("pay_sum");

                do {
                    if (Thread.currentThread().isInterrupted()) break;

                    long rowIdClient = DbUtils.getCursorLong(cursor, idClientIndex);
                    String rowNameClient = DbUtils.getCursorString(cursor, nameClientIndex);
                    String rowAddressClient = DbUtils.getCursorString(cursor, addressClientIndex);

                    String rowDocNumber = DbUtils.getCursorString(cursor, visitNumberIndex);
                    // The visit date is kept as the string the query returns; it is not parsed
                    // into a Date.
                    String rowDate = DbUtils.getCursorString(cursor, docDateIndex);
                    String rowPayMethod = DbUtils.getCursorString(cursor, paymentNameIndex);

                    BigDecimal docDebtSum = DbUtils.getCursorBigDecimal(cursor, docDebtIndex);
                    BigDecimal paySum = DbUtils.getCursorBigDecimal(cursor, paySumIndex);

                    list.add(new ReportPaymentDetailRow(
                            rowIdClient,
                            rowNameClient,
                            rowAddressClient,
                            rowDocNumber,
                            rowDate,
                            rowPayMethod,
                            docDebtSum,
                            paySum
                    ));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Rows read before the exception stay in the returned list.
            AppUtils.logException(TAG, "Error loading payments report details", e);
        }
        return list;
    }
}
