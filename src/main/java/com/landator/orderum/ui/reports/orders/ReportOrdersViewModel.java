package com.landator.orderum.ui.reports.orders;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.repository.ReportRepository;
import com.landator.orderum.ui.base.BaseDocumentViewModel;
import com.landator.orderum.ui.reports.models.ReportItem;
import com.landator.orderum.ui.reports.orders.models.ReportClientHeader;
import com.landator.orderum.ui.reports.orders.models.ReportOrderDetailRow;
import com.landator.orderum.ui.reports.orders.models.ReportOrdersSummary;
import com.landator.orderum.ui.reports.orders.models.ReportProductRow;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.UnitUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Holds the filter state for the orders report, loads the summary and detail rows on the executor,
 * and exposes them as LiveData.
 */
public class ReportOrdersViewModel extends BaseDocumentViewModel {

    private static final String TAG = "ReportOrdersViewModel";

    private final ReportRepository reportRepository;

    /**
     * The full, unfiltered result of the current run, empty until it completes. It is written and
     * read on the main
     * thread only: the executor posts the new rows there.
     */
    private final List<ReportItem> allCachedItems = new ArrayList<>();

    // Динамическое значение единицы измерения по умолчанию
    private final String SUMMARY_UNIT;

    private final String posShort;

    // Display data for the report summary, which includes formatted text for UI display
    public static class ReportSummaryData {
        /**
         * These defaults are shown while a report loads and when it returns no orders.
         */
        public String ordersCountText = "0";
        public String totalQtyText = "0";
        public String totalSumText = "0.00";
    }

    private final MutableLiveData<ReportSummaryData> summaryData = new MutableLiveData<>();
    private final MutableLiveData<List<ReportItem>> reportList = new MutableLiveData<>();  // type-list items

    private final MutableLiveData<String> filterClientName = new MutableLiveData<>();
    private final MutableLiveData<String> filterClientCategoryName = new MutableLiveData<>();
    private final MutableLiveData<String> filterProductCategoryName = new MutableLiveData<>();
    private final MutableLiveData<String> filterProductName = new MutableLiveData<>();

    // State of filters
    private final Calendar dateStart = Calendar.getInstance();
    private final Calendar dateEnd = Calendar.getInstance();
    private long selectedClientId = 0;
    private long selectedProdCategoryId = 0;
    private long selectedProductId = 0;
    private long selectedClientCategoryId = 0;

    private final String CURRENCY;

    // Last submitted task, kept so it can be cancelled
    private Future<?> currentTask;
    /**
     * Number of the current run. Stopping or starting a report changes it, so an older task that
     * is still running publishes nothing and leaves the loading flag alone.
     */
    private volatile int reportRun = 0;

    /**
     * true shows product rows under each client; false shows client headers only.
     */
    private boolean isDetailed = true;

    public ReportOrdersViewModel(Application application) {
        super(application);
        reportRepository = new ReportRepository(application);

        posShort = app.getString(R.string.label_positions_short);

        // Set default period to the next day
        dateStart.add(Calendar.DATE, 1);
        resetTime(dateStart, 0, 0, 0);
        // The end falls on the same next day, so the default period is that single whole day.
        dateEnd.add(Calendar.DATE, 1);
        resetTime(dateEnd, 23, 59, 59);

        // Initial state
        filterClientName.setValue(null);
        filterClientCategoryName.setValue(null);
        filterProductCategoryName.setValue(null);
        filterProductName.setValue(null);

        SUMMARY_UNIT = app.getString(R.string.label_default_unit_name);
        CURRENCY = AppInstance.getCurrency();
    }

    // --- LiveData Getters ---
    public LiveData<ReportSummaryData> getSummaryData() { return summaryData; }
    public LiveData<List<ReportItem>> getReportList() { return reportList; }
    public LiveData<String> getFilterClientName() { return filterClientName; }
    public LiveData<String> getFilterClientCategoryName() { return filterClientCategoryName; }
    public LiveData<String> getFilterProductCategoryName() { return filterProductCategoryName; }
    public LiveData<String> getFilterProductName() { return filterProductName; }

    public long getSelectedClientId() { return selectedClientId; }
    public long getSelectedProdCategoryId() { return selectedProdCategoryId; }
    public long getSelectedProductId() { return selectedProductId; }
    public long getSelectedClientCategoryId() { return selectedClientCategoryId; }

    public void stopReport() {
        if (currentTask != null && !currentTask.isDone()) {
            // cancel(true) interrupts the worker thread. isLoading is cleared right away so
            // generateReport can start a new run.
            currentTask.cancel(true);
        }
        reportRun++;
        isLoading.setValue(false);
    }

