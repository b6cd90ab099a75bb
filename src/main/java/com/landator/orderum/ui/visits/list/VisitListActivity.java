package com.landator.orderum.ui.visits.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.common.CursorRecyclerAdapter;
import com.landator.orderum.ui.visits.VisitEditActivity;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.system.DbUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Date;

/**
 * Activity for displaying a list of visits related to a specific client on the current day.
 * Handles automatic redirection to the editor if the list is empty and provides a FAB
 * for creating new visits.
 */
public class VisitListActivity extends BaseActivity {

    private static final String TAG = "VisitListActivity";

    private RecyclerView listVisits;
    private View emptyStateContainer;
    private ExtendedFloatingActionButton btnCreate;

    private VisitListViewModel viewModel;
    private CursorRecyclerAdapter adapter;
    private ActivityResultLauncher<Intent> visitEditorLauncher;

    /**
     * 0 means no client was passed; onCreate closes the activity on this value.
     */
    private long clientId = 0;
    private String clientName = "";
    private boolean isSelectionMode = false;

    /**
     * Columns from the database cursor used by the list adapter.
     * Includes document name, time, and total sum for the visit.
     */
    private static final String[] FROM = new String[] {
            "doc_name",
            "doc_time",
            "total_sum",
    };

    /**
     * Resource IDs for views in item layout where the data columns should be bound.
     */
    private static final int[] TO = new int[] {
            R.id.text1,
            R.id.tvTime,
            R.id.tvSum,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_list);

        // Launchers must be registered before the activity reaches STARTED, so this runs first in
        // onCreate, before the early return.
        initLaunchers();
        parseIntent();

        // clientId stays 0 when the Intent is missing or has no "clientID" extra. The list is
        // filtered by client, so without one there is nothing to show and the screen closes.
        if (clientId == 0) {
            AppUtils.logError(TAG, "Error: clientId is empty, closing activity");
            finish();
            return;
        }

