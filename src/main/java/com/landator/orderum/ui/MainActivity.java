/*
 * Runs the app's home screen: it shows today's dashboard figures, routes menu and button taps to
 * the other sections, and manages the notification-permission prompt and the exit confirmation.
 * Dashboard data flows from MainViewModel's LiveData into three text views, and onResume reloads
 * it every time. Permission handling moves between the system request launcher, a rationale bottom
 * sheet whose choice comes back through a fragment result listener, and a persistent snackbar
 * banner shown after a refusal. Background sync and cleanup work is queued only when the activity
 * starts fresh, not when it is recreated from saved state.
 */
package com.landator.orderum.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.landator.orderum.R;
import com.landator.orderum.background.work.SyncWorkScheduler;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.ui.clients.list.ClientListActivity;
import com.landator.orderum.ui.common.PermissionRationaleBottomSheet;
import com.landator.orderum.ui.common.SimpleRecyclerAdapter;
import com.landator.orderum.ui.common.models.SpinnerItem;
import com.landator.orderum.ui.documents.DocumentListActivity;
import com.landator.orderum.ui.reports.ReportListActivity;
import com.landator.orderum.ui.settings.PreferenceActivity;
import com.landator.orderum.ui.sync.SyncActivity;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.storage.AppStorage;
import com.landator.orderum.utils.system.AppPermissions;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.Prefs;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Each entry pairs a title and an icon resource. Its ordinal doubles as the id of the matching
     * list item, so the click callback turns the id back into the entry with values()[id].
     */
    private enum MenuAction {
        VISIT(R.string.menu_visit, R.drawable.ic_footprint_24),
        DOCUMENT(R.string.menu_documents, R.drawable.ic_order_play_24),
        REPORTS(R.string.menu_reports, R.drawable.ic_table_eye_24),
        SYNC(R.string.menu_sync, R.drawable.ic_sync_24),
        SETTING(R.string.menu_settings, R.drawable.ic_settings_24),
        QUIT(R.string.menu_exit, R.drawable.ic_logout_24);

        final int titleRes;
        final int iconRes;

        MenuAction(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    AppPermissions appPermissions;
    /**
     * Starts true in each new instance, so the first onResume asks the system for permissions and
     * later resumes without the permission show the banner instead.
     */
    boolean firstLaunchCheck = true;

    private ActivityResultLauncher<String[]> permissionLauncher;
    private Snackbar permissionSnackbar;

    private RecyclerView rvMainMenu;

    private TextView tvMainVisits, tvMainOrders, tvMainPayments;
    private MainViewModel viewModel;

    /**
     * Set by the first back press and cleared two seconds later; a second press while it is set
     * closes the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ToolbarUtils.initToolbar(this, null, null);
        initViews();
        setupMenu();
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        viewModel.getTodayDashboardData().observe(this, data -> {
            if (data != null) {
                // Amounts are shown with grouping and two decimals in the device locale; for
                // example, 1234.5 becomes "1,234.50" in an English locale. A null value leaves the
                // previous figures on screen.
                String ordersText = String.format(Locale.getDefault(), "%,.2f", data.ordersSum);
                String paymentsText = String.format(Locale.getDefault(), "%,.2f", data.paymentsSum);
                tvMainVisits.setText(String.valueOf(data.visitedClients));
                tvMainOrders.setText(ordersText);
                tvMainPayments.setText(paymentsText);
            }
        });
        // Инициализация AppPermissions
        appPermissions = new AppPermissions(this);

        // Регистрация слушателя для шторки
        getSupportFragmentManager().setFragmentResultListener(
                PermissionRationaleBottomSheet.REQUEST_KEY,
                this,
                (requestKey, bundle) -> {
                    // The sheet reports the user's choice as one of three action strings; any
                    // other value, including a missing one, is ignored.
                    String action = bundle.getString(PermissionRationaleBottomSheet.KEY_RESULT_ACTION);
                    if (PermissionRationaleBottomSheet.ACTION_SETTINGS.equals(action)) {
                        openAppSettings();
                    } else if (PermissionRationaleBottomSheet.ACTION_GRANT.equals(action)) {
                        appPermissions.checkAndRequestPermissions(permissionLauncher);
                    } else if (PermissionRationaleBottomSheet.ACTION_LATER.equals(action)) {
                        showPermissionBanner();
                    }
                }
        );

        // Инициализация лаунчера запроса разрешений
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // The request result itself is not read. The permission is checked afresh, and
                    // the sheet is offered again only while notifications remain denied.
                    if (!appPermissions.hasNotificationPermission()) {
                        // The sheet speaks of notifications, so only their rationale decides
                        // between "grant" and "settings".
                        showPermissionRationaleDialog(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                    }
                    // Runs after every permission request completes, whatever the user chose.
                    AppStorage.checkExtStorage(MainActivity.this);
                }
        );

        setupOnBackPressed();

        // A null bundle means a fresh start, so the work is queued once per launch and not again
        // after a configuration change recreates the activity.
        if (savedInstanceState == null) {
            // Планирование фоновой синхронизации и очистки документов
            SyncWorkScheduler.enqueueUpload(this);
            SyncWorkScheduler.enqueueStartupImport(this);
            SyncWorkScheduler.scheduleNightlyImport(this);
            SyncWorkScheduler.schedulePeriodicDocumentCleanup(this);
        }
        AppUtils.logDebug(TAG, "onCreate completed successfully");

    }

    private void initViews() {
        rvMainMenu = findViewById(R.id.rvMainMenu);
        rvMainMenu.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupMenu() {

        // The visit and quit actions have their own buttons; only the four section entries go into
        // the list below.
        findViewById(R.id.btnStartVisit).setOnClickListener(v -> handleMenuClick(MenuAction.VISIT));
        tvMainVisits = findViewById(R.id.tvMainVisits);
        tvMainOrders = findViewById(R.id.tvMainOrders);
        tvMainPayments = findViewById(R.id.tvMainPayments);
        findViewById(R.id.btnQuit).setOnClickListener(v -> handleMenuClick(MenuAction.QUIT));
        List<SpinnerItem> menuItems = new ArrayList<>();

        // The ids are enum ordinals, which the adapter's click callback maps back with
        // MenuAction.values()[item.id].
        menuItems.add(new SpinnerItem(MenuAction.DOCUMENT.ordinal(), getString(R.string.menu_documents), R.drawable.ic_order_play_24));
        menuItems.add(new SpinnerItem(MenuAction.REPORTS.ordinal(), getString(R.string.menu_reports), R.drawable.ic_table_eye_24));
        menuItems.add(new SpinnerItem(MenuAction.SYNC.ordinal(), getString(R.string.menu_sync), R.drawable.ic_sync_24));
        menuItems.add(new SpinnerItem(MenuAction.SETTING.ordinal(), getString(R.string.menu_settings), R.drawable.ic_settings_24));

        SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(
                R.layout.item_main_menu,
                item -> handleMenuClick(MenuAction.values()[item.id])
        );

        rvMainMenu.setAdapter(adapter);
        adapter.submitList(menuItems);
    }

    private void handleMenuClick(MenuAction menuAction) {
        // Until data has loaded successfully, every action except sync, settings and quit is
        // redirected to the sync screen after a short toast. For example, tapping Documents before
        // the first successful load opens SyncActivity.
        if (!Prefs.isSuccessLoadData(this)
                && menuAction != MenuAction.SYNC
                && menuAction != MenuAction.SETTING
                && menuAction != MenuAction.QUIT) {
            ViewUtils.showToastShort(R.string.msg_sync_rev_local_undef);
            menuAction = MenuAction.SYNC;
        }

        switch (menuAction) {
            case VISIT:
                // Переход на список клиентов
                Intent intent = new Intent(MainActivity.this, ClientListActivity.class);
                intent.putExtra(Const.EXTRA_SHOW_ROUTE, false);
                startActivity(intent);
                break;
            case DOCUMENT:
                // Переход к списку документов
                startActivity(new Intent(MainActivity.this, DocumentListActivity.class));
                break;

            case REPORTS:
                // Переход к отчетам
                startActivity(new Intent(MainActivity.this, ReportListActivity.class));
                break;

            case SYNC:
                // Переход в раздел синхронизации
                startActivity(new Intent(MainActivity.this, SyncActivity.class));
                break;

            case SETTING:
                // Переход в настройки приложения
                startActivity(new Intent(MainActivity.this, PreferenceActivity.class));
                break;

            case QUIT:
                // Диалог подтверждения выхода
                showExitDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug(TAG, "onResume called");
        if (viewModel != null) {
            viewModel.loadTodayDashboard();
        }
        // Логика отображения запроса разрешений
        if (appPermissions.hasNotificationPermission()) {
            // Если все разрешения есть, убираем плашку (если она вдруг была)
            if (permissionSnackbar != null) permissionSnackbar.dismiss();

        } else {
            // The flag is cleared before the request, so any later resume without the permission
            // shows the banner rather than requesting again.
            if (firstLaunchCheck) {
                // Показываем системное окно (при первом запуске)
                firstLaunchCheck = false;
                appPermissions.checkAndRequestPermissions(permissionLauncher);
            } else {
                // Показываем UI-плашку (после отказа)
                showPermissionBanner();
            }
        }
    }

    // Показывает плашку
    private void showPermissionBanner() {
        // The snackbar is built once and kept in the field, so later calls reuse it. Being
        // indefinite, it stays until dismissed, which onResume does once the permission is
        // granted.
        if (permissionSnackbar == null) {
            // Указываем Snackbar.LENGTH_INDEFINITE, чтобы он НЕ исчезал самостоятельно
            permissionSnackbar = Snackbar.make(
                            findViewById(android.R.id.content), // Привязываем к корню Activity
                            R.string.notification_permission_banner_text,
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.notification_permission_banner_action, v -> {
                        // Действие: снова запросить разрешение
                        // Когда пользователь нажимает кнопку, мы должны снова показать шторку или системный запрос
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On Android 13 and later the tap goes through the rationale sheet; on
                            // older versions the permissions are requested directly.
                            showPermissionRationaleDialog(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                        } else {
                            appPermissions.checkAndRequestPermissions(permissionLauncher);
                        }
                    });
        }

        // Показываем плашку, если она не видна
        if (!permissionSnackbar.isShown()) {
            permissionSnackbar.show();
        }
    }

    // Показывает шторку с объяснением, зачем нужны разрешения
    private void showPermissionRationaleDialog(String[] permissionsToRequest) {
        // A rationale is wanted if any one of the permissions reports it; the loop stops at the
        // first such permission.
        boolean shouldShowRationale = false;
        for (String permission : permissionsToRequest) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                shouldShowRationale = true;
                break;
            }
        }

        // The sheet receives the inverse of that result: true when no permission asks for a
        // rationale, false when at least one does.
        PermissionRationaleBottomSheet.newInstance(!shouldShowRationale)
                .show(getSupportFragmentManager(), "PermissionRationaleBottomSheet");
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showExitDialog() {
        // 1. Создаем стилизованное представление для сообщения (TextView)
        TextView tvMessage = new TextView(this);
        tvMessage.setText(R.string.msg_exit_confirm);

        // 2. Применяем стиль из Material 3 (размер и жирность заголовка)
        TextViewCompat.setTextAppearance(tvMessage,
                com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall);

        // 3. Устанавливаем отступы для контента диалога
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing_large); // Используем существующий ресурс
        // The sides and top share one spacing value, while the bottom padding is zero.
        tvMessage.setPadding(padding, padding, padding, 0);

        // 4. Динамически устанавливаем цвет текста, используя MaterialColors
        tvMessage.setTextColor(MaterialColors.getColor(
                this,
                com.google.android.material.R.attr.colorOnSurface, // Цвет OnSurface из темы
                Color.BLACK // Цвет по умолчанию на случай ошибки
        ));

        // Only the positive button closes the screen; the negative button has no listener and just
        // dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.app_name)
                .setView(tvMessage)
                .setPositiveButton(R.string.action_exit_positive, (dialog, which) -> {
                    finish();
                })
                .setNegativeButton(R.string.action_exit_negative, null)
                .show();
    }

    private void setupOnBackPressed() {
        // The callback is enabled when added and tied to this activity's lifecycle, so it takes
        // over the back press while the screen is active.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    finish(); // Закрываем экран
                    return;
                }

                // The first press only sets the flag and shows a hint. The main-looper handler
                // then clears the flag after 2000 ms, so presses more than two seconds apart each
                // just show the hint again.
                doubleBackToExitPressedOnce = true;
                ViewUtils.showToastShort(R.string.msg_app_exit_hint);

                // Сбрасываем флаг через 2 секунды
                new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
            }
        });
    }
}