    // --- Main Logic ---

    public void generateReport() {
        // If already running, do not start a new task
        if (Boolean.TRUE.equals(isLoading.getValue())) return;

        // setValue, so a second call in the same main-thread frame already sees the flag.
        isLoading.setValue(true);
        reportList.postValue(new ArrayList<>());  // Clear previous data
        summaryData.postValue(new ReportSummaryData());  // Reset summary data
        // The cache is cleared with the list, so sharing never sends an earlier run's rows.
        allCachedItems.clear();
        final int run = ++reportRun;

        // The task reads the dates and filter ids when it runs on the executor, not when
        // generateReport is called.
        currentTask = executor.submit(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // 1. Load Summary
                ReportOrdersSummary summary = reportRepository.getOrdersReportSummary(
                        dateStart.getTime(), dateEnd.getTime(),
                        selectedClientId, selectedClientCategoryId, selectedProdCategoryId, selectedProductId
                );

                if (run != reportRun) return;

                if (summary.totalCount == 0) {
                    // The cache and applyDetailFilter are used on the main thread only, so both
                    // are posted there. This also empties the shown list, while the summary keeps
                    // the zero defaults posted before the task started.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        allCachedItems.clear();
                        applyDetailFilter();  // Ensure UI is updated
                    });
                    isLoading.postValue(false);
                    return;
                }

                updateSummary(summary);

                // 2. Load all detail rows
                List<ReportItem> tempFinalList = new ArrayList<>();
                List<ReportOrderDetailRow> allRows = reportRepository.getOrdersReportDetails(
                        dateStart.getTime(), dateEnd.getTime(),
                        selectedClientId, selectedClientCategoryId, selectedProdCategoryId, selectedProductId
                );

                AppUtils.logDebug(TAG, "Report details loaded, count: " + allRows.size());

                // 3. Transform rows into grouped items
                if (!allRows.isEmpty()) {
                    appendDetails(allRows, tempFinalList);
                }

