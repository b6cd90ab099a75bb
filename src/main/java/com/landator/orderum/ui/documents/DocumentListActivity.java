/*
 * Shows the documents of one chosen day, lets the user narrow them with type and send-state chips,
 * opens an entry in its editor, or selects several and deletes them. The view model owns the date
 * and filters and publishes a cursor and a toolbar subtitle, which the observers here push into
 * the adapter, the empty state and the action bar. Deletion may take two rounds: a plain delete,
 * then, if the view model asks for confirmation, a forced delete after a second warning dialog.
 * Delete and Cancel stay disabled while a round runs.
 */
package com.landator.orderum.ui.documents;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.repository.DocumentRepository;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.ui.orders.OrderEditActivity;
import com.landator.orderum.ui.visits.VisitEditActivity;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.system.DateUtils;
import com.landator.orderum.utils.ui.ToolbarUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DocumentListActivity extends BaseDocumentActivity<DocumentListViewModel> implements DocumentCursorAdapter.OnDocumentClickListener {

    private RecyclerView rvListDoc;
    private View emptyStateContainer;
    private Button btnDocDate;
    private ChipGroup filterTypeGroup;
    private ChipGroup filterStateGroup;
    private DocumentCursorAdapter adapterDoc;

    private View llBottomActions;
    private Button btnDelete;
    private Button btnCancel;
    private ExtendedFloatingActionButton fabMarkDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_list);
        ToolbarUtils.initToolbar(this, getString(R.string.title_documents), "");
        // Must be assigned before initViews, because updateDateButton there already reads the date
        // from the view model.
        viewModel = new ViewModelProvider(this).get(DocumentListViewModel.class);
        initViews();
        setupStateChipColors();
        setupBaseObservers();
        // The cursor observer uses adapterDoc, which is only created in setupRecyclerView below;
        // this works because LiveData delivers values only once the activity is started, after
        // onCreate has returned.
        setupObservers();
        setupRecyclerView();
        setupListeners();
    }

    private void initViews() {
        rvListDoc = findViewById(R.id.rvListDoc);
        emptyStateContainer = findViewById(R.id.emptyStateContainer);
        btnDocDate = findViewById(R.id.btnDocDate);
        filterTypeGroup = findViewById(R.id.filterTypeGroup);
        filterStateGroup = findViewById(R.id.filterStateGroup);

        llBottomActions = findViewById(R.id.llBottomActions);
        btnDelete = findViewById(R.id.btnDelete);
        btnCancel = findViewById(R.id.btnCancel);
        fabMarkDelete = findViewById(R.id.fabMarkDelete);

        // The date comes from the view model, so after a rotation the button shows the day the
        // user picked, not today.
        updateDateButton();
    }

    private void setupObservers() {
        viewModel.getCursorLiveData().observe(this, cursor -> {
            adapterDoc.changeCursor(cursor);
            // A null cursor counts as empty, so the list is hidden and the empty-state view shown.
            boolean isEmpty = (cursor == null || cursor.getCount() == 0);
            rvListDoc.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            emptyStateContainer.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        });

        viewModel.getToolbarSubtitle().observe(this, subtitle -> {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(subtitle);
            }
        });
    }

    private void setupRecyclerView() {
        rvListDoc.setLayoutManager(new LinearLayoutManager(this));
        String currency = AppInstance.getCurrency();
        // The adapter starts without a cursor; rows arrive through the cursor observer once
        // loadDocuments runs in onResume.
        adapterDoc = new DocumentCursorAdapter(this, currency, null);
        adapterDoc.setOnDocumentClickListener(this);
        rvListDoc.setAdapter(adapterDoc);
    }

    private void setupListeners() {
        btnDocDate.setOnClickListener(v -> showDatePicker());
        fabMarkDelete.setOnClickListener(v -> toggleDeleteMode(true));
        btnCancel.setOnClickListener(v -> toggleDeleteMode(false));
        btnDelete.setOnClickListener(v -> showDeleteConfirmation());

        // Only the first checked id is read, so the group acts as single choice; an id matching
        // neither chip leaves the previous filter in place.
        filterTypeGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (checkedIds.isEmpty()) {
                viewModel.setFilterType(DocumentRepository.DocType.ALL);
            } else {
                int id = checkedIds.get(0);
                if (id == R.id.chipOrders) viewModel.setFilterType(DocumentRepository.DocType.ORDER);
                else if (id == R.id.chipVisits) viewModel.setFilterType(DocumentRepository.DocType.VISIT);
            }
            // Only the checked chip shows its close icon, which acts as the control that clears
            // the filter.
            updateChipCloseIcons(group);
        });

        filterStateGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (checkedIds.isEmpty()) {
                viewModel.setFilterState(DocumentRepository.DocStateFilter.ALL);
            } else {
                int id = checkedIds.get(0);
                if (id == R.id.chipStatePending) viewModel.setFilterState(DocumentRepository.DocStateFilter.PENDING);
                else if (id == R.id.chipStateError) viewModel.setFilterState(DocumentRepository.DocStateFilter.ERROR);
                else if (id == R.id.chipStateSent) viewModel.setFilterState(DocumentRepository.DocStateFilter.SENT);
            }
            updateChipCloseIcons(group);
        });

        setupChipCloseClicks(filterTypeGroup);
        setupChipCloseClicks(filterStateGroup);
    }

    private void showDeleteConfirmation() {
        // The selection is copied so the set captured by the dialog callbacks, and reused by a
        // forced retry, does not change if the adapter's selection changes meanwhile.
        Set<DocumentRepository.DocumentInfo> itemsToDelete = new HashSet<>(adapterDoc.getSelectedItems());
        if (itemsToDelete.isEmpty()) {
            return;
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(R.string.msg_confirm_delete_documents)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_delete, (d, w) -> executeDelete(itemsToDelete, false))
                .show();
    }

    /**
     * Disables both buttons until the view model answers; onDeleted leaves delete mode, while a
     * confirmation request opens the warning whose buttons restore or retry.
     */
    private void executeDelete(Set<DocumentRepository.DocumentInfo> itemsToDelete, boolean force) {
        btnDelete.setEnabled(false);
        btnCancel.setEnabled(false);

        viewModel.deleteDocuments(itemsToDelete, force, new DocumentListViewModel.DeleteCallback() {
            @Override
            public void onDeleted() {
                toggleDeleteMode(false);
            }

            @Override
            public void onConfirmationRequired(int affectedClientCount) {
                showLastReusableDeleteWarning(itemsToDelete, affectedClientCount);
            }
        });
    }

    private void showLastReusableDeleteWarning(Set<DocumentRepository.DocumentInfo> itemsToDelete, int affectedClientCount) {
        // The affected client count from the view model is formatted into the warning text.
        String message = getString(R.string.msg_delete_last_synced_order_warning, affectedClientCount);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(message)
                .setNegativeButton(R.string.action_cancel, (d, w) -> restoreDeleteButtons())
                .setPositiveButton(R.string.action_delete_anyway, (d, w) -> executeDelete(itemsToDelete, true))
                .setOnCancelListener(d -> restoreDeleteButtons())
                .show();
    }

    private void restoreDeleteButtons() {
        // Cancel must be enabled first, because onDocumentSelectionChanged copies Cancel's state
        // onto Delete when items are selected.
        btnCancel.setEnabled(true);
        onDocumentSelectionChanged(adapterDoc.getSelectedItems().size());
    }

    private void setupStateChipColors() {
        configureStateChip(findViewById(R.id.chipStatePending),
                R.color.doc_status_pending,
                R.color.doc_status_pending_container,
                R.color.doc_status_pending_on_container);
        configureStateChip(findViewById(R.id.chipStateError),
                R.color.doc_status_error,
                R.color.doc_status_error_container,
                R.color.doc_status_error_on_container);
        configureStateChip(findViewById(R.id.chipStateSent),
                R.color.doc_status_sent,
                R.color.doc_status_sent_container,
                R.color.doc_status_sent_on_container);
    }

    /**
     * Gives a state chip a fixed icon tint plus checked and unchecked colors for its background
     * and text, with the unchecked ones read from the chip's current theme colors.
     */
    private void configureStateChip(Chip chip, int iconColorRes, int checkedContainerColorRes, int checkedContentColorRes) {
        int iconColor = ContextCompat.getColor(this, iconColorRes);
        int checkedContainerColor = ContextCompat.getColor(this, checkedContainerColorRes);
        int checkedContentColor = ContextCompat.getColor(this, checkedContentColorRes);

        ColorStateList defaultBackground = chip.getChipBackgroundColor();
        // A chip without a background list falls back to transparent when unchecked.
        int uncheckedContainerColor = defaultBackground != null ? defaultBackground.getDefaultColor() : Color.TRANSPARENT;
        int uncheckedContentColor = chip.getTextColors().getDefaultColor();

        // Order matters: a ColorStateList takes the first matching spec, and the empty spec
        // matches every state, so the checked entry must come first.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        chip.setChipIconTint(ColorStateList.valueOf(iconColor));
        chip.setChipBackgroundColor(new ColorStateList(states, new int[]{
                checkedContainerColor,
                uncheckedContainerColor
        }));
        chip.setTextColor(new ColorStateList(states, new int[]{
                checkedContentColor,
                uncheckedContentColor
        }));
        // The close icon uses the checked text color, since it is visible only on a checked chip.
        chip.setCloseIconTint(ColorStateList.valueOf(checkedContentColor));
    }

    private void updateChipCloseIcons(ChipGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Chip) {
                Chip chip = (Chip) child;
                chip.setCloseIconVisible(chip.isChecked());
            }
        }
    }

    /**
     * Tapping any chip's close icon clears the whole group; the group listener then receives an
     * empty id list and resets that filter to ALL.
     */
    private void setupChipCloseClicks(ChipGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Chip) {
                ((Chip) child).setOnCloseIconClickListener(v -> group.clearCheck());
            }
        }
    }

    private void showDatePicker() {
        Calendar cal = viewModel.getDocDate();
        DatePickerDialog dpd = new DatePickerDialog(this, (view, year, month, day) ->
        {
            viewModel.setDocDate(year, month, day);
            updateDateButton();
        },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show();
    }

    private void updateDateButton() {
        btnDocDate.setText(DateUtils.dateToStrShort(viewModel.getDocDate().getTime()));
    }

    /**
     * Entering delete mode resets Delete to disabled with its plain label and enables Cancel,
     * since an earlier delete round may have left both disabled.
     */
    private void toggleDeleteMode(boolean isDelete) {
        adapterDoc.setDeleteMode(isDelete);
        fabMarkDelete.setVisibility(isDelete ? View.GONE : View.VISIBLE);
        llBottomActions.setVisibility(isDelete ? View.VISIBLE : View.GONE);
        if (isDelete) {
            onDocumentSelectionChanged(0);
            btnCancel.setEnabled(true);
        }
    }

    @Override
    public void onDocumentClick(DocumentRepository.DocumentInfo document, int position) {
        // In delete mode a tap toggles selection instead of opening the document.
        if (adapterDoc.isDeleteMode()) {
            adapterDoc.toggleSelection(document, position);
        } else {
            openDocument(document);
        }
    }

    @Override
    public void onDocumentSelectionChanged(int selectedCount) {
        if (selectedCount > 0) {
            // Cancel is off only while a delete runs, and Delete stays off with it.
            btnDelete.setEnabled(btnCancel.isEnabled());
            // With three items selected the label becomes the delete text followed by " (3)".
            btnDelete.setText(getString(R.string.action_delete) + " (" + selectedCount + ")");
        } else {
            // No selection means nothing to delete, so the button is disabled and its count
            // dropped.
            btnDelete.setEnabled(false);
            btnDelete.setText(getString(R.string.action_delete));
        }
    }

    private void openDocument(DocumentRepository.DocumentInfo document) {
        Intent intent;
        // Orders open the order editor flagged as standalone; every other type opens the visit
        // editor, and both receive the document id.
        if (document.type == DocumentRepository.DocType.ORDER) {
            intent = new Intent(DocumentListActivity.this, OrderEditActivity.class);
            intent.putExtra(Const.EXTRA_ORDER_STANDALONE, true);
        } else {
            intent = new Intent(DocumentListActivity.this, VisitEditActivity.class);
        }
        intent.putExtra(Const.EXTRA_DOC_ID, document.id);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, which provides the first load and also picks up
        // changes made in an editor opened from this list.
        viewModel.loadDocuments();
    }
}
