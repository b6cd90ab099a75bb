package com.landator.orderum.ui.clients.list;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.ui.clients.ClientMenuHelper;
import com.landator.orderum.ui.clients.info.ClientInfoActivity;
import com.landator.orderum.ui.clients.list.ClientListViewModel.FilterState;
import com.landator.orderum.ui.clients.list.ClientListViewModel.SortType;
import com.landator.orderum.ui.visits.list.VisitListActivity;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.system.VoiceRecognitionContract;
import com.landator.orderum.utils.ui.SearchInputView;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Activity for displaying, filtering, and managing the list of clients in the application.
 * <p>
 * <ul>
 * <li>Features a collapsed dashboard bottom sheet with summary metrics.</li>
 * <li>Includes an expandable panel with filter toggles and sort chips.</li>
 * <li>Handles dual modes: "Choice Mode" (selection) and "Browsing Mode" (navigation).</li>
 * </ul>
 * Follows the MVVM pattern by delegating data handling to `ClientListViewModel`.
 */
public class ClientListActivity extends BaseDocumentActivity<ClientListViewModel> {

    private static final String TAG = "ClientListActivity";

    // --------------------------------------------------------------------------------
    // View Components
    // --------------------------------------------------------------------------------

    private ClientListAdapter adapterClient;

    // Top Filter Chips
    private Chip chipRoute;
    private Chip chipCategory;
    private MaterialButton btnFilterSettings; // Toggles the expandable filter panel

    private SearchInputView searchInput;
    private View emptyStateContainer;

    // Expandable Filter UI
    private View expandableFilterContainer;
    private MaterialButtonToggleGroup toggleGroupVisits;
    private MaterialButtonToggleGroup toggleGroupPayments;
    private Chip chipSortRoute;
    private ChipGroup chipGroupSort;
    private Chip chipSortName, chipSortOrders, chipSortPayments;

    // Dashboard
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private TextView tvDashboardDate, tvExpandedVisits, tvExpandedOrders, tvExpandedPayments;

    // RecyclerView
    private RecyclerView listClients;

    // --------------------------------------------------------------------------------
    // State
    // --------------------------------------------------------------------------------

    private boolean isFilterExpanded = false;

    /**
     * Request parameter indicating that the Activity is opened in "Select Client" mode.
     */
    private boolean isChoiceMode = false;

    /**
     * Callback to handle the result when the Voice Search returns text.
     */
    private Consumer<String> voiceResultAction;

    // --------------------------------------------------------------------------------
    // Result Launchers (Activity Contracts)
    // --------------------------------------------------------------------------------

    /**
     * Launcher for handling Voice Recognition results.
     */
    private final ActivityResultLauncher<Intent> voiceLauncher = registerForActivityResult(
            new VoiceRecognitionContract(),
            recognizedText -> {
                // The contract can deliver null, for example when recognition is cancelled.
                // voiceResultAction is assigned with the listeners, before any launch.
                if (recognizedText != null && voiceResultAction != null) {
                    voiceResultAction.accept(recognizedText);
                }
            }
    );

    /**
     * Launcher for selecting a filter Category.
     */
    private final ActivityResultLauncher<Intent> categoryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // A missing extra yields 0L, which clears the category filter rather than
                    // setting one.
                    long categoryId = result.getData().getLongExtra("clientCategoryID", 0L);
                    String categoryName = result.getData().getStringExtra("clientCategoryName");

