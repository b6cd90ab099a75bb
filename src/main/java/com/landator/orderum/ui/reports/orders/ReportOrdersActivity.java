/*
 * Builds the orders summary screen, where a date range, four optional filters, a detailed switch
 * and a generate button drive a ReportOrdersViewModel whose LiveData fills the summary texts, the
 * report list and the filter chips. Filters are picked by launching list screens for a result and
 * passing the returned id and name to the view model, and clearing a chip sends 0 and null. In
 * onCreate the launchers are registered first and the views bound next, and only then are
 * observers attached, since the observers write into those views; a first report is then
 * requested. Dates cross the picker boundary as UTC midnights and are held in the view model as
 * local Calendars.
 */
package com.landator.orderum.ui.reports.orders;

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
import com.landator.orderum.ui.clients.list.ClientCategoryListActivity;
import com.landator.orderum.ui.clients.list.ClientListActivity;
import com.landator.orderum.ui.products.ProdCategoryListActivity;
import com.landator.orderum.ui.products.ProductListActivity;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class ReportOrdersActivity extends BaseDocumentActivity<ReportOrdersViewModel> {
    private MaterialButton btnDateRange, btnGenerate;
    private MaterialSwitch switchDetailed;
    private LinearProgressIndicator progressReport;
    private TextView tvSummaryCount, tvSummaryQty, tvSummarySum;

    private Chip chipClient, chipClientCategory, chipProduct, chipProductCategory;

    private ActivityResultLauncher<Intent> clientLauncher;
    private ActivityResultLauncher<Intent> clientCatLauncher;
    private ActivityResultLauncher<Intent> productLauncher;
    private ActivityResultLauncher<Intent> productCategoryLauncher;

    private ReportOrdersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_orders);

        viewModel = new ViewModelProvider(this).get(ReportOrdersViewModel.class);
        ToolbarUtils.initToolbar(this, getString(R.string.report_orders_summary_title), null);

        initLaunchers();
        initViews();
        setupBaseObservers();

        viewModel.generateReport();
    }

    /**
     * Launchers are registered from onCreate because registerForActivityResult must be called
     * before the activity is started. Each one ignores cancelled results and results without data,
     * so backing out of a picker leaves the current filter unchanged.
     */
    private void initLaunchers() {
        clientLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // These extra keys must match the ones the client list puts in its result;
                        // a missing id reads as 0.
                        long id = result.getData().getLongExtra("clientID", 0);
                        String name = result.getData().getStringExtra("clientName");
                        viewModel.setFilterClient(id, name);
                    }
                }
        );

        clientCatLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        long id = result.getData().getLongExtra("clientCategoryID", 0);
                        String name = result.getData().getStringExtra("clientCategoryName");
                        viewModel.setFilterClientCategory(id, name);
                    }
                }
        );

        productLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        long id = result.getData().getLongExtra("productID", 0);
                        String name = result.getData().getStringExtra("productName");
                        viewModel.setFilterProduct(id, name);
                    }
                }
        );

        productCategoryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // This extra is read as an int and widened to long before it reaches the
                        // view model.
                        long id = result.getData().getIntExtra("prodCategoryID", 0);
                        String name = result.getData().getStringExtra("prodCategoryName");
                        viewModel.setFilterProductCategory(id, name);
                    }
                }
        );
    }

    @Override
    protected void setupBaseObservers() {
        // The loading flag drives the progress bar and the generate button icon, and the button's
        // click handler also reads it to choose between starting and stopping.
        viewModel.getIsLoading().observe(this, this::updateUiForReportState);

        viewModel.getSummaryData().observe(this, summary -> {
            tvSummaryCount.setText(summary.ordersCountText);
            tvSummaryQty.setText(summary.totalQtyText);
            tvSummarySum.setText(summary.totalSumText);
        });

        viewModel.getReportList().observe(this, list -> adapter.submitList(list));
        // A null message shows nothing.
        viewModel.getErrorMessage().observe(this, message -> {
            if (message != null) ViewUtils.showToastLong(message);
        });

        // Client and client category hide each other. While a client name is non-null the category
        // chip is gone, and the chip comes back only when the name returns to null, as it does
        // after the close icon is tapped. An empty name still hides the other chip, even though
        // this chip shows its default text.
        viewModel.getFilterClientName().observe(this, name -> {
            updateChipAppearance(chipClient, name, R.string.report_filter_client);
            chipClientCategory.setVisibility(name != null ? View.GONE : View.VISIBLE);
        });
        viewModel.getFilterClientCategoryName().observe(this, name -> {
            updateChipAppearance(chipClientCategory, name, R.string.report_filter_client_type);
            chipClient.setVisibility(name != null ? View.GONE : View.VISIBLE);
        });

        // Product and product category follow the same pairing rule as the client chips.
        viewModel.getFilterProductName().observe(this, name -> {
            updateChipAppearance(chipProduct, name, R.string.report_filter_product);
            chipProductCategory.setVisibility(name != null ? View.GONE : View.VISIBLE);
        });
        viewModel.getFilterProductCategoryName().observe(this, name -> {
            updateChipAppearance(chipProductCategory, name, R.string.report_filter_product_type);
            chipProduct.setVisibility(name != null ? View.GONE : View.VISIBLE);
        });
    }

    private void updateChipAppearance(Chip chip, String name, int defaultTextRes) {
        // Null and empty both count as no filter. For example, a cleared filter (null) shows the
        // default label with the chip icon and no close icon, while a chosen name shows that name,
        // checked, with a close icon to clear it.
        boolean hasValue = (name != null && !name.isEmpty());

        if (hasValue) {
            chip.setText(name);
        } else {
            chip.setText(defaultTextRes);
        }

        chip.setChecked(hasValue);
        chip.setCloseIconVisible(hasValue);
        chip.setChipIconVisible(!hasValue);
    }

    private void initViews() {
        btnDateRange = findViewById(R.id.buttonDateRange);
        btnGenerate = findViewById(R.id.ButtonGenerate);
        progressReport = findViewById(R.id.progressReport);

        tvSummaryCount = findViewById(R.id.tvSummaryCount);
        tvSummaryQty = findViewById(R.id.tvSummaryQty);
        tvSummarySum = findViewById(R.id.tvSummarySum);

        chipClient = findViewById(R.id.chipClient);
        chipClientCategory = findViewById(R.id.chipClientCategory);
        chipProduct = findViewById(R.id.chipProduct);
        chipProductCategory = findViewById(R.id.chipProductCategory);

        switchDetailed = findViewById(R.id.switchDetailed);
        // The switch passes the flag to the view model and swaps its thumb icon to show the
        // current mode.
        switchDetailed.setOnCheckedChangeListener((v, isChecked) -> {
            viewModel.setDetailed(isChecked);

            if (isChecked) {
                switchDetailed.setThumbIconResource(R.drawable.ic_view_headline_32);
            } else {
                switchDetailed.setThumbIconResource(R.drawable.ic_short_text_32);
            }
        });

        btnGenerate.setOnClickListener(v -> {
            // A null loading value counts as not loading, so a tap before any value arrives starts
            // a report.
            if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) {
                viewModel.stopReport();
            } else {
                viewModel.generateReport();
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(v -> shareReport());

        btnDateRange.setOnClickListener(v -> {
            // The view model's local day boundaries are turned into UTC midnights so the picker
            // opens with the current range selected.
            Pair<Long, Long> selectedDates = new Pair<>(
                    getUtcFromCalendar(viewModel.getDateStart()),
                    getUtcFromCalendar(viewModel.getDateEnd())
            );

            ViewUtils.showDateRangePicker(getSupportFragmentManager(), selectedDates, (startMillis, endMillis) -> {
                // Both ends are stored before the label is refreshed and the report rerun, so the
                // new report uses the new range.
                viewModel.setDateStart(getCalendarFromUtc(startMillis));
                viewModel.setDateEnd(getCalendarFromUtc(endMillis));

                updateDateButtonText();
                viewModel.generateReport();
            });
        });

        RecyclerView rv = findViewById(R.id.rvReport);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReportOrdersAdapter();
        rv.setAdapter(adapter);

        setupFilterListeners();
        // Sets the range label at start-up; the picker callback refreshes it after that.
        updateDateButtonText();
    }

    /**
     * The picker gives the chosen day as its UTC midnight. That day, read in UTC, becomes a
     * Calendar of the same day in the default time zone.
     */
    private Calendar getCalendarFromUtc(long utcMillis) {
        // For example, a picked day of 5 March arrives as 5 March 00:00 UTC. Reading year, month
        // and day in UTC gives 5 March whatever the device zone, whereas reading them in a zone
        // west of UTC would give 4 March.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight and does not carry the
        // current time of day.
        c.clear();
        c.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return c;
    }

    /**
     * The reverse: the local day as the UTC midnight the picker expects.
     */
    private long getUtcFromCalendar(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time, so the value is exactly midnight UTC of the same
        // calendar day, which matches what the picker returns.
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    private void setupFilterListeners() {
        chipClient.setOnClickListener(v -> {
            Intent intent = new Intent(this, ClientListActivity.class);
            // The launched list screen reads these extras, and its result comes back through
            // clientLauncher.
            intent.putExtra("toChoice", true);
            intent.putExtra("showRoute", false);
            clientLauncher.launch(intent);
        });
        chipClient.setOnCloseIconClickListener(v -> {
            // Clearing sends id 0 and a null name; the name observer turns that back into the
            // default chip and shows the paired chip again.
            viewModel.setFilterClient(0, null);
        });

        chipClientCategory.setOnClickListener(v -> {
            Intent intent = new Intent(this, ClientCategoryListActivity.class);
            clientCatLauncher.launch(intent);
        });
        chipClientCategory.setOnCloseIconClickListener(v -> {
            viewModel.setFilterClientCategory(0, null);
        });

        chipProduct.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProductListActivity.class);
            intent.putExtra("toChoice", true);
            productLauncher.launch(intent);
        });
        chipProduct.setOnCloseIconClickListener(v -> {
            viewModel.setFilterProduct(0, null);
        });

        chipProductCategory.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProdCategoryListActivity.class);
            intent.putExtra("parentID", 0);
            productCategoryLauncher.launch(intent);
        });
        chipProductCategory.setOnCloseIconClickListener(v -> {
            viewModel.setFilterProductCategory(0, null);
        });
    }

    private void updateUiForReportState(boolean isLoading) {
        // INVISIBLE keeps the bar's space in the layout, so content does not shift when loading
        // starts or ends.
        progressReport.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

        if (isLoading) {
            // While loading, the same button acts as a stop control, matching the click handler
            // that calls stopReport.
            btnGenerate.setIconResource(R.drawable.ic_stop_24);
            btnGenerate.setAlpha(0.7f);
        } else {
            btnGenerate.setIconResource(R.drawable.ic_play_arrow_24);
            btnGenerate.setAlpha(1.0f);
        }
    }

    private void updateDateButtonText() {
        // Both ends go through the same short date format and are joined with a dash.
        String text = String.format("%s - %s",
                DateUtils.frmtDateShort.format(viewModel.getDateStart().getTime()),
                DateUtils.frmtDateShort.format(viewModel.getDateEnd().getTime())
        );
        btnDateRange.setText(text);
    }

    private void shareReport() {
        String shareText = viewModel.generateShareText();
        // Null, empty or whitespace-only text shows a warning toast and opens no share sheet.
        if (shareText == null || shareText.trim().isEmpty()) {
            ViewUtils.showToastShort(getString(R.string.report_empty_data_warning));
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        // The chooser wraps the send intent so the user picks the target app.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.report_share_title)));
    }

}
