package com.landator.orderum.utils.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.data.syncdata.SyncCoordinator;
import com.landator.orderum.ui.AboutActivity;
import com.landator.orderum.ui.MainActivity;
import com.landator.orderum.ui.sync.SyncActivity;

/**
 * Robust ToolbarUtils for Edge-to-Edge and Navigation.
 * <p>
 * Manages:
 * - Edge-to-Edge compatibility (insets)
 * - Actionbar setup
 * - Back Arrow handling
 * - Global Menu (About / Sync)
 * - Sync Status Icon Animation
 */
public class ToolbarUtils {

    /**
     * Does nothing if the layout has no topAppBar. A null title shows the app name plus version,
     * and a null subtitle clears the subtitle.
     */
    public static void initToolbar(AppCompatActivity activity, String title, String subtitle) {
        // 1. Bind Toolbar
        Toolbar toolbar = activity.findViewById(R.id.topAppBar);
        if (toolbar == null) return;

        // 2. Edge-to-Edge Support
        // If Toolbar is inside AppBarLayout, push the AppBarLayout below the status bar and cutout.
        ViewParent parent = toolbar.getParent();
        if (parent instanceof AppBarLayout) {
            AppBarLayout target = (AppBarLayout) parent;

            // Capture original paddings to prevent loss or accumulation
            final int originalPaddingLeft = target.getPaddingLeft();
            final int originalPaddingTop = target.getPaddingTop();
            final int originalPaddingRight = target.getPaddingRight();
            final int originalPaddingBottom = target.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(target, (v, insets) -> {
                // Status bar and display cutout (for notches)
                int insetTop = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()
                ).top;

                // Start from original padding and add the inset on top only
                v.setPadding(originalPaddingLeft, insetTop + originalPaddingTop, originalPaddingRight, originalPaddingBottom);

                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });

            // Force insets application in case it missed the initial dispatch
            ViewCompat.requestApplyInsets(target);
        }

        // 3. Setup Toolbar
        activity.setSupportActionBar(toolbar);

        // Robustness: Check if we are the root task
        boolean isTaskRoot = activity.isTaskRoot();
        // A task-root activity has nothing below it in the task, so it gets no Up arrow.
        boolean showUp = !isTaskRoot;

        if (activity.getSupportActionBar() != null) {

            if (title != null) {
                activity.getSupportActionBar().setTitle(title);
            } else {
                String appName = activity.getString(R.string.app_name) + " " + AppInstance.GetVersionName();
                activity.getSupportActionBar().setTitle(appName);
            }

            // Subtitle logic
            activity.getSupportActionBar().setSubtitle(subtitle != null ? subtitle : "");

            // Show Up/Back indicator based on Task State
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(showUp);
        }

        // Manual handling for any non-root activity
        if (!isTaskRoot) {
            // Routed through the OnBackPressedDispatcher so any registered back callbacks run
            // before the activity finishes.
            toolbar.setNavigationOnClickListener(v -> activity.getOnBackPressedDispatcher().onBackPressed());
        }

        setupGlobalMenu(activity);
    }

    private static void setupGlobalMenu(AppCompatActivity activity) {
        // Use a reference to the Sync menu item to animate it
        final MenuItem[] syncMenuItem = {null};

        // Registered with the activity as lifecycle owner, so the provider is removed along with
        // it.
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_main, menu);
                syncMenuItem[0] = menu.findItem(R.id.action_sync);

                // Hide 'About' if we are already in AboutActivity
                if (activity instanceof AboutActivity) {
                    MenuItem aboutItem = menu.findItem(R.id.action_about);
                    if (aboutItem != null) {
                        aboutItem.setVisible(false);
                    }
                }

                // Sync Icon Visibility
                if (syncMenuItem[0] != null) {
                    // Show only in MainActivity and SyncActivity
                    boolean isAllowedActivity = activity instanceof MainActivity
                            || activity instanceof SyncActivity;

                    syncMenuItem[0].setVisible(isAllowedActivity);

                    // Initial animation check
                    if (isAllowedActivity && SyncCoordinator.isSyncing()) {
                        animateSyncIcon(activity, syncMenuItem[0]);
                    }
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_about) {
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                    return true;
                } else if (id == R.id.action_sync) {
                    // Only navigate if NOT already in SyncActivity
                    if (!(activity instanceof SyncActivity)) {
                        activity.startActivity(new Intent(activity, SyncActivity.class));
                    }
                    // The click is consumed even inside SyncActivity, where it does nothing.
                    return true;
                }
                return false;
            }
        }, activity);

        // Observe Sync State
        SyncCoordinator.getSyncState().observe(activity, isSyncing -> {
            // Sync-state updates that arrive before the menu is created are dropped. onCreateMenu
            // catches up from SyncCoordinator.isSyncing().
            if (syncMenuItem[0] == null) return;

            if (Boolean.TRUE.equals(isSyncing)) {
                animateSyncIcon(activity, syncMenuItem[0]);
            } else {
                stopSyncIcon(syncMenuItem[0]);
            }
        });
    }

    private static void animateSyncIcon(android.content.Context base, MenuItem item) {
        // An existing action view means the icon is already spinning, so repeated "syncing"
        // updates do not stack views.
        if (item == null || item.getActionView() != null) return;

        // Inflate a custom view for the menu item action view to allow
        // rotation and proper clicking behavior
        android.widget.ImageView imageView = (android.widget.ImageView) LayoutInflater.from(base)
                .inflate(R.layout.action_sync_view, null);

        // Configure animation
        android.view.animation.RotateAnimation rotate = new android.view.animation.RotateAnimation(
                0, 360,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(1000);
        rotate.setRepeatCount(android.view.animation.RotateAnimation.INFINITE);

        imageView.startAnimation(rotate);
        imageView.setOnClickListener(v -> {
            if (!(base instanceof SyncActivity)) {
                base.startActivity(new Intent(base, SyncActivity.class));
            }
        });
        imageView.setTooltipText(base.getString(R.string.sync_cancel));

        item.setActionView(imageView);
    }

    private static void stopSyncIcon(MenuItem item) {
        if (item == null || item.getActionView() == null) return;

        // Clear animation explicitly to be safe
        item.getActionView().clearAnimation();
        // Removing the action view brings back the item's regular icon and click handling.
        item.setActionView(null);
    }
}
