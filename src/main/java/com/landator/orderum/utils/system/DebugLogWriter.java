/*
 * Appends one message as a line to a debug file in the app's external storage directory, first
 * rotating the file into a single backup once it reaches the size limit. DebugLogger runs it on a
 * background executor, and any failure is logged to Logcat and swallowed.
 */
package com.landator.orderum.utils.system;

import android.util.Log;

import com.landator.orderum.AppInstance;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.storage.AppStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class DebugLogWriter implements Runnable {
    /**
     * The limit is 10,000,000 bytes in decimal units, checked against File.length(). A file of
     * exactly that size is rotated before the next write.
     */
    private static final long MAX_FILE_SIZE = 10 * 1000 * 1000; // 10 МБ
    private final String message;

    public DebugLogWriter(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        // A null or empty message writes nothing, not even a newline.
        if (message == null || message.isEmpty()) return;
        try {
            File extStorage = AppStorage.getExtStorage(AppInstance.instance());
            // If external storage is unavailable, the message is dropped without logging.
            if (extStorage == null || !extStorage.exists()) return;
            File debugFile = new File(extStorage.getPath(), Const.DEBUG_FILE_NAME);

            // Проверка размера файла
            if (debugFile.exists() && debugFile.length() >= MAX_FILE_SIZE) {
                // Ротация: переименовываем текущий файл, удаляем старый _debug.txt (если есть)
                File backupFile = new File(extStorage.getPath(), "_debug.txt");
                if (backupFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    backupFile.delete(); // Удаляем предыдущий бэкап
                }
                // renameTo returns false if it fails. In that case the message is appended to the
                // full file, and rotation is tried again on the next write.
                boolean renamed = debugFile.renameTo(backupFile);
                if (renamed) {
                    Log.d("DebugLogger", "Log file rotated successfully");
                }
                // Новый debug.txt будет создан при записи
                debugFile = new File(extStorage.getPath(), Const.DEBUG_FILE_NAME);
            }

            // Opened in append mode, and FileOutputStream creates the file if it is missing. The
            // stream is opened and closed once per message.
            try (FileOutputStream fos = new FileOutputStream(debugFile, true);
                 BufferedOutputStream bos = new BufferedOutputStream(fos)){
                // getBytes() without a charset encodes with the platform default.
                bos.write((message + "\n").getBytes());
                bos.flush();
            }
        } catch (Exception ex) {
            Log.e("DebugLogger", "run error", ex);
        }
    }
}
