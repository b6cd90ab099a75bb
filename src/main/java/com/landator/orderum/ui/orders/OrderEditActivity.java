/*
 * Hosts the order editor as a tabbed pager and turns the view model's one-shot events into
 * dialogs, the client picker and a location permission flow. onCreate reads the intent extras,
 * sets up views, observers, the back callback and the pager, and only after all of that calls
 * loadOrder. Every location permission path ends in one of two view model calls. The system
 * dialog, the rationale bottom sheet and the app settings screen each end in either
 * continuePendingClientGps or handlePendingLocationUnavailable. Back and toolbar-up both go
 * through one callback, which picks the closing call from the standalone flag.
 */
package com.landator.orderum.ui.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.ui.clients.list.ClientListActivity;
import com.landator.orderum.ui.common.PermissionRationaleBottomSheet;
import com.landator.orderum.utils.system.AppPermissions;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

public class OrderEditActivity extends BaseDocumentActivity<OrderViewModel> {
    private static final String TAG = "OrderEditActivity";
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private OrderPagerAdapter pagerAdapter;
    private boolean standaloneMode;
    private AppPermissions appPermissions;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A cancelled or dataless result leaves the current client untouched. A
     * missing "clientID" extra still reaches validateAndChangeClient, as 0.
     */
    private final ActivityResultLauncher<Intent> clientPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    long clientId = result.getData().getLongExtra("clientID", 0);
                    viewModel.validateAndChangeClient(clientId);
                }
            }
    );

    /**
     * Only fine location resumes the pending GPS step. Coarse alone reopens the rationale sheet
     * with the settings option, asking for precise location. If neither is granted, the view model
     * is told location is unavailable.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                boolean fineGranted = Boolean.TRUE.equals(result.get(android.Manifest.permission.ACCESS_FINE_LOCATION));
                boolean coarseGranted = Boolean.TRUE.equals(result.get(android.Manifest.permission.ACCESS_COARSE_LOCATION));

                if (fineGranted) {
                    viewModel.continuePendingClientGps();
                } else if (coarseGranted) {
                    showLocationPermissionDialog(true, R.string.msg_gps_precise_permission_required);
                } else {
                    viewModel.handlePendingLocationUnavailable();
                }
            }
    );

    /**
     * The settings screen gives no useful result code, so on return the fine location permission
     * is checked again directly.
     */
    private final ActivityResultLauncher<Intent> appSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (appPermissions.hasFineLocationPermission()) {
                    viewModel.continuePendingClientGps();
                } else {
                    viewModel.handlePendingLocationUnavailable();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_editor);

        viewModel = new ViewModelProvider(this).get(OrderViewModel.class);
        // Decides which closing call the back callback makes.
        standaloneMode = getIntent().getBooleanExtra("orderStandalone", false);
        appPermissions = new AppPermissions(this);

        initViews();
        initPermissionFlow();
        ToolbarUtils.initToolbar(this, "", getString(R.string.tab_order));
        setupBaseObservers();
        setupSpecificObservers();
        setupToolbarObservers();
        setupBackPress();
        setupPagerAndTabs();

        // Missing extras arrive as 0 or false and are passed to loadOrder unchanged.
        long docId = getIntent().getLongExtra("docID", 0);
        long clientId = getIntent().getLongExtra("clientID", 0);
        long visitId = getIntent().getLongExtra("visitID", 0);
        boolean makeCall = getIntent().getBooleanExtra("call_phone", false);
        viewModel.loadOrder(docId, clientId, visitId, makeCall);
    }

    /**
     * Opens the client list in choice mode with the route hidden; the chosen id comes back through
     * clientPickerLauncher.
     */
    public void startClientSelection() {
        Intent intent = new Intent(this, ClientListActivity.class);
        intent.putExtra("toChoice", true);
        intent.putExtra("showRoute", false);
        clientPickerLauncher.launch(intent);
    }

    private void setupToolbarObservers() {
        viewModel.getToolbarSubtitle().observe(this, sub -> {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(sub);
            }
        });

        // Pager swipes also select tabs through the mediator, so this records the visible page
        // whether the user taps or swipes.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewModel.setTabPosition(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupSpecificObservers() {
        viewModel.getOrderInfo().observe(this, info -> {
            if (info != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(info.clientName);
            }
        });

        // Swiping between pages is disabled while loading and re-enabled when it ends.
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (viewPager != null) {
                viewPager.setUserInputEnabled(!isLoading);
            }
        });

        // Each event is reset after handling so that a re-delivered value, as after recreation,
        // does not run the action twice. The early return on false or null means the reset itself
        // triggers nothing.
        viewModel.eventRequestLocationPermission.observe(this, shouldRequest -> {
            if (!Boolean.TRUE.equals(shouldRequest)) return;
            viewModel.eventRequestLocationPermission.setValue(false);
            handleLocationPermissionRequest();
        });

        // Here 0 is the consumed value: only a positive distance shows the dialog, and the reset
        // to 0 is then ignored.
        viewModel.eventShowFarAwayDialog.observe(this, distance -> {
            if (distance != null && distance > 0) {
                viewModel.eventShowFarAwayDialog.setValue(0L);
                showPhoneFallbackDialog(R.string.msg_order_client_outside_zone);
            }
        });

        viewModel.eventClientChangeGpsUnavailable.observe(this, shouldShow -> {
            if (!Boolean.TRUE.equals(shouldShow)) return;
            viewModel.eventClientChangeGpsUnavailable.setValue(false);
            showPhoneFallbackDialog(R.string.msg_order_client_gps_unavailable);
        });

        viewModel.eventClientChangeGpsWarning.observe(this, shouldShow -> {
            if (!Boolean.TRUE.equals(shouldShow)) return;
            viewModel.eventClientChangeGpsWarning.setValue(false);
            showGpsWarningDialog();
        });
    }

    /**
     * Not cancelable, so the user must pick phone order or keep the current client, and the
     * pending change is resolved either way.
     */
    private void showPhoneFallbackDialog(int messageResId) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(messageResId)
                .setPositiveButton(R.string.action_make_phone_order, (dialog, which) ->
                        viewModel.confirmPendingClientChangeAsPhone())
                .setNegativeButton(R.string.action_keep_current_client, (dialog, which) ->
                        viewModel.cancelPendingClientChange())
                .setCancelable(false)
                .show();
    }

    /**
     * Informational only; the null listener just dismisses the dialog.
     */
    private void showGpsWarningDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(R.string.msg_order_client_gps_warning)
                .setPositiveButton(R.string.action_done, null)
                .show();
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
    }

    /**
     * The rationale bottom sheet reports the user's choice as a fragment result under this key. A
     * null or unknown action returns without notifying the view model.
     */
    private void initPermissionFlow() {
        getSupportFragmentManager().setFragmentResultListener(
                "permission_rationale_request",
                this,
                (requestKey, result) -> {
                    String action = result.getString("result_action");
                    if (action == null) return;
                    switch (action) {
                        case "action_grant":
                            requestLocationPermissions();
                            break;
                        case "action_settings":
                            openAppSettings();
                            break;
                        case "action_later":
                            viewModel.handlePendingLocationUnavailable();
                            break;
                    }
                }
        );
    }

    /**
     * GRANTED skips any prompt, and FIRST_REQUEST goes straight to the system dialog. RATIONALE
     * shows the sheet without a settings button. COARSE_ONLY and SETTINGS show it with one.
     */
    private void handleLocationPermissionRequest() {
        switch (appPermissions.getLocationPermissionState()) {
            case GRANTED:
                viewModel.continuePendingClientGps();
                break;
            case FIRST_REQUEST:
                requestLocationPermissions();
                break;
            case RATIONALE:
                showLocationPermissionDialog(false, R.string.msg_gps_permission_rationale);
                break;
            case COARSE_ONLY:
                showLocationPermissionDialog(true, R.string.msg_gps_precise_permission_required);
                break;
            case SETTINGS:
                showLocationPermissionDialog(true, R.string.msg_gps_permission_rationale);
                break;
        }
    }

    /**
     * When this call returns true the GPS step continues at once; otherwise the outcome arrives
     * later through locationPermissionLauncher.
     */
    private void requestLocationPermissions() {
        if (appPermissions.requestLocationPermissions(locationPermissionLauncher)) {
            viewModel.continuePendingClientGps();
        }
    }

    private void showLocationPermissionDialog(boolean alsoSettings, int detailResId) {
        PermissionRationaleBottomSheet.newInstance(alsoSettings, R.string.gps_permission_title, detailResId)
                .show(getSupportFragmentManager(), "OrderLocationPermission");
    }

    /**
     * Opens this app's own details page, built from the package name; the return is handled by
     * appSettingsLauncher.
     */
    private void openAppSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        appSettingsLauncher.launch(settingsIntent);
    }

    private void setupPagerAndTabs() {
        pagerAdapter = new OrderPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side alive. From tab 0, pages 0 to 3 stay created; from
        // tab 2, all five do.
        viewPager.setOffscreenPageLimit(3);

        // Titles come from the adapter, so tab labels follow the TabConfig order.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(pagerAdapter.getTitle(position))).attach();
    }

    /**
     * Steps run in order. While loading, back is ignored. If an EditText has focus, the first
     * press only clears focus and hides the keyboard. Otherwise the order is finalized or closed
     * back to the visit, depending on standaloneMode. finish is not called here.
     */
    private void setupBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) return;

                View currentFocus = getCurrentFocus();
                if (currentFocus instanceof EditText) {
                    currentFocus.clearFocus();
                    ViewUtils.hideSoftKeyboard(OrderEditActivity.this);
                    return;
                }

                if (standaloneMode) {
                    viewModel.finalizeStandaloneOrder();
                } else {
                    viewModel.closeOrderToVisit();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through the dispatcher so it gets the same loading, focus and
        // closing steps as back.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
