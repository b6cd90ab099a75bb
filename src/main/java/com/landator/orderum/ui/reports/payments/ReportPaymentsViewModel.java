package com.landator.orderum.ui.reports.payments;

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
import com.landator.orderum.ui.reports.payments.models.ReportPaymentDetailRow;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentHeader;
import com.landator.orderum.ui.reports.payments.models.ReportPaymentRow;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Builds the payments report: a list of client headers, each followed by that client's payment
 * rows, plus grand totals. The full result is cached so the detail toggle and share text work
 * without a reload.
 */
public class ReportPaymentsViewModel extends BaseDocumentViewModel {

    private static final String TAG = ReportPaymentsViewModel.class.getSimpleName();

    // --- Данные для адаптера и UI ---
    private final MutableLiveData<ReportSummaryData> summaryData = new MutableLiveData<>();
    private final MutableLiveData<List<ReportItem>> reportList = new MutableLiveData<>();

    public static class ReportSummaryData {
        /**
         * These defaults are what the UI shows while loading and when the period has no payments.
         */
        public String totalDebtText = "0.00";
        public String totalPaidText = "0.00";
    }

    // --- Параметры фильтрации ---
    private final MutableLiveData<String> filterClientName = new MutableLiveData<>();
    private final Calendar dateStart = Calendar.getInstance();
    private final Calendar dateEnd = Calendar.getInstance();
    /**
     * Starts at 0 and is only changed through setFilterClient.
     */
    private long selectedClientId = 0;

    // --- Параметры сортировки ---
    private boolean isSortDateDesc = true; // По умолчанию: Свежие сверху
    private boolean isSortClientAsc = true; // По умолчанию: А->Я

    private final ReportRepository reportRepository;
    private Future<?> currentTask;
    /**
     * Number of the current run. Stopping or starting a report changes it, so an older task that
     * is still running publishes nothing and leaves the loading flag alone.
     */
    private volatile int reportRun = 0;
    private final String CURRENCY;

    public ReportPaymentsViewModel(Application application) {
        super(application);
        reportRepository = new ReportRepository(application);

        // Даты по умолчанию: с начала текущего месяца по сегодня
        dateStart.set(Calendar.DAY_OF_MONTH, 1);
        resetTime(dateStart, 0, 0, 0);
        resetTime(dateEnd, 23, 59, 59);

        filterClientName.setValue(null);
        CURRENCY = AppInstance.getCurrency();
    }

    // --- Getters for LiveData ---
    public LiveData<ReportSummaryData> getSummaryData() { return summaryData; }
    public LiveData<List<ReportItem>> getReportList() { return reportList; }
    public LiveData<String> getFilterClientName() { return filterClientName; }

    public void stopReport() {
        // cancel(true) interrupts the worker. The loading flag is cleared at once, so a new
        // generateReport call is accepted straight away.
        if (currentTask != null && !currentTask.isDone()) currentTask.cancel(true);
        reportRun++;
        isLoading.setValue(false);
    }

    public void generateReport() {
        // Only one run at a time. Calls made while loading are dropped, not queued. Filter and
        // sort values set in the meantime are still stored and used by the next run.
        if (Boolean.TRUE.equals(isLoading.getValue())) return;
        // setValue, so a second call in the same main-thread frame already sees the flag.
        isLoading.setValue(true);
        // Clear the old results first so they do not stay on screen during the new load. The
        // cache goes with them, so sharing never sends an earlier run's rows.
        reportList.postValue(new ArrayList<>());
        summaryData.postValue(new ReportSummaryData());
        allCachedItems.clear();
        final int run = ++reportRun;

        // The worker reads dateStart, dateEnd, the client id and the sort flags when it runs, not
        // when it is submitted.
        currentTask = executor.submit(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // Получаем "плоский" список из базы
                List<ReportPaymentDetailRow> rawData = reportRepository.getPaymentsReportDetails(
                        dateStart.getTime(), dateEnd.getTime(), selectedClientId,
                        isSortDateDesc, isSortClientAsc);

                List<ReportItem> finalList = new ArrayList<>();
                ReportSummaryData summary = new ReportSummaryData();

                // With no rows the summary keeps its "0.00" defaults and the list is empty.
                if (!rawData.isEmpty()) {
                    // Группируем данные по клиентам
                    appendDetails(rawData, finalList, summary);
                }

                if (run != reportRun) return;
                summaryData.postValue(summary);
                // The cache is filled on the main thread, where it is read, right before the
                // filter, so the filter always sees the complete list.
                // Применяем фильтр детализации в главном потоке
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (run != reportRun) return;
                    allCachedItems.clear();
                    allCachedItems.addAll(finalList);
                    applyDetailFilter();
                });

