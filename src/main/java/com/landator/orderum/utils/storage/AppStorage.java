package com.landator.orderum.utils.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.landator.orderum.utils.Const;

import java.io.File;

/**
 * Утилита для работы с внешним хранилищем.
 * Поддерживает Android 10+ scoped storage и более старые версии Android.
 */
public class AppStorage {

    private static final String TAG = "AppStorage";

    /**
     * Получает папку для хранения данных приложения во внешнем хранилище.
     *
     * @param context Контекст приложения
     * @return File, указывающий на папку, где можно безопасно хранить файлы приложения.
     *         Для Android 10+ возвращает scoped storage.
     *         Для более старых Android может возвращать legacy внешнее хранилище.
     */
    public static File getExtStorage(Context context) {
        File dir;

        // From API 29 the app-specific directory is used, which needs no storage permission. Older
        // versions use an "Orderum" folder in shared external storage, which needs
        // WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ (API 29) — scoped storage
            dir = context.getExternalFilesDir(null);
        } else {
            // Для Android < 10 используем старую логику
            dir = new File(Environment.getExternalStorageDirectory(), Const.APP_FOLDER_NAME);
        }

        // Only getExternalFilesDir can yield null here, for example when storage is unavailable.
        // Callers must handle a null result.
        if (dir == null) {
            Log.e(TAG, "External storage directory is null.");
        }

        return dir;
    }

    /**
     * Проверяет наличие папки внешнего хранилища приложения.
     * Если папка не существует, она будет создана.
     *
     * @param context Контекст приложения
     * @return true, если папка существует, иначе false.
     */
    public static boolean checkExtStorage(Context context) {
        File folder = getExtStorage(context);
        if (folder == null) {
            Log.e(TAG, "Cannot check storage: directory is null");
            return false;
        }

        if (!folder.exists()) {
            boolean created = folder.mkdirs();
            if (!created) {
                Log.e(TAG, "Failed to create directory: " + folder.getPath());
            }
        }

        // Checks existence again instead of trusting mkdirs, so a folder created meanwhile by
        // someone else still counts as success.
        return folder.exists();
    }
}