                // 4. Update cache, then apply filter, both on main thread
                if (run != reportRun) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (run != reportRun) return;
                    allCachedItems.clear();
                    allCachedItems.addAll(tempFinalList);
                    applyDetailFilter();
                });

                AppUtils.logDebug(TAG, "Report generated in " + (System.currentTimeMillis() - startTime) + " ms");

            } catch (Exception e) {
                // Any failure lands here, including a null row, unit, sum or baseQty. The shown
                // list stays empty from the reset above.
                AppUtils.logException(TAG, "Error generating report", e);
                errorMessage.postValue(e.getMessage());
            } finally {
                // Runs on every exit, including the early return for an empty summary. A stopped
                // or replaced run leaves the flag to the current one.
                if (run == reportRun) isLoading.postValue(false);
            }
        });
    }


    private void updateSummary(ReportOrdersSummary data) {
        ReportSummaryData display = new ReportSummaryData();

        // Orders count
        String countTitle = app.getString(R.string.report_summary_count);
        StringBuilder sb = new StringBuilder();
        // Example: totalCount 5 and totalPosition 12 give countTitle + " 5 (12 " + posShort + ")".
        sb.append(countTitle).append(" ").append(data.totalCount).append(" (").append(data.totalPosition).append(" ").append(posShort).append(")");
        display.ordersCountText = sb.toString();

        // Qty
        String qtyUnit = TextUtils.isEmpty(data.baseUnitName) ? SUMMARY_UNIT : data.baseUnitName;
        // Falls back to SUMMARY_UNIT when the summary has no base unit name.
        display.totalQtyText = AppUtils.formatQtyWithUnit(data.totalQty, qtyUnit);

        // Sum
        display.totalSumText = AppUtils.formatWithCurrency(data.totalSum, CURRENCY);

        summaryData.postValue(display);
    }

    // --- Helper Methods ---

    private void appendDetails(List<ReportOrderDetailRow> allRows, List<ReportItem> finalList) {
        // -1 means "no client yet". A row with clientId -1 would count as the same client, so its
        // rows would be added with no header above them.
        long lastClientId = -1;

        BigDecimal currentClientTotalSum = BigDecimal.ZERO;
        BigDecimal currentClientTotalQty = BigDecimal.ZERO;
        ReportClientHeader currentHeader = null;

        int currentClientPositionCount = 0;
        String currentClientBaseUnitName = null;
        boolean hasMixedUnits = false;

        // Rows must arrive grouped by client. A new header opens whenever clientId differs from
        // the previous row, so a client whose rows are not consecutive gets a second header with
        // its own separate totals.
        for (ReportOrderDetailRow row : allRows) {
            long clientId = row.clientId;
            String clientName = row.clientName;
            String clientAddress = row.clientAddress;

            String productName = row.productName != null ? row.productName : "";
            // row.unit must not be null; it is dereferenced here and below.
            String baseUnitName = row.unit.baseUnitName != null ? row.unit.baseUnitName : "";

            // New client
            if (clientId != lastClientId) {
                // Close previous client
                if (lastClientId != -1 && currentHeader != null) {
                    // Если единицы клиента различаются или не определены, используется единица по умолчанию
                    String unitNameToUse = hasMixedUnits || TextUtils.isEmpty(currentClientBaseUnitName) ?
                            SUMMARY_UNIT :
                            currentClientBaseUnitName;
                    finalizeClientHeader(currentHeader, currentClientPositionCount, currentClientTotalQty, unitNameToUse, currentClientTotalSum);
                }

                // Init new client
                lastClientId = clientId;
                currentClientTotalSum = BigDecimal.ZERO;
                currentClientTotalQty = BigDecimal.ZERO;
                currentClientPositionCount = 0;
                currentClientBaseUnitName = null;
                hasMixedUnits = false;

                currentHeader = new ReportClientHeader(
                        clientId,
                        clientName != null ? clientName : "",
                        clientAddress != null ? clientAddress : "",
                        ""  // Для начала ставим, но заполним позже
                );
                // The header is added before its rows so it shows above them. Its totals are
                // filled in by finalizeClientHeader when the next client starts or the loop ends.
                finalList.add(currentHeader);
            }

            // Accumulate
            currentClientTotalSum = currentClientTotalSum.add(row.sum);
            currentClientTotalQty = currentClientTotalQty.add(row.baseQty);  // use baseQty for footer sum, mixed units, but OK
            currentClientPositionCount++;

            // проверка совпадения базовых единиц, пока различие не найдено
            if (!hasMixedUnits) {
                if (currentClientBaseUnitName == null) {
                    // первая позиция клиента
                    currentClientBaseUnitName = baseUnitName;
                } else {
                    if (!currentClientBaseUnitName.equals(baseUnitName)) {
                        // найдена другая базовая единица, фиксируем флаг
                        hasMixedUnits = true;
                    }
                }
            }

            String skuFormatted = "";
            if (!TextUtils.isEmpty(row.sku)) {
                String articleTitle = app.getString(R.string.label_article_short);
                StringBuilder sb = new StringBuilder();
                sb.append(articleTitle).append(" ").append(row.sku);
                skuFormatted = sb.toString();
            }

            String fullUnitName = TextUtils.isEmpty(row.unit.baseUnitName) ? SUMMARY_UNIT : row.unit.baseUnitName;

            String subQtyFormatted = "";
            // Show sub formatted only if has  derived name and it differs from base
            if (!TextUtils.isEmpty(row.unit.name) && !row.unit.name.equals(fullUnitName)) {
                StringBuilder sbSub = new StringBuilder();
                sbSub.append(AppUtils.formatQty(row.qty)).append(" ").append(UnitUtils.formatUnitForSpinner(row.unit));
                subQtyFormatted = sbSub.toString();
            }

            // Row quantity is always shown in base units.
            String qtyFormatted = AppUtils.formatQtyWithUnit(row.baseQty, fullUnitName);
            String sumFormatted = AppUtils.formatWithCurrency(row.sum, CURRENCY);

            finalList.add(new ReportProductRow(productName, skuFormatted, qtyFormatted, subQtyFormatted, sumFormatted));
        }

        // Close the last client
        if (lastClientId != -1 && currentHeader != null) {
            // Если единицы клиента различаются или не определены, используется единица по умолчанию
            String unitNameToUse = hasMixedUnits || TextUtils.isEmpty(currentClientBaseUnitName) ?
                    SUMMARY_UNIT :
                    currentClientBaseUnitName;
            finalizeClientHeader(currentHeader, currentClientPositionCount, currentClientTotalQty, unitNameToUse, currentClientTotalSum);
        }
    }

    /**
     * Changes the header in place and appends to clientName, so it must run exactly once per
     * header; a second call would add another suffix. Example: clientName "Alpha" with 3 positions
     * becomes "Alpha (3 " + posShort + ")".
     */
    private void finalizeClientHeader(ReportClientHeader header, int positionsCount, BigDecimal totalQty, String unitName, BigDecimal totalSum) {
        // Format footer
        String sumStr = AppUtils.formatWithCurrency(totalSum, CURRENCY);
        String qtyStr = UnitUtils.formatDisplayQty(totalQty, unitName);

        // Set fields with separator for alignment
        StringBuilder sb = new StringBuilder();
        sb.append(header.clientName).append(" (").append(positionsCount).append(" ").append(posShort).append(")");
        header.clientName = sb.toString();

        sb.setLength(0);
        sb.append(qtyStr).append("    ").append(sumStr);
        header.totalSumFormatted = sb.toString();
    }

    // --- Actions ---

    public Calendar getDateStart() { return dateStart; }
    /**
     * Both getters return the live Calendar. Changing it changes the next report's period without
     * the time being reset.
     */
    public Calendar getDateEnd() { return dateEnd; }

    /**
     * Unlike the filter setters, changing a date does not start a report. The start is set to
     * 00:00:00.000.
     */
    public void setDateStart(Calendar date) {
        this.dateStart.setTime(date.getTime());
        resetTime(dateStart, 0, 0, 0);
    }

    /**
     * The end is set to 23:59:59.000 of the chosen day.
     */
    public void setDateEnd(Calendar date) {
        this.dateEnd.setTime(date.getTime());
        resetTime(dateEnd, 23, 59, 59);
    }

    /**
     * Each filter setter starts a new report and uses setValue, so it must be called on the main
     * thread.
     */
    public void setFilterClient(long id, String name) {
        this.selectedClientId = id;
        filterClientName.setValue(name);
        generateReport();
    }

    public void setFilterProductCategory(long id, String name) {
        this.selectedProdCategoryId = id;
        filterProductCategoryName.setValue(name);
        generateReport();
    }

    public void setFilterProduct(long id, String name) {
        this.selectedProductId = id;
        filterProductName.setValue(name);
        generateReport();
    }

    public void setFilterClientCategory(long id, String name) {
        this.selectedClientCategoryId = id;
        filterClientCategoryName.setValue(name);
        generateReport();
    }

    private void resetTime(Calendar cal, int h, int m, int s) {
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, s);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Only re-filters the cached items; no new query is run.
     */
    public void setDetailed(boolean isDetailed) {
        if (this.isDetailed != isDetailed) {
            this.isDetailed = isDetailed;
            applyDetailFilter();
        }
    }

    private void applyDetailFilter() {
        List<ReportItem> filtered = new ArrayList<>();
        for (ReportItem item : allCachedItems) {
            // Client headers are always kept, and product rows only in detailed mode. Any other
            // item type is dropped.
            if (item.getItemType() == ReportItem.TYPE_HEADER) {
                filtered.add(item);
            } else if (isDetailed) {
                if (item.getItemType() == ReportItem.TYPE_ROW) {
                    filtered.add(item);
                }
            }
        }
        // setValue requires the main thread, as with setDetailed and the posted runnables.
        reportList.setValue(filtered);
    }

    /**
     * Generates a simplified text version of the report for messaging.
     */
    public String generateShareText() {
        // Returns "" when no rows are cached, including after a run with no orders.
        if (allCachedItems.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("🚚 ").append(app.getString(R.string.report_orders_summary_title)).append("\n\n");
        // Uses whatever summary is currently set; a postValue still pending is not seen here.
        ReportSummaryData summary = summaryData.getValue();
        if (summary != null) {
            // Compact summary header
            sb.append("🛒 ").append(summary.ordersCountText)
                    .append("   📦 ").append(summary.totalQtyText)
                    .append("   💰 ").append(summary.totalSumText)
                    .append("\n");
        }

        // Product numbering restarts for each client
        int position = 1;
        // Walks the cache rather than reportList, but applies the same detail rule.
        for (ReportItem item : allCachedItems) {
            if (item.getItemType() == ReportItem.TYPE_HEADER) {
                ReportClientHeader header = (ReportClientHeader) item;
                sb.append("\n").append("🏪 ").append(header.clientName);
                if (!TextUtils.isEmpty(header.clientAddress)) sb.append(" 📍 ").append(header.clientAddress);
                sb.append("   ").append(header.totalSumFormatted).append("\n");
                position = 1;
            } else if (isDetailed && item.getItemType() == ReportItem.TYPE_ROW) {
                ReportProductRow product = (ReportProductRow) item;
                // Numbered list format
                sb.append("   ").append(position++).append(". ").append(product.productName);

                // The sub quantity is followed by " = " and then the base quantity, so one line
                // shows the ordered amount and its base equivalent.
                if (!TextUtils.isEmpty(product.subQtyFormatted)) {
                    sb.append("   ").append(product.subQtyFormatted).append(" = ");
                }
                sb.append("   ").append(product.qtyFormatted);
                sb.append("   ").append(product.sumFormatted).append("\n");
            }
        }
        return sb.toString();
    }
}
