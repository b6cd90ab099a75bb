/*
 * Shows the sync screen, where the user starts, queues or stops a data sync and watches its log.
 * The activity observes two LiveData values from SyncViewModel. The loading flag switches the
 * button, status text and progress bar between the running and idle looks. Each new log item is
 * appended to SyncLogAdapter and scrolled into view. A sync can start from the button, from the
 * full-sync menu item or from a picked date; each path clears the log and calls startSync with its
 * own sync type. The system back press and the toolbar arrow share one callback, which asks for
 * confirmation while a sync is loading.
 */
package com.landator.orderum.ui.sync;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.landator.orderum.R;
import com.landator.orderum.data.syncdata.SyncCoordinator;
import com.landator.orderum.ui.base.BaseDocumentActivity;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.Calendar;

public class SyncActivity extends BaseDocumentActivity<SyncViewModel> {

    /**
     * Holds the last date picked for a date sync. It starts at the current moment, is handed to
     * the picker each time, and is overwritten with the picked day before being passed to
     * startSync.
     */
    private final Calendar selectedDate = Calendar.getInstance();
    private LinearProgressIndicator progressSync;
    private SyncLogAdapter logAdapter;
    private RecyclerView rvSyncLogs;
    private MaterialButton btnSync;

    // Тексты для красивого отображения статуса
    private TextView tvSyncStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        // ViewModelProvider returns the same SyncViewModel across configuration changes, so a sync
        // started before a rotation keeps its loading state and worker.
        viewModel = new ViewModelProvider(this).get(SyncViewModel.class);
        ToolbarUtils.initToolbar(this, null, getString(R.string.title_sync));