                    // A null name leaves the chip text as it was, but the id is still applied.
                    if (categoryName != null) {
                        chipCategory.setText(categoryName);
                    }
                    viewModel.setCategoryId(categoryId);
                }
            });

    // ================================================================================
    // Lifecycle Methods
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and the base observers look up views.
        setContentView(R.layout.activity_client_list);

        // 1. Initialize ViewModel
        viewModel = new ViewModelProvider(this).get(ClientListViewModel.class);

        // 2. Setup common document observers
        setupBaseObservers();

        // 3. Initialize Toolbar
        ToolbarUtils.initToolbar(this, null, "");
        viewModel.getToolbarSubtitle().observe(this, subtitle -> {
            if (getSupportActionBar() != null && subtitle != null) {
                getSupportActionBar().setSubtitle(subtitle);
            }
        });

        // 4. Initialize Views
        initViews();

        // 5. Handle Intent Parameters (Logic mode)
        handleIntentParams(getIntent().getExtras());

        // 6. Setup RecyclerView
        setupRecyclerView();

        // 7. Initialize Listeners
        initListeners();

        // 8. Initialize UI State
        updateChipsUI();

        // 9. Observe ViewModel Data
        viewModel.getClientsCursor().observe(this, cursor -> {
            // Handle Cursor safely and update visibility of "Empty State"
            Cursor oldCursor = adapterClient.swapCursor(cursor);
            // swapCursor returns the cursor the adapter held before. Both cursors go to DbUtils
            // only after the adapter has switched to the new one.
            DbUtils.handleCursorSwap(oldCursor, cursor);
            // The empty state is decided from the new cursor, which may be null or hold no rows.
            ViewUtils.showEmptyOrList(listClients, emptyStateContainer, cursor);

            // Update UI text labels
            updateChipsUI();
        });

        // Observe Dashboard Metrics
        viewModel.getDashboardData().observe(this, data -> {
            // The grouping and separators follow the device locale. For example, 12345.5 shows as
            // "12,345.50" in en-US.
            String formattedOrders = String.format(Locale.getDefault(), "%,.2f", data.ordersSum);
            String formattedPayments = String.format(Locale.getDefault(), "%,.2f", data.paymentsSum);
            String formattedCount = String.valueOf(data.visitedClients);

            tvExpandedVisits.setText(formattedCount);
            tvExpandedOrders.setText(formattedOrders);
            tvExpandedPayments.setText(formattedPayments);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload data to catch changes made in other screens
        if (viewModel != null) {
            // onResume also runs right after onCreate, so these loads cover the first display as
            // well as returns from other screens.
            viewModel.loadClients();
            viewModel.loadDashboard();
        }
    }

    // ================================================================================
    // Initialization Helpers
    // ================================================================================

    /**
     * Binds layout views to class fields.
     */
    private void initViews() {
        // Filters
        chipRoute = findViewById(R.id.chipRoute);
        chipCategory = findViewById(R.id.chipCategory);
        btnFilterSettings = findViewById(R.id.btnFilterSettings);

        // Content
        listClients = findViewById(R.id.listClients);
        searchInput = findViewById(R.id.searchInput);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);

        // Expandable Panel
        expandableFilterContainer = findViewById(R.id.expandableFilterContainer);
        toggleGroupVisits = findViewById(R.id.toggleGroupVisits);
        toggleGroupPayments = findViewById(R.id.toggleGroupPayments);

        chipGroupSort = findViewById(R.id.chipGroupSort);
        chipSortRoute = findViewById(R.id.chipSortRoute);
        chipSortName = findViewById(R.id.chipSortName);
        chipSortOrders = findViewById(R.id.chipSortOrders);
        chipSortPayments = findViewById(R.id.chipSortPayments);

        // Dashboard Components
        View bottomSheet = findViewById(R.id.dashboardBottomSheet);
        // The sheet view must sit in a CoordinatorLayout with a BottomSheetBehavior, otherwise
        // from() throws.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The dashboard cannot be hidden
        bottomSheetBehavior.setHideable(false);
        // Ensure it starts collapsed
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        tvDashboardDate = findViewById(R.id.tvDashboardDate);
        tvExpandedVisits = findViewById(R.id.tvExpandedVisits);
        tvExpandedOrders = findViewById(R.id.tvExpandedOrders);
        tvExpandedPayments = findViewById(R.id.tvExpandedPayments);
    }

    /**
     * Configures the RecyclerView with Grid layout and Adapter.
     */
    private void setupRecyclerView() {
        // Calculate span count based on screen width
        // < 720dp => 1 column
        // >= 720dp => 2 columns
        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        // Integer division picks the column count, clamped to 1..2. For example, 359dp gives 0,
        // raised to 1; 600dp gives 1; 720dp gives 2; 1080dp gives 3, capped to 2.
        int spanCount = Math.min(2, Math.max(1, screenWidthDp / 360));

        listClients.setLayoutManager(new GridLayoutManager(this, spanCount));

        // Initialize adapter
        adapterClient = new ClientListAdapter(isChoiceMode, new ClientListAdapter.OnClientClickListener() {
            @Override
            public void onClientClick(long clientId, String clientName) {
                // The mode is read at click time, but it was fixed before the adapter was built.
                // Choice mode returns the client to the caller instead of navigating.
                if (isChoiceMode) {
                    // Return selected client
                    Intent result = new Intent();
                    // Callers read the selection back from the "clientID" and "clientName" extras.
                    result.putExtra("clientID", clientId);
                    result.putExtra("clientName", clientName);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    // Open Client Dashboard
                    Intent intent = new Intent(ClientListActivity.this, ClientInfoActivity.class);
                    intent.putExtra("clientID", clientId);
                    intent.putExtra("clientName", clientName);
                    startActivity(intent);
                }
            }

            @Override
            public void onActionClick(long clientId, String clientName) {
                // Open Visit List
                Intent intent = new Intent(ClientListActivity.this, VisitListActivity.class);
                intent.putExtra("clientID", clientId);
                intent.putExtra("clientName", clientName);
                startActivity(intent);
            }

            @Override
            public void onClientLongClick(View v, long clientId, int position) {
                // Show Context Menu
                showPopupMenu(v, position);
            }
        });

        listClients.setAdapter(adapterClient);
    }

    /**
     * Parses intent arguments to determine Mode (Choice vs Browsing) and default state.
     *
     * @param bundle Intent extras.
     */
    private void handleIntentParams(Bundle bundle) {
        // isChoiceMode must be set here, before setupRecyclerView, because the adapter receives it
        // as a constructor argument.
        if (bundle != null) {
            // Mode: Selection or Navigation
            isChoiceMode = bundle.getBoolean("toChoice", false);

            // Initial State: Route by default
            boolean showRoute = bundle.getBoolean("showRoute", true);
            // Route mode is forced on only when it is not already active. A retained ViewModel
            // keeps its own route date instead of being reset to today. A missing "showRoute"
            // extra counts as true, the same as opening with no extras.
            if (!viewModel.isRouteMode() && showRoute) {
                viewModel.setRouteMode(true, Calendar.getInstance());
            }
        } else {
            // Default when opened without extras
            if (!viewModel.isRouteMode()) {
                // Default to today's route
                viewModel.setRouteMode(true, Calendar.getInstance());
            }
        }
    }

    // ================================================================================
    // UI Updates & Logic
    // ================================================================================

    /**
     * Synchronizes the UI chips and toggles with the ViewModel's current state.
     */
    private void updateChipsUI() {
        // --- 1. Top Filter Chips Logic ---

        // Category
        long currentCatId = viewModel.getCurrentCategoryId();
        // Category id 0 means no category filter. The category result and the close icon both use
        // 0L to clear it.
        if (currentCatId != 0L) {
            chipCategory.setChecked(true);
            chipCategory.setCloseIconVisible(true);
            chipCategory.setChipIconVisible(false);
        } else {
            chipCategory.setChecked(false);
            chipCategory.setCloseIconVisible(false);
            chipCategory.setChipIconVisible(true);
            // The chosen category name is only written from the picker result, so clearing must
            // restore the generic label here.
            chipCategory.setText(R.string.label_category);
        }

        // --- 2. Expandable Panel Logic (Toggles) ---

        // Visit Filter
        FilterState visitF = viewModel.getCurrentVisitFilter();
        if (visitF == FilterState.YES) toggleGroupVisits.check(R.id.btnVisitYes);
        else if (visitF == FilterState.NO) toggleGroupVisits.check(R.id.btnVisitNo);
        else toggleGroupVisits.check(R.id.btnVisitAll);

        // Payment Filter
        FilterState payF = viewModel.getCurrentPaymentFilter();
        if (payF == FilterState.YES) toggleGroupPayments.check(R.id.btnPaymentYes);
        else if (payF == FilterState.NO) toggleGroupPayments.check(R.id.btnPaymentNo);
        else toggleGroupPayments.check(R.id.btnPaymentAll);

        // --- 3. Sort Chips Visual Logic ---

        SortType currentSort = viewModel.getCurrentSortType();
        boolean isDesc = viewModel.isSortDescending();

        // Update chip visibility based on filter state
        // Hide sort options that do not make sense if the filter is strict NO
        chipSortOrders.setVisibility(visitF == FilterState.NO ? View.GONE : View.VISIBLE);
        chipSortPayments.setVisibility(payF == FilterState.NO ? View.GONE : View.VISIBLE);

        int arrowIcon = isDesc ? R.drawable.ic_arrow_downward_24 : R.drawable.ic_arrow_upward_24;

        // Reset states
        chipSortRoute.setChecked(false);
        chipSortRoute.setChipIconVisible(false);
        chipSortName.setChecked(false);
        chipSortName.setChipIconVisible(false);
        chipSortOrders.setChecked(false);
        chipSortOrders.setChipIconVisible(false);
        chipSortPayments.setChecked(false);
        chipSortPayments.setChipIconVisible(false);

        // Reset base labels
        chipSortRoute.setText(R.string.sort_route_direct);
        chipSortName.setText(R.string.sort_name_asc);

        if (currentSort == SortType.NAME) {
            // Logic for Name Sort
            chipSortName.setChecked(true);
            chipSortName.setChipIconResource(arrowIcon);
            chipSortName.setChipIconVisible(true);

            // Update text to reflect direction
            int textRes = isDesc ? R.string.sort_name_desc : R.string.sort_name_asc;
            chipSortName.setText(textRes);
        } else if (currentSort == SortType.ORDERS) {
            // Logic for Orders Sort
            chipSortOrders.setChecked(true);
            chipSortOrders.setChipIconResource(arrowIcon);
            chipSortOrders.setChipIconVisible(true);
        } else if (currentSort == SortType.PAYMENTS) {
            // Logic for Payments Sort
            chipSortPayments.setChecked(true);
            chipSortPayments.setChipIconResource(arrowIcon);
            chipSortPayments.setChipIconVisible(true);
        } else {
            // Logic for Default (Route or Name)
            if (viewModel.isRouteMode()) {
                // Route Sort
                chipSortRoute.setChecked(true);
                chipSortRoute.setChipIconResource(arrowIcon);
                chipSortRoute.setChipIconVisible(true);

                int textRes = isDesc ? R.string.sort_route_reverse : R.string.sort_route_direct;
                chipSortRoute.setText(textRes);

            } else {
                // Name Sort is the default when no route is active
                chipSortName.setChecked(true);
                chipSortName.setChipIconResource(arrowIcon);
                chipSortName.setChipIconVisible(true);
                int textRes = isDesc ? R.string.sort_name_desc : R.string.sort_name_asc;
                chipSortName.setText(textRes);
            }
        }

        // --- 4. Header / Title Logic ---

        if (viewModel.isRouteMode()) {
            // Route Mode Active
            String formattedDate = DateUtils.dateToStrShort(viewModel.getRouteDate().getTime());

            chipRoute.setChecked(true);
            chipRoute.setText(formattedDate);
            chipRoute.setCloseIconVisible(true);
            chipRoute.setChipIconVisible(false);

            chipSortRoute.setVisibility(View.VISIBLE);

            // Update Activity Title
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.title_by_route, formattedDate));
            }

            // Update Empty State Text
            updateEmptyStateText(R.string.msg_empty_route);
        } else {
            // Normal / All Clients Mode
            chipRoute.setChecked(false);
            chipRoute.setText(R.string.title_routes);
            chipRoute.setCloseIconVisible(false);
            chipRoute.setChipIconVisible(true);

            chipSortRoute.setVisibility(View.GONE);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_all_clients);
            }

            updateEmptyStateText(R.string.msg_list_empty);
        }

        // Dashboard Date Label: the route date in route mode, otherwise today (as loadDashboard)
        Calendar dashboardDate = viewModel.isRouteMode() ? viewModel.getRouteDate() : Calendar.getInstance();
        tvDashboardDate.setText(getString(R.string.dashboard_summary_title, DateUtils.dateToStrShort(dashboardDate.getTime())));
    }

    /**
     * Helper to set the text of the main empty state view.
     *
     * @param resId String resource ID.
     */
    private void updateEmptyStateText(int resId) {
        if (emptyStateContainer != null) {
            TextView emptyTitle = emptyStateContainer.findViewById(R.id.tvEmptyTitle);
            if (emptyTitle != null) emptyTitle.setText(resId);
        }
    }

    /**
     * Displays the context menu for an individual client item.
     *
     * @param v        The anchor view.
     * @param position The position of the clicked item.
     */
    private void showPopupMenu(View v, int position) {
        ClientMenuHelper.ClientData data = viewModel.getClientMenuData(position);

        // Only show menu if client has a name (is valid)
        if (data.name != null && !data.name.isEmpty()) {
            ClientMenuHelper.showActionMenu(
                    ClientListActivity.this,
                    v,
                    data,
                    ClientMenuHelper.Action.CALL,
                    ClientMenuHelper.Action.MAP
            );
        }
    }

    // ================================================================================
    // Event Listeners
    // ================================================================================

    private void initListeners() {
        // --- Search ---
        if (searchInput != null) {
            // Define what happens when voice returns a result in this context
            voiceResultAction = text -> {
                // The text is written into the field and also passed to the ViewModel directly,
                // so the search applies without waiting for the field's own listener.
                searchInput.setText(text);
                viewModel.setSearch(text);
            };
            searchInput.setOnSearchListener(new SearchInputView.OnSearchListener() {
                @Override
                public void onSearch(String query) {
                    viewModel.setSearch(query);
                }

                @Override
                public void onVoiceClick() {
                    ViewUtils.launchVoiceSafe(ClientListActivity.this, voiceLauncher);
                }
            });
        }

        // --- Chips: Category ---
        chipCategory.setOnClickListener(v -> {
            Intent intent = new Intent(ClientListActivity.this, ClientCategoryListActivity.class);
            categoryLauncher.launch(intent);
        });
        // Clearing only resets the ViewModel. The chip text and icons are restored by
        // updateChipsUI once the list reloads.
        chipCategory.setOnCloseIconClickListener(v -> viewModel.setCategoryId(0L));

        // --- Chips: Route ---
        chipRoute.setOnClickListener(v -> showRouteDateDialog());
        // A null date is passed when route mode is turned off. The picker later reads the date
        // from getRouteDate(). The dashboard goes back to today, as with Reset in the dialog.
        chipRoute.setOnCloseIconClickListener(v -> {
            viewModel.setRouteMode(false, null);
            viewModel.loadDashboard();
        });

        // --- Filter Panel Expander Button ---
        btnFilterSettings.setOnClickListener(v -> {
            // The expanded state is only a field, so it is not kept across recreation.
            isFilterExpanded = !isFilterExpanded;
            expandableFilterContainer.setVisibility(isFilterExpanded ? View.VISIBLE : View.GONE);

            // Toggle button arrow icon
            int iconRes = isFilterExpanded ?
                    R.drawable.ic_keyboard_arrow_up_24 :
                    R.drawable.ic_keyboard_arrow_down_24;
            btnFilterSettings.setIconResource(iconRes);
        });

        // --- Expandable Toggles ---
        toggleGroupVisits.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // A toggle group reports the button losing its check as well as the one gaining it.
            // Only the gained check carries the new filter value.
            if (isChecked) {
                FilterState state = FilterState.ALL;
                if (checkedId == R.id.btnVisitYes) state = FilterState.YES;
                else if (checkedId == R.id.btnVisitNo) state = FilterState.NO;

                // updateChipsUI calls check() on this group, which fires this listener again.
                // Forwarding only a real change avoids a redundant setter call and reload for a
                // value the ViewModel already holds.
                if (viewModel.getCurrentVisitFilter() != state) {
                    viewModel.setVisitFilter(state);
                }
            }
        });

        toggleGroupPayments.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                FilterState state = FilterState.ALL;
                if (checkedId == R.id.btnPaymentYes) state = FilterState.YES;
                else if (checkedId == R.id.btnPaymentNo) state = FilterState.NO;

                // Same guard as the visit group. A programmatic check() from updateChipsUI must
                // not push the unchanged filter back into the ViewModel.
                if (viewModel.getCurrentPaymentFilter() != state) {
                    viewModel.setPaymentFilter(state);
                }
            }
        });

        // --- Sort Chips ---
        View.OnClickListener sortListener = v -> {
            Chip c = (Chip) v;
            // A tap on an already checked chip would toggle it off. Re-checking it keeps one sort
            // chip selected until updateChipsUI redraws from the ViewModel.
            c.setChecked(true); // Keep the clicked chip checked

            // chipSortRoute matches none of the ids below, so it always sends DEFAULT, which is
            // the route order in route mode.
            SortType type = SortType.DEFAULT;
            int id = v.getId();

            if (id == R.id.chipSortName) {
                // Name chip acts as "Default Name" when no route is active
                if (!viewModel.isRouteMode() && viewModel.getCurrentSortType() == SortType.DEFAULT) {
                    type = SortType.DEFAULT;
                } else {
                    type = SortType.NAME;
                }
            } else if (id == R.id.chipSortOrders) {
                type = SortType.ORDERS;
            } else if (id == R.id.chipSortPayments) {
                type = SortType.PAYMENTS;
            }

            viewModel.handleSortClick(type);
        };

        chipSortRoute.setOnClickListener(sortListener);
        chipSortName.setOnClickListener(sortListener);
        chipSortOrders.setOnClickListener(sortListener);
        chipSortPayments.setOnClickListener(sortListener);
    }

    /**
     * Shows a Material-themed date picker dialog to select the route date.
     * Binds result to ViewModel.
     */
    private void showRouteDateDialog() {
        Calendar currentDate = viewModel.getRouteDate();

        // M3 Theme for DatePicker
        int themeResId = com.google.android.material.R.style.ThemeOverlay_Material3_MaterialCalendar;

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                themeResId,
                (datePicker, year, month, day) -> {
                    // getInstance() carries the current time of day. set() replaces only year,
                    // month and day. The month is 0-based, so picking 5 March arrives as month 2.
                    Calendar selected = Calendar.getInstance();
                    selected.set(year, month, day);
                    viewModel.setRouteMode(true, selected);
                    // The dashboard is bound to the route date, so it is reloaded whenever the
                    // date or route mode changes from this dialog.
                    viewModel.loadDashboard();

                },
                currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH)
        );

        // Reset Filter Option
        dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.action_reset_filter), (d, which) -> {
            viewModel.setRouteMode(false, null);
            // Leaving route mode through Reset also refreshes the dashboard, the same as picking a
            // date.
            viewModel.loadDashboard();
        });

        // Cancel Option
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (d, which) -> {
            // Revert UI state since user aborted selection
            updateChipsUI();
        });

        // Handle "Click outside dialog to dismiss" as Cancel
        dialog.setOnCancelListener(dialogInterface -> {
            // A back press or outside tap needs the same revert as Cancel, because neither button
            // listener runs.
            updateChipsUI();
        });

        // getButton() only returns buttons once the dialog is shown, so the colours are applied
        // after show().
        dialog.show();

        // Customize dialog buttons color
        Button btnReset = dialog.getButton(DatePickerDialog.BUTTON_NEUTRAL);
        if (btnReset != null) {
            btnReset.setTextColor(ContextCompat.getColor(this, R.color.md_theme_tertiary));
        }
        Button btnCancel = dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE);
        if (btnCancel != null) {
            btnCancel.setTextColor(ContextCompat.getColor(this, R.color.md_theme_onSurfaceVariant));
        }
    }
}
