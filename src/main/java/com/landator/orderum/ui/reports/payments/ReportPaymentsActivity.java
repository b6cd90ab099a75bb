/*
 * Screen for the payments registry report. Date range, client filter, sort flags and detail mode
 * live in ReportPaymentsViewModel; the activity only forwards user actions to it and draws what it
 * publishes through LiveData. onCreate takes the ViewModel first, because initViews reads its
 * dates and sort flags. It builds views and the adapter before registering observers, since
 * observer callbacks write into those views and call the adapter. Generating the report updates
 * the loading state, summary and list, which the observers then render; sharing asks the ViewModel
 * for a plain-text version.
 */
package com.landator.orderum.ui.reports.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.ui.clients.list.ClientListActivity;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Calendar;
import java.util.TimeZone;

/*
РЕПОРТ "РЕЕСТР ПЛАТЕЖЕЙ"

brief   Функциональный отчет по учету оплат документов.
detail  Отображает список документов с указанием долга и суммы оплаты.

Функционал:
1. Выбор периода
2. Отбор по клиенту
3. Сортировка по клиенту или дате
4. Отображение по клиенту или платежу/документу
5. Расшаривание отчета в текстовом виде
*/

public class ReportPaymentsActivity extends BaseDocumentActivity<ReportPaymentsViewModel> {

    // Views
    private MaterialButton btnDateRange, btnGenerate, btnSortClient, btnSortDate;
    private LinearProgressIndicator progressReport;
    private TextView tvSummaryDebt, tvSummaryTotal;
    private Chip chipClient;
    private MaterialSwitch switchDetailed;

    // Data & State
    private ReportPaymentsAdapter adapter;

    /**
     * Local sort state. Each toggle sends both flags to setSortOptions, so the flag that was not
     * pressed must still hold its current value. onCreate takes both from the ViewModel.
     */
    private boolean isSortClientAsc = true;
    private boolean isSortDateDesc = true;

    // Launchers
    private ActivityResultLauncher<Intent> clientLauncher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in initViews.
        setContentView(R.layout.activity_report_payments);

        // 1. Инициализация ViewModel (наследуется из BaseDocumentActivity)
        viewModel = new ViewModelProvider(this).get(ReportPaymentsViewModel.class);
        // A recreated screen continues from the sort the ViewModel still holds.
        isSortClientAsc = viewModel.isSortClientAsc();
        isSortDateDesc = viewModel.isSortDateDesc();

        // 2. Настройка UI
        ToolbarUtils.initToolbar(this, getString(R.string.report_payments_registry_title), null);

        // registerForActivityResult must run before the activity is started, which is why it is
        // done here in onCreate. initViews must come before setupBaseObservers, so an observer
        // that fires with an already held value finds non-null views and a non-null adapter.
        initLaunchers();
        initViews();
        setupBaseObservers();

