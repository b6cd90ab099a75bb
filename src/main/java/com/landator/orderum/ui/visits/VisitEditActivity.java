package com.landator.orderum.ui.visits;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.landator.orderum.R;
import com.landator.orderum.background.work.SyncWorkScheduler;
import com.landator.orderum.data.location.VisitGpsCoordinator;
import com.landator.orderum.data.models.VisitItems;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

/**
 * Activity for editing visit details. This class manages UI components, view models,
 * and handles necessary observers and events related to visit data.
 */
public class VisitEditActivity extends BaseDocumentActivity<VisitViewModel> {

    private static final String TAG = "VisitEditActivity";
    private VisitPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Value 0L means no visit has been marked as opened yet, so the first positive id always
     * passes the check in cancelPendingFinalizationForOpenedVisit.
     */
    private long openedVisitId = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_editor);

        viewModel = new ViewModelProvider(this).get(VisitViewModel.class);
        // This must run before setupToolbarObservers, which adds a listener to tabLayout.
        initViews();

        // setup toolbar
        ToolbarUtils.initToolbar(this, "", getString(R.string.title_visit));

        // setup observers in safe order
        setupBaseObservers();
        setupToolbarObservers();
        setupSpecificObservers();
        setupBackPress();
        // setup viewPager and tabLayout after all views are ready
        viewPager.post(this::setupPagerAndTabs);

        // load data
        long docID = getIntent().getLongExtra("docID", 0);
        long clientID = getIntent().getLongExtra("clientID", 0);
        // A finalization may still be pending from an earlier exit from this visit. It is
        // cancelled before loading so it cannot act while the visit is being edited again. A
        // missing extra gives 0, which is skipped here.
        cancelPendingFinalizationForOpenedVisit(docID);
        viewModel.loadData(docID, clientID);
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
    }

    private void setupToolbarObservers() {
        // Show the subtitle provided by the view model
        viewModel.getToolbarSubtitle().observe(this, subtitle -> {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(subtitle);
            }
        });
        // Save the active tab when it changes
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
        // Track visitInfo changes
        viewModel.getVisitInfo().observe(this, visitInfo -> {
            if (visitInfo != null) {
                // This covers an id that only becomes known after loading, such as when the screen
                // opened with docID 0. Repeated emissions for the same id do nothing.
                cancelPendingFinalizationForOpenedVisit(visitInfo.docId);

                // Update toolbar title based on the current visitInfo
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(visitInfo.clientName);
                }
            }
        });

        // Disable ViewPager during data loading
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (viewPager != null) viewPager.setUserInputEnabled(!isLoading);
        });

        // Log the visit lock state
        viewModel.getIsVisitLocked().observe(this, isLocked -> {
            if (isLocked) AppUtils.logDebug(TAG, "Visit is LOCKED due to GPS rules");
            else AppUtils.logDebug(TAG, "Visit is UNLOCKED");
        });

        // Close the screen when requested by the view model
        viewModel.getCloseScreenEvent().observe(this, closeScreen -> {
            // A null or false event value leaves the screen open.
            if (Boolean.TRUE.equals(closeScreen)) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    /**
     * Setup ViewPager adapter and TabLayout mediator.
     */
    private void setupPagerAndTabs() {
        // Create and attach pager adapter
        pagerAdapter = new VisitPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // With three tabs, a limit of 2 keeps every tab within reach of any position. Adding a
        // fourth tab would break that.
        viewPager.setOffscreenPageLimit(2); // keeps all three tabs in memory

        // Use TabLayoutMediator to connect TabLayout and ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(pagerAdapter.getTitle(position))).attach();
    }

    /**
     * Cancel pending finalization once a different visit is opened
     */
    private void cancelPendingFinalizationForOpenedVisit(long visitID) {
        // Ids of 0 or less mean there is no stored visit. A repeated id returns early, so
        // cancellation runs once per visit.
        if (visitID <= 0 || openedVisitId == visitID) return;

        openedVisitId = visitID;
        VisitGpsCoordinator.cancelFinalization(visitID);
        SyncWorkScheduler.cancelVisitFinalization(this, visitID);
    }

    private void setupBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is swallowed while loading, so the screen never closes mid-load.
                if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue()))
                    return;

                // 1) CASE: Focus on EditText
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    // The first back press only drops focus and the keyboard. A second press
                    // closes the screen.
                    v.clearFocus();
                    ViewUtils.hideSoftKeyboard(VisitEditActivity.this);
                    // ❗️We do NOT return to the previous context here,
                    // but delegate the decision to the next back press
                    return;
                }

                // 2) CASE: no focus → return to the previous context
                VisitItems.VisitInfo visitInfo = viewModel.getVisitInfo().getValue();
                // Only a visit with a stored id can be finalized. An unloaded visit still closes
                // with RESULT_OK.
                if (visitInfo != null && visitInfo.docId > 0) {
                    // Schedule finalization of the visit in the background
                    SyncWorkScheduler.scheduleVisitFinalization(VisitEditActivity.this, visitInfo.docId);
                    // Background work and the GPS coordinator are both told to finalize, and both
                    // are cancelled together on reopen.
                    VisitGpsCoordinator.requestFinalization(
                            VisitEditActivity.this,
                            visitInfo.docId
                    );
                } else {
                    AppUtils.logDebug(TAG, "Visit finalization skipped: Visit is not loaded");
                }

                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar Up is sent through the same callback, so it follows the same loading, focus and
        // finalization rules as Back.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

}
