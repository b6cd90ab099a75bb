package com.landator.orderum.utils.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.landator.orderum.AppInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для работы с разрешениями приложения (Permissions).
 * Позволяет проверять наличие разрешений и запрашивать их при необходимости.
 * Поддерживает различные версии Android.
 */
public class AppPermissions {
    // Файл настроек с состоянием запроса разрешений.
    private static final String PERMISSION_STATE_PREFS = "permission_state";
    // Флаг, что разрешение на геолокацию уже запрашивалось пользователю.
    private static final String KEY_LOCATION_PERMISSION_REQUESTED = "location_permission_requested";
    // Контекст приложения или Activity, используемый для проверки и запроса разрешений.
    private final Context mContext;
    // Ссылка на Activity, если она доступна. Требуется для показа rationale UI.
    private final @Nullable Activity mActivity;

    /**
     * Конструктор класса AppPermissions.
     *
     * @param context Контекст приложения или Activity.
     */
    public AppPermissions(Context context) {
        mContext = context;
        // Without an Activity, rationale checks and permission dialogs are skipped.
        mActivity = context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Проверяет, предоставлено ли разрешение на уведомления.
     *
     * @return true, если разрешение на уведомления предоставлено или не требуется (для версий < Android 13), false в противном случае.
     */
    public boolean hasNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33. Earlier versions treat it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 и выше
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return true; //Для версии Android 12 и ниже
    }

    /**
     * Проверяет, предоставлено ли точное разрешение на геолокацию.
     *
     * @return true, если разрешение на точную геолокацию предоставлено, false в противном случае.
     */
    public boolean hasFineLocationPermission() {
        return LocationUtils.hasFineLocationPermission(mContext);
    }

    /**
     * Проверяет, предоставлено ли приблизительное разрешение на геолокацию.
     *
     * @return true, если разрешение на приблизительную геолокацию предоставлено, false в противном случае.
     */
    public boolean hasCoarseLocationPermission() {
        return LocationUtils.hasCoarseLocationPermission(mContext);
    }

    /**
     * Возвращает состояние геолокационных разрешений после последнего запроса.
     *
     * @return текущее состояние разрешения
     */
    public LocationPermissionState getLocationPermissionState() {
        // Если точная локация уже разрешена, дальнейшие запросы не нужны.
        if (hasFineLocationPermission()) {
            // Order matters: grants first, then rationale, then the stored flag. With no
            // rationale, a first-time user and a user who chose "don't ask again" look the same,
            // and only the flag tells them apart. Without an Activity the rationale step is
            // skipped, so any earlier request reports SETTINGS.
            return LocationPermissionState.GRANTED;
        }

        // Если есть хотя бы приближённые координаты, считаем состояние частичным.
        if (hasCoarseLocationPermission()) {
            return LocationPermissionState.COARSE_ONLY;
        }

        // Если система сообщает о rationale, пользователь ранее отклонил запрос, но может повторно согласиться.
        if (mActivity != null && ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return LocationPermissionState.RATIONALE;
        }

        // Если запрос уже был показан ранее и rationale отсутствует, значит пользователь выбрал
        // "Больше не спрашивать". В этом случае системный диалог больше не появится, и приложение
        // должно отправить пользователя в настройки.
        if (wasLocationPermissionRequested()) {
            return LocationPermissionState.SETTINGS;
        }

        // Иначе это первый запрос разрешения и можно безопасно использовать системный диалог.
        return LocationPermissionState.FIRST_REQUEST;
    }

    /**
     * Возвращает признак того, что геолокационное разрешение уже запрашивалось ранее.
     *
     * @return {@code true}, если диалог выбора разрешений уже показывался пользователю.
     */
    public boolean wasLocationPermissionRequested() {
        // Defaults to false when nothing is stored. In this class only
        // markLocationPermissionRequested writes the key, and it always writes true.
        return mContext.getSharedPreferences(PERMISSION_STATE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_LOCATION_PERMISSION_REQUESTED, false);
    }