        // The order matters: initViews and setupRecyclerView create the views and logAdapter that
        // the observer lambdas and click listeners use.
        initViews();
        setupRecyclerView();
        setupBaseObservers();
        setupBackPressLogic();
        // The dialog appears only on a fresh start, not on recreation, and only when
        // SyncCoordinator reports a running sync that this view model is not loading. A sync begun
        // elsewhere shows the dialog; one started here before a rotation does not.
        if (savedInstanceState == null && SyncCoordinator.isSyncing()
                && !Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) {
            showSyncAlreadyRunningDialog();
        }
    }

    @Override
    protected void setupBaseObservers() {
        // The view model posts the flag as false when the worker finishes, is cancelled or is
        // skipped, so the button returns to its start state in every case.
        viewModel.getIsLoading().observe(this, this::updateUiForSyncState);
        viewModel.getNewLogItem().observe(this, item -> {
            if (item != null) {
                logAdapter.addLog(item);
                // The item was just added, so the count is at least one and the last index is
                // valid.
                rvSyncLogs.scrollToPosition(logAdapter.getItemCount() - 1);
            }
        });
    }

    private void initViews() {
        btnSync = findViewById(R.id.ButtonStart);
        progressSync = findViewById(R.id.progressSync);
        rvSyncLogs = findViewById(R.id.rvSyncLogs);
        tvSyncStatus = findViewById(R.id.tvSyncStatus);

        ImageView btnShareLog = findViewById(R.id.btnShareLog);

        btnShareLog.setOnClickListener(v -> shareLog());

        btnSync.setOnClickListener(v -> {
            // The one button toggles: while loading it stops the running sync, otherwise it
            // requests a new one.
            if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) {
                viewModel.stopSync();
            } else {
                requestStandardSync();
            }
        });
    }

    private void requestStandardSync() {
        // When a sync is already running outside this view model, the user chooses between waiting
        // for it and not starting at all.
        if (SyncCoordinator.isSyncing()) {
            showSyncAlreadyRunningDialog();
            return;
        }

        startStandardSync(false);
    }

    private void startStandardSync(boolean waitForCurrent) {
        // Clearing first keeps entries from an earlier run out of the new log. With waitForCurrent
        // true, the view model posts a waiting message and runs the task through
        // SyncCoordinator.executeManual instead of execute.
        logAdapter.clearLogs();
        viewModel.startSync(Const.SYNC_EXPORT_IMPORT_ID, null, waitForCurrent);
    }

    private void showSyncAlreadyRunningDialog() {
        // The positive button queues the standard sync behind the current one; the negative button
        // only closes the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.sync_already_running_title)
                .setMessage(R.string.sync_already_running_message)
                .setPositiveButton(R.string.sync_start_after_current,
                        (dialog, which) -> startStandardSync(true))
                .setNegativeButton(R.string.sync_do_not_start, null)
                .show();
    }

    private void setupRecyclerView() {
        logAdapter = new SyncLogAdapter(this);
        rvSyncLogs.setLayoutManager(new LinearLayoutManager(this));
        rvSyncLogs.setAdapter(logAdapter);
    }

    /**
     * Главный метод управления состоянием кнопки и текста
     */
    private void updateUiForSyncState(boolean isSyncing) {
        if (isSyncing) {
            tvSyncStatus.setText(R.string.sync_status_running);
            btnSync.setText(R.string.sync_action_stop);
            btnSync.setIconResource(R.drawable.ic_stop_24);

            // In the stop state the button background, text and icon use tertiary container
            // colors. MaterialColors.getColor returns the fallback 0 when the theme lacks an
            // attribute.
            int colorWarning = MaterialColors.getColor(this, com.google.android.material.R.attr.colorTertiaryContainer, 0);
            int colorOnWarning = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnTertiaryContainer, 0);

            btnSync.setBackgroundTintList(ColorStateList.valueOf(colorWarning));
            btnSync.setTextColor(colorOnWarning);
            btnSync.setIconTint(ColorStateList.valueOf(colorOnWarning));

            progressSync.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets the text, icon, all tints and the progress visibility, so either
            // state fully replaces whatever the other one set.
            tvSyncStatus.setText(R.string.sync_status_ready);
            btnSync.setText(R.string.sync_action_start);
            btnSync.setIconResource(R.drawable.ic_sync_24);

            // Возвращаем основной цвет
            int colorPrimary = MaterialColors.getColor(this, androidx.appcompat.R.attr.colorPrimary, 0);
            int colorOnPrimary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnPrimary, 0);

            btnSync.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
            btnSync.setTextColor(colorOnPrimary);
            btnSync.setIconTint(ColorStateList.valueOf(colorOnPrimary));

            progressSync.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both menu actions do nothing while a sync is loading; the check is inside the called
        // methods.
        if (itemId == R.id.action_full_sync) {
            startFullSync();
            return true;
        } else if (itemId == R.id.action_sync_date) {
            showDatePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareLog() {
        String logText = logAdapter.getAllLogsAsText();

        // getAllLogsAsText returns an empty string only when there are no entries, so an empty log
        // shows a toast instead of opening the share sheet.
        if (logText.isEmpty()) {
            ViewUtils.showToastShort(R.string.empty_sync_log);
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, logText);
        shareIntent.setType("text/plain");
        Intent shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_sync_log));
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the chooser as its own document task rather than inside
        // this activity's task.
        shareChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        startActivity(shareChooser);
    }

    private void startFullSync() {
        // This guard keeps the revision preference from being reset to 0 while a sync is loading,
        // because startSync would ignore the request anyway.
        if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) return;
        logAdapter.clearLogs();
        // Stores 0 as the revision before starting. apply updates the in-memory preferences at
        // once and writes them to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(Const.PREF_revision, 0).apply();
        viewModel.startSync(Const.SYNC_IMPORT_PARTIAL_ID, null);
    }

    private void showDatePicker() {
        if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) return;
        ViewUtils.showDatePicker(this, selectedDate, (view, year, month, dayOfMonth) -> {
            // The month from the picker goes straight into Calendar.set, which counts months from
            // zero. Hours, minutes and seconds are set to 0, so picking any day yields that day at
            // 00:00:00.
            selectedDate.set(year, month, dayOfMonth, 0, 0, 0);
            logAdapter.clearLogs();
            viewModel.startSync(Const.SYNC_EXPORT_DATE_ID, selectedDate);
        });
    }

    /**
     * Логика "Умной кнопки Назад".
     * Перехватывает физическое нажатие "Назад" на Android.
     */
    private void setupBackPressLogic() {
        // The callback is registered with this activity as lifecycle owner, so it is removed when
        // the activity is destroyed. It starts out enabled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (Boolean.TRUE.equals(viewModel.getIsLoading().getValue())) {
                    showExitConfirmationDialog();
                } else {
                    // Если не идет синхронизация, просто выходим
                    setEnabled(false);
                    // Disabling the callback first lets this second dispatch skip it and fall
                    // through to the default back handling. If it stayed enabled, the dispatch
                    // would call handleOnBackPressed again in endless recursion.
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /**
     * Диалог подтверждения выхода во время синхронизации.
     * Вызывается как при нажатии Физической кнопки Назад, так и стрелочки в Toolbar.
     */
    private void showExitConfirmationDialog() {
        // The dialog cannot be dismissed by tapping outside it, so the user must pick a button.
        // The negative button leaves both the sync and the screen as they are.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.msg_warning_title)
                .setMessage(R.string.question_exit_sync)
                .setCancelable(false)
                .setPositiveButton(R.string.action_exit_positive, (dialog, which) -> {
                    // Останавливаем синхронизацию и выходим
                    viewModel.stopSync();
                    // stopSync cancels the worker future and the task, and finish follows at once
                    // without waiting for the worker to end.
                    finish();
                })
                .setNegativeButton(R.string.action_exit_negative, null)
                .show();
    }

    // ПЕРЕХВАТЫВАЕМ НАЖАТИЕ НА "<-" В ЗАГОЛОВКЕ ЭКРАНА
    @Override
    public boolean onSupportNavigateUp() {
        // Просто имитируем нажатие системной кнопки НАЗАД.
        // Вся логика (показывать окно или нет) уже есть в OnBackPressedCallback выше.
        getOnBackPressedDispatcher().onBackPressed();
        // Sending the up arrow through the dispatcher gives it the same confirmation as the system
        // back press.
        return true;
    }
}