        initViews();
        initViewModel();
    }

    /**
     * Registers the activity result callback for the visit editor.
     * Refreshes the list when an editor returns OK.
     */
    private void initLaunchers() {
        visitEditorLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK reloads. A cancelled editor leaves the current cursor in
                    // place.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        AppUtils.logDebug(TAG, "Returned from editor with OK. Refreshing list...");
                        refreshVisitsList();
                    }
                }
        );
    }

    /**
     * Parses client data and mode (view/select) from the starting Intent.
     */
    private void parseIntent() {
        if (getIntent() != null) {
            clientId = getIntent().getLongExtra("clientID", 0);
            clientName = getIntent().getStringExtra("clientName");
            isSelectionMode = getIntent().getBooleanExtra("toChoice", false);

            AppUtils.logDebug(TAG, "Opened for ClientID: " + clientId + ", Mode: " + (isSelectionMode ? "Select" : "Edit"));
        }
    }

    /**
     * Configures UI components, adapter, and listeners.
     * Sets up click behavior for list items and adapts UI visibility for selection mode.
     */
    private void initViews() {
        listVisits = findViewById(R.id.listVisits);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);
        btnCreate = findViewById(R.id.btnCreateVisit);

        // Keep list and empty state hidden until data is loaded
        listVisits.setVisibility(View.INVISIBLE);
        emptyStateContainer.setVisibility(View.INVISIBLE);

        ToolbarUtils.initToolbar(this, clientName, getString(R.string.title_list_visit));

        listVisits.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with no cursor; data arrives through swapCursor in the observer. FROM
        // and TO pair up by index, so both arrays must keep the same order and length.
        adapter = new CursorRecyclerAdapter(this, R.layout.item_visit_list, null, FROM, TO);

        adapter.setOnItemClickListener((id, position) -> {
            // In selection mode a tap returns the visit id under "visitID" to the caller and
            // closes, instead of opening the editor.
            if (isSelectionMode) {
                AppUtils.logDebug(TAG, "Selected visit ID: " + id);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("visitID", id);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                openVisitEditor(id);
            }
        });

        adapter.setViewBinder((view, cursor, columnIndex) -> {
            // Only the sum column is bound here; other columns return false. Sums of zero or below
            // use GONE, so the row collapses instead of showing an empty slot.
            if (view.getId() == R.id.tvSum) {
                float sumValue = cursor.getFloat(columnIndex);
                TextView tv = (TextView) view;

                if (sumValue > 0.0f) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(AppUtils.formatCurrency(sumValue));
                } else {
                    tv.setVisibility(View.GONE);
                }
                return true;
            }
            return false;
        });

        listVisits.setAdapter(adapter);

        // Selection mode offers no creation, so the FAB and its scroll listener are both skipped.
        if (isSelectionMode) {
            btnCreate.setVisibility(View.GONE);
        } else {
            btnCreate.setVisibility(View.VISIBLE);
            btnCreate.setOnClickListener(v -> createNewVisit());

            listVisits.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Shrink FAB when scrolling down, extend when scrolling up
                    if (dy > 0 && btnCreate.isExtended()) {
                        btnCreate.shrink();
                    } else if (dy < 0 && !btnCreate.isExtended()) {
                        btnCreate.extend();
                    }
                }
            });
        }
    }

    /**
     * Sets up the ViewModel and observes data changes for today's visits.
     * Outside selection mode, redirects to the editor if no visits are found.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(VisitListViewModel.class);

        // This fires for the first load and for every reload after the editor returns OK. An empty
        // result on a reload also closes the list and opens the editor.
        viewModel.getVisitsCursor().observe(this, cursor -> {
            // Swap the adapter cursor and release the previous one
            DbUtils.handleCursorSwap(adapter.swapCursor(cursor), cursor);

            // A null cursor is treated the same as an empty one.
            if (cursor != null && cursor.getCount() != 0) {
                // Visits exist: show list and update UI state
                listVisits.setVisibility(View.VISIBLE);
                AppUtils.logDebug(TAG, "Loaded visits count: " + cursor.getCount());
                ViewUtils.showEmptyOrList(listVisits, emptyStateContainer, cursor);
            } else if (isSelectionMode) {
                // Selection mode offers no creation: the empty state stays, and Back cancels.
                ViewUtils.showEmptyOrList(listVisits, emptyStateContainer, cursor);
            } else {
                // No visits for today: automatically redirect to creator and close list
                AppUtils.logDebug(TAG, "No visits found today. Auto-creating new visit.");
                createNewVisit();
                finish();
                // Disables the closing animation, so the switch to the editor looks like a single
                // transition.
                overridePendingTransition(0, 0);
            }
        });

        // First load. The observer is already attached, so its result is delivered.
        refreshVisitsList();
    }

    /**
     * Launches the VisitEditActivity in creation mode for the current client.
     */
    private void createNewVisit() {
        AppUtils.logDebug(TAG, "Creating NEW visit for client: " + clientId);
        Intent intent = new Intent(VisitListActivity.this, VisitEditActivity.class);
        intent.putExtra("clientID", clientId);
        intent.putExtra("clientName", clientName);
        visitEditorLauncher.launch(intent);
    }

    /**
     * Launches the VisitEditActivity to view/edit an existing visit.
     * @param visitId Unique ID of the visit.
     */
    private void openVisitEditor(long visitId) {
        AppUtils.logDebug(TAG, "Opening visit ID: " + visitId);
        Intent intent = new Intent(VisitListActivity.this, VisitEditActivity.class);
        // Unlike createNewVisit, this sends the visit under "docID" and does not send
        // "clientName".
        intent.putExtra("docID", visitId);
        intent.putExtra("clientID", clientId);
        visitEditorLauncher.launch(intent);
    }

    /**
     * Triggers a background reload of the visits cursor from the repository for today's date.
     */
    private void refreshVisitsList() {
        // The date is recomputed on each call, so a refresh after midnight loads the new day's
        // visits.
        String todayStr = DateUtils.dateToStrSqlShort(new Date());
        viewModel.loadVisits(clientId, todayStr);
    }
}