                AppUtils.logDebug(TAG, "Payments report generated in " + (System.currentTimeMillis() - startTime) + " ms");
            } catch (Exception e) {
                AppUtils.logException(TAG, "Error generating payments report", e);
                // On failure the list and summary stay as the empty values posted at the start of
                // the run.
                errorMessage.postValue(e.getMessage());
            } finally {
                // Runs on success, on error and on interruption, so the loading flag is always
                // cleared, unless a newer run or a stop has taken it over.
                if (run == reportRun) isLoading.postValue(false);
            }
        });
    }

    /**
     * Группирует плоские данные по клиентам и рассчитывает итоги.
     */
    private void appendDetails(List<ReportPaymentDetailRow> rawRows, List<ReportItem> targetList, ReportSummaryData summary) {
        // -1 marks "no client yet". Grouping starts a new header whenever clientId changes, so
        // each client's rows must be adjacent in rawRows. A client split across two runs of rows
        // gets two headers.
        long lastClientId = -1;
        String lastClientName = "";
        String lastClientAddr = "";
        BigDecimal clientDebt = BigDecimal.ZERO;
        BigDecimal clientPaid = BigDecimal.ZERO;
        // This list is reused for every client. Clearing it after finalizeClient is fine because
        // addAll has already copied the elements into the target list.
        List<ReportPaymentRow> tempClientRows = new ArrayList<>();

        BigDecimal grandTotalDebt = BigDecimal.ZERO;
        BigDecimal grandTotalPaid = BigDecimal.ZERO;

        for (ReportPaymentDetailRow row : rawRows) {
            // Определяем, начался ли новый клиент
            if (row.clientId != lastClientId) {
                // Если это был не самый первый проход - сохраняем накопленное от прошлого клиента
                if (lastClientId != -1) {
                    // Example: rows for client 5 with debt/paid 100/40 and 60/60 produce a header
                    // with 160 and 100, followed by both rows.
                    finalizeClient(lastClientId, lastClientName, lastClientAddr, clientDebt, clientPaid, tempClientRows, targetList);
                }

                // Инициализация для нового клиента
                lastClientId = row.clientId;
                lastClientName = row.clientName;
                lastClientAddr = row.clientAddress;
                clientDebt = BigDecimal.ZERO;
                clientPaid = BigDecimal.ZERO;
                tempClientRows.clear();
            }

            // Накапливаем суммы конкретно для этого клиента
            clientDebt = clientDebt.add(row.docDebt);
            clientPaid = clientPaid.add(row.paySum);

            // Накапливаем суммы для общего итога
            grandTotalDebt = grandTotalDebt.add(row.docDebt);
            grandTotalPaid = grandTotalPaid.add(row.paySum);

            // Создаем строку позиции
            String visitInfo = DateUtils.sqlStrToDateTimeShort(row.visitDate) + " №" + row.visitNumber;
            tempClientRows.add(new ReportPaymentRow(
                    visitInfo,
                    AppUtils.formatWithCurrency(row.docDebt, CURRENCY),
                    AppUtils.formatWithCurrency(row.paySum, CURRENCY),
                    row.docName
            ));
        }

        // Финализируем самого последнего клиента в списке
        if (lastClientId != -1) {
            // The loop only flushes a client when the next one starts, so the last client is
            // flushed here. An empty input adds nothing.
            finalizeClient(lastClientId, lastClientName, lastClientAddr, clientDebt, clientPaid, tempClientRows, targetList);
        }

        // Записываем итоги
        summary.totalDebtText = AppUtils.formatWithCurrency(grandTotalDebt, CURRENCY);
        summary.totalPaidText = AppUtils.formatWithCurrency(grandTotalPaid, CURRENCY);
    }

    /**
     * Добавляет заголовок клиента и его строки.
     */
    private void finalizeClient(long id, String name, String addr, BigDecimal debt, BigDecimal paid,
                                List<ReportPaymentRow> rows, List<ReportItem> target) {
        String clientDebtStr = AppUtils.formatWithCurrency(debt, CURRENCY);
        String clientPaidStr = AppUtils.formatWithCurrency(paid, CURRENCY);

        // The header goes in before its rows. Both applyDetailFilter and generateShareText rely on
        // this order.
        target.add(new ReportPaymentHeader(id, name, addr, clientDebtStr, clientPaidStr));
        target.addAll(rows);
    }

    // --- Методы настройки ---
    public Calendar getDateStart() { return dateStart; }
    public Calendar getDateEnd() { return dateEnd; }
    /**
     * These copy the time instead of keeping the caller's Calendar, and snap it to the start or
     * end of the day. Unlike the filter and sort setters, they do not regenerate the report.
     */
    public void setDateStart(Calendar cal) { dateStart.setTime(cal.getTime()); resetTime(dateStart, 0,0,0); }
    public void setDateEnd(Calendar cal) { dateEnd.setTime(cal.getTime()); resetTime(dateEnd, 23,59,59); }

    public void setFilterClient(long id, String name) {
        this.selectedClientId = id;
        filterClientName.setValue(name);
        generateReport();
    }

    public boolean isSortDateDesc() { return isSortDateDesc; }
    public boolean isSortClientAsc() { return isSortClientAsc; }

    /**
     * Changing either sort flag reloads from the repository. The grouping relies on the order the
     * repository returns.
     */
    public void setSortOptions(boolean sortDateDesc, boolean sortClientAsc) {
        this.isSortDateDesc = sortDateDesc;
        this.isSortClientAsc = sortClientAsc;
        generateReport();
    }

    /**
     * Refilters the cached items only. Nothing is reloaded, and a repeated value is ignored.
     */
    public void setDetailed(boolean detailed) {
        if (isDetailed != detailed) {
            isDetailed = detailed;
            applyDetailFilter();
        }
    }

    private final List<ReportItem> allCachedItems = new ArrayList<>();
    private boolean isDetailed = true;

    private void applyDetailFilter() {
        List<ReportItem> filtered = new ArrayList<>();
        for (ReportItem item : allCachedItems) {
            // Type 0 (header) is always kept. Type 1 (payment) is kept only in detailed mode. Any
            // other type is dropped.
            if (item.getItemType() == ReportItem.TYPE_HEADER) { // Header
                filtered.add(item);
            } else {
                if (isDetailed && item.getItemType() == ReportItem.TYPE_ROW) {
                    filtered.add(item);
                }
            }
        }
        reportList.setValue(filtered);
    }

    private void resetTime(Calendar cal, int h, int m, int s) {
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, s);
        // Milliseconds are zeroed, so the end of the day is 23:59:59.000.
        cal.set(Calendar.MILLISECOND, 0);
    }

    public String generateShareText() {
        // Returns an empty string until a report has produced items.
        if (allCachedItems.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();

        final String headerTitle = app.getString(R.string.report_payments_registry_title);
        final String lblDebt = app.getString(R.string.label_total_debt);
        final String lblPaid = app.getString(R.string.label_total_paid);

        sb.append("🧾 ").append(headerTitle).append("\n\n");

        // Заголовок итогов отчета
        ReportSummaryData s = summaryData.getValue();
        if (s != null) {
            sb.append("🔻 ").append(lblDebt).append(" ").append(s.totalDebtText).append("   💰 ").append(lblPaid).append(" ").append(s.totalPaidText).append("\n");
        }

        // Нумерация оплат начинается заново для каждого клиента
        int index = 1;
        for (ReportItem item : allCachedItems) {
            if (item.getItemType() == ReportItem.TYPE_HEADER) { // Клиент
                ReportPaymentHeader h = (ReportPaymentHeader) item;
                sb.append("\n  🏪").append(h.clientName);
                if (!TextUtils.isEmpty(h.clientAddress)) sb.append(" 📍 ").append(h.clientAddress);
                sb.append("   🔻 ").append(lblDebt).append(" ").append(h.totalDebt)
                        .append("   💰 ").append(lblPaid).append(" ").append(h.totalPaid).append("\n");
                // Payment numbering restarts at 1 under each client.
                index = 1;
            } else { // Оплата
                if (isDetailed && item.getItemType() == ReportItem.TYPE_ROW) {
                    ReportPaymentRow r = (ReportPaymentRow) item;
                    sb.append("   ").append(index).append(". ")
                            .append(r.visitInfo)
                            .append("   💰 ").append(r.paySum).append("\n");
                    index++;
                }
            }
        }
        return sb.toString();
    }
}