        // 3. Загрузка данных
        viewModel.generateReport();
    }

    private void initLaunchers() {
        clientLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or empty result leaves the current filter untouched.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // A missing "clientID" extra becomes 0, the same id the chip's close icon
                        // passes to clear the filter.
                        long clientId = result.getData().getLongExtra("clientID", 0);
                        String clientName = result.getData().getStringExtra("clientName");
                        viewModel.setFilterClient(clientId, clientName);
                    }
                }
        );
    }

    @Override
    protected void setupBaseObservers() {
        // 1. Loading State
        viewModel.getIsLoading().observe(this, this::updateUiForReportState);

        // 2. Summary Data
        viewModel.getSummaryData().observe(this, summary -> {
            tvSummaryDebt.setText(summary.totalDebtText);
            tvSummaryTotal.setText(summary.totalPaidText);
        });

        // 3. Report List
        viewModel.getReportList().observe(this, list -> adapter.submitList(list));

        // 4. Error Messages
        viewModel.getErrorMessage().observe(this, error -> {
            // A null error value is ignored, so no empty toast is shown.
            if (error != null) {
                ViewUtils.showToastLong(error);
            }
        });

        // 5. Filter Chips Updates
        viewModel.getFilterClientName().observe(this, name ->
                updateChipAppearance(chipClient, name, R.string.report_filter_client));
    }

    // Хелпер для обновления внешнего вида чипов
    private void updateChipAppearance(Chip chip, String text, int defaultRes) {
        // A null or empty name means no client filter. The chip then shows its default label, is
        // unchecked, hides its close icon and shows its leading icon. A real name reverses all
        // four.
        boolean isSelected = text != null && !text.isEmpty();

        if (isSelected) chip.setText(text);
        else chip.setText(defaultRes);

        chip.setChecked(isSelected);
        chip.setCloseIconVisible(isSelected);
        chip.setChipIconVisible(!isSelected);
    }


    private void initViews() {
        // Binding & Buttons
        btnDateRange = findViewById(R.id.buttonDateRange);
        btnGenerate = findViewById(R.id.ButtonGenerate);
        progressReport = findViewById(R.id.progressReport);
        tvSummaryDebt = findViewById(R.id.tvSummaryDebt);
        tvSummaryTotal = findViewById(R.id.tvSummaryTotal);
        chipClient = findViewById(R.id.chipClient);
        btnSortClient = findViewById(R.id.btnSortClient);
        btnSortDate = findViewById(R.id.btnSortDate);
        switchDetailed = findViewById(R.id.switchDetailed);

        // The adapter is told directly so rows collapse or expand at once without a new query; the
        // ViewModel gets the same flag as well.
        switchDetailed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            adapter.setDetailedMode(isChecked);
            viewModel.setDetailed(isChecked);

            if (isChecked)
                switchDetailed.setThumbIconResource(R.drawable.ic_view_headline_32);
            else
                switchDetailed.setThumbIconResource(R.drawable.ic_short_text_32);

        });

        // Listeners
        btnGenerate.setOnClickListener(v -> {
            // Повторное нажатие во время загрузки останавливает отчет
            if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) {
                viewModel.stopReport();
                return;
            }
            viewModel.generateReport();
        });

        findViewById(R.id.btnShare).setOnClickListener(v -> shareReport());

        btnDateRange.setOnClickListener(v -> {
            // Preselects the picker with the current range, as the UTC midnights of its days.
            Pair<Long, Long> selection = new Pair<>(getUtcFromCalendar(viewModel.getDateStart()), getUtcFromCalendar(viewModel.getDateEnd()));
            ViewUtils.showDateRangePicker(getSupportFragmentManager(), selection, (start, end) -> {
                // Both ends are replaced together, the button label is refreshed, and the report
                // is regenerated at once with the new range.
                viewModel.setDateStart(getCalendarFromUtc(start));
                viewModel.setDateEnd(getCalendarFromUtc(end));

                updateDateButtonText();
                viewModel.generateReport();
            });
        });

        // RecyclerView
        RecyclerView rv = findViewById(R.id.rvReport);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is created here, after the switch listener that uses it was attached. That
        // listener runs only on a later toggle, by which time the adapter is set.
        adapter = new ReportPaymentsAdapter();
        rv.setAdapter(adapter);

        setupFilterListeners();
        // Initial button labels and icons follow the flags read from the ViewModel, using the same
        // mapping as the click handlers below.
        btnSortClient.setText(isSortClientAsc ? R.string.sort_ascending : R.string.sort_descending);
        btnSortClient.setIconResource(isSortClientAsc ? R.drawable.ic_arrow_downward_24 : R.drawable.ic_arrow_upward_24);
        btnSortDate.setText(isSortDateDesc ? R.string.report_sort_data_dw : R.string.report_sort_data_up);
        btnSortDate.setIconResource(isSortDateDesc ? R.drawable.ic_arrow_downward_24 : R.drawable.ic_arrow_upward_24);

        // Fills in the date label from the ViewModel's current range once btnDateRange has been
        // bound.
        updateDateButtonText();
    }

    /**
     * The picker gives the chosen day as its UTC midnight. That day, read in UTC, becomes a
     * Calendar of the same day in the default time zone.
     */
    private Calendar getCalendarFromUtc(long utcMillis) {
        // Reading the millis in the local zone could land on the wrong day. In a zone at UTC-5, a
        // UTC midnight is 19:00 of the previous local day, so the year, month and day are taken in
        // UTC instead.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, because set(y, m, d) leaves hour, minute, second and
        // millisecond alone. The result is local midnight, not the current time of day.
        calendar.clear();
        calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    /**
     * The reverse: the local day as the UTC midnight the picker expects.
     */
    private long getUtcFromCalendar(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Without clear(), the current time of day would stay in the result, and it would not be a
        // midnight.
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    private void setupFilterListeners() {
        // Выбор клиента
        chipClient.setOnClickListener(v -> {
            // The client list is opened with the "toChoice" and "showRoute" extras; its answer
            // comes back to clientLauncher.
            Intent intent = new Intent(this, ClientListActivity.class);
            intent.putExtra("toChoice", true);
            intent.putExtra("showRoute", false);
            clientLauncher.launch(intent);
        });

        // Сброс клиента
        chipClient.setOnCloseIconClickListener(v -> {
            // Clearing the filter uses id 0 and a null name.
            viewModel.setFilterClient(0, null);
        });

        // Сортировка клиентов (Кнопка)
        btnSortClient.setOnClickListener(v -> {
            // Flips the flag first, so the label, the icon and the ViewModel call all see the new
            // value.
            isSortClientAsc = !isSortClientAsc;
            btnSortClient.setText(isSortClientAsc ? R.string.sort_ascending : R.string.sort_descending);
            btnSortClient.setIconResource(isSortClientAsc ? R.drawable.ic_arrow_downward_24 : R.drawable.ic_arrow_upward_24);

            // setSortOptions takes the date flag first and the client flag second; both are sent,
            // and the other flag keeps its stored value.
            viewModel.setSortOptions(isSortDateDesc, isSortClientAsc);
        });

        // Сортировка дат
        btnSortDate.setOnClickListener(v -> {
            isSortDateDesc = !isSortDateDesc;
            btnSortDate.setText(isSortDateDesc ? R.string.report_sort_data_dw : R.string.report_sort_data_up);
            btnSortDate.setIconResource(isSortDateDesc ? R.drawable.ic_arrow_downward_24 : R.drawable.ic_arrow_upward_24);

            viewModel.setSortOptions(isSortDateDesc, isSortClientAsc);
        });
    }

    private void updateUiForReportState(boolean isLoading) {
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout, so the content below does
        // not move when loading starts or ends.
        progressReport.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        if (isLoading) {
            // While loading, the generate button shows a stop icon and is dimmed, matching its
            // click handler, which stops the report in that state.
            btnGenerate.setIconResource(R.drawable.ic_stop_24);
            btnGenerate.setAlpha(0.7f);
        } else {
            btnGenerate.setIconResource(R.drawable.ic_play_arrow_24);
            btnGenerate.setAlpha(1.0f);
        }
    }

    private void updateDateButtonText() {
        // Both ends use DateUtils.frmtDateShort and are joined as "start - end".
        String start = DateUtils.frmtDateShort.format(viewModel.getDateStart().getTime());
        String end = DateUtils.frmtDateShort.format(viewModel.getDateEnd().getTime());
        btnDateRange.setText(String.format("%s - %s", start, end));
    }

    private void shareReport() {
        String plainText = viewModel.generateShareText();
        // Null, empty or whitespace-only text shows a warning toast, and no share sheet opens.
        if (plainText == null || plainText.trim().isEmpty()) {
            ViewUtils.showToastShort(getString(R.string.report_empty_data_warning));
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, plainText);
        sendIntent.setType("text/plain");
        // Sends the text as text/plain through the system chooser, so the user picks the receiving
        // app.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.report_share_title)));
    }


}
