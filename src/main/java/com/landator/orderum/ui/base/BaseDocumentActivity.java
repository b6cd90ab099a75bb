/*
 * Wires a subclass's view model to standard screen feedback: its loading flag shows or hides a
 * shared, non-cancelable progress dialog, its error message becomes a long toast, and its close
 * event finishes the activity. Subclasses must assign viewModel before calling setupBaseObservers,
 * since that method dereferences it. Dismissal is deferred on a main-thread handler so the dialog
 * stays up at least MIN_SHOW_TIME ms. Any pending dismiss is cancelled when a new load starts, on
 * pause and on destroy.
 */
package com.landator.orderum.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landator.orderum.R;

/**
 * Reusable Base Activity for document management screens.
 * Standardizes the setup of observers, UI feedback, and screen closing.
 */
public abstract class BaseDocumentActivity<VM extends BaseDocumentViewModel> extends BaseActivity {

    private static final boolean USE_SMOOTH_LOADING = true;
    /**
     * Milliseconds the dialog stays visible once shown; for example, a hide arriving 200 ms after
     * show posts the dismiss 250 ms later.
     */
    private static final int MIN_SHOW_TIME = 450;
    /**
     * Wall-clock time of the last real show, read by hideProgress to work out the remaining
     * display time.
     */
    private long showStartTime = 0;
    /**
     * Holds only the delayed dismisses, so removeCallbacksAndMessages(null) cancels exactly those.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected VM viewModel;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Observers are bound to this activity's lifecycle, so they receive values only while it is
     * started and are removed on destroy.
     */
    protected void setupBaseObservers() {
        viewModel.getIsLoading().observe(this, this::handleLoading);

        viewModel.getErrorMessage().observe(this, message -> {
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        });

        viewModel.getCloseScreenEvent().observe(this, shouldClose -> {
            if (Boolean.TRUE.equals(shouldClose)) {
                finish();
            }
        });
    }

    private void handleLoading(boolean isLoading) {
        if (isLoading) showProgress();
        else hideProgress();
    }

    private void showProgress() {
        // A delayed dismiss left by the previous load must not close the dialog of this one.
        uiHandler.removeCallbacksAndMessages(null);
        if (progressDialog == null) {
            progressDialog = createProgressDialog(this);
        }

        // Showing a window for a finishing or destroyed activity would fail. The isShowing check
        // keeps a repeated true from resetting showStartTime and extending the minimum display
        // time.
        if (!isFinishing() && !isDestroyed() && !progressDialog.isShowing()) {
            showStartTime = System.currentTimeMillis();
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (USE_SMOOTH_LOADING) {
                long elapsed = System.currentTimeMillis() - showStartTime;
                if (elapsed < MIN_SHOW_TIME) {
                    uiHandler.postDelayed(this::performDismiss, MIN_SHOW_TIME - elapsed);
                    return;
                }
            }
            performDismiss();
        }
    }

    private void performDismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismiss can throw if the dialog's window is already detached, and closing is best
            // effort here.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private AlertDialog createProgressDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.action_loading, null));
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        // A transparent, undimmed, wrap-content window leaves only the inflated loading view
        // floating over the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        // Dismisses at once rather than waiting out the minimum time, so no dialog stays attached
        // while the screen is not in front.
        uiHandler.removeCallbacksAndMessages(null);
        performDismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        performDismiss();
        // Drops the dialog built on this activity's context, so a later load would build a new
        // one.
        progressDialog = null;
        super.onDestroy();
    }
}