    /**
     * Выполняет запрос геолокационных разрешений при наличии действующего {@link ActivityResultLauncher}.
     *
     * @param launcher launcher, созданный в Activity или Fragment.
     * @return {@code true}, если точное разрешение уже выдано, иначе {@code false}.
     */
    public boolean requestLocationPermissions(@Nullable ActivityResultLauncher<String[]> launcher) {
        // A false result does not mean a dialog appeared. Without an Activity or launcher, nothing
        // is launched.
        if (hasFineLocationPermission()) {
            return true;
        }

        if (mActivity != null && launcher != null) {
            // The flag is set before launching so that a later getLocationPermissionState can
            // distinguish SETTINGS from FIRST_REQUEST.
            markLocationPermissionRequested();
            launcher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }

        return false;
    }

    /**
     * Проверяет, предоставлены ли все необходимые разрешения приложению.
     * Для Android 13+ это включает POST_NOTIFICATIONS, для более старых версий – только геолокацию и запись во внешнее хранилище.
     *
     * @return true, если все необходимые разрешения предоставлены, false в противном случае.
     */
    public boolean hasPermissions() {
        // 1) Уведомления (Android 13+). В Android 12 пользовательской пермиссии нет — считаем, что "разрешено"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check order: notifications, fine location, coarse location, then legacy storage. The
            // first missing permission returns false.
            if (!hasNotificationPermission()) {
                return false;
            }
        }

        // 2) Геолокация: точная нужна всегда
        if (!hasFineLocationPermission()) {
            return false;
        }

        // 3) Приблизительная локация
        if (!hasCoarseLocationPermission()) {
            return false;
        }

        // 4) Запись в внешнее хранилище — только если включено debugToFile и версия < Android 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && AppInstance.isDebugToFile()) {
            // Storage permission matters only before API 29 with file logging on, because
            // AppStorage then writes to shared external storage.
            return ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * Проверяет наличие всех необходимых разрешений и запрашивает их, если чего-то не хватает.
     * Если mContext не является Activity, метод ничего не делает.
     *
     * @return true, если все разрешения уже предоставлены, false в противном случае (после запроса).
     */
    public boolean checkAndRequestPermissions(@Nullable ActivityResultLauncher<String[]> requestPermissionLauncher) {
        // True here means nothing could be requested, not that the permissions are held.
        if (mActivity == null) {
            // Если mContext не Activity (например, ApplicationContext), мы не можем запросить разрешения.
            return true;
        }

        List<String> permissionsToRequest = new ArrayList<>();

        // Список разрешений для запроса
        boolean locationPermissionMissing = false;
        // Fine and coarse are always requested together when either is missing. From Android 12,
        // fine location must be requested alongside coarse.
        if (!hasFineLocationPermission() || !hasCoarseLocationPermission()) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            locationPermissionMissing = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && AppInstance.isDebugToFile()) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // Nothing is missing, so no dialog is launched and the location flag stays untouched.
        if (permissionsToRequest.isEmpty()) {
            return true;
        }

        // With a null launcher the method returns false without requesting anything and without
        // setting the flag.
        if (requestPermissionLauncher != null) {
            if (locationPermissionMissing) {
                // The flag is recorded only when location is part of this request, so a
                // notification-only request does not turn a first request into SETTINGS.
                markLocationPermissionRequested();
            }
            requestPermissionLauncher.launch(permissionsToRequest.toArray(new String[0]));
        }

        return false;
    }

    /**
     * Сохраняет факт первого запроса геолокационных разрешений
     * для корректного отображения вариантов диалога.
     */
    private void markLocationPermissionRequested() {
        mContext.getSharedPreferences(PERMISSION_STATE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOCATION_PERMISSION_REQUESTED, true)
                .apply();
    }

    /**
     * Описывает возможные состояния геолокационных разрешений для определения дальнейших действий.
     */
    public enum LocationPermissionState {
        /** Разрешения уже выданы. */
        GRANTED,
        /** Доступен только приблизительный доступ. */
        COARSE_ONLY,
        /** Пользователь ранее отклонил запрос, но система покажет rationale. */
        RATIONALE,
        /** Система больше не показывает диалог — нужен переход в настройки. */
        SETTINGS,
        /** Запрос разрешений ещё ни разу не выполнялся. */
        FIRST_REQUEST
    }

}
