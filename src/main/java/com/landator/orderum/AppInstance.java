/*
 * Application subclass that keeps a static reference to itself, so static helpers can reach
 * preferences and the package manager without a Context. onCreate stores that reference first,
 * fills default preferences on first run, checks external storage, loads the debug-to-file flag,
 * logs, and initialises constants. The static getters depend on that reference having been set.
 */
package com.landator.orderum;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.storage.AppStorage;
import com.landator.orderum.utils.system.AppUtils;
import com.landator.orderum.utils.system.Prefs;

public class AppInstance extends Application {

    private static final String TAG = AppInstance.class.getSimpleName();

    private static AppInstance _application;

    private static boolean debugToFile = false; // must be "false", we are enable this in Prefs

    private static String _versionName;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because setDebugToFile and the other static getters read
        // _application, which stays null until this line runs.
        _application = this;

        // Defaults are filled only while the preff_init flag is false or absent.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preff_init", false)) {
            Prefs.fillDefaults(this);
        }
        // check external storage
        AppStorage.checkExtStorage(this);
        // enable/disable debug to file (log files) - can get from Prefs
        AppInstance.setDebugToFile();

        // Log debug
        AppUtils.logDebug(TAG, "Create");

        // Init application constants
        Const.InitConst(this);
    }


    public static AppInstance instance() {
        return _application;
    }

    public static boolean isDebugToFile() {
        return debugToFile;
    }

    public static void setDebugToFile() {
        debugToFile = PreferenceManager
                .getDefaultSharedPreferences(_application)
                .getBoolean("debugtofile", false);
    }

    public static String GetVersionName() {
        // Cached after the first lookup, and a null or empty value triggers a new one. The
        // "Unknown" fallback is non-empty, so it is cached as well.
        if ((_versionName == null) || (_versionName.isEmpty())){
            try {
                _versionName = _application.getPackageManager().getPackageInfo(_application.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppUtils.logException(TAG, "Version name not found", e);
                _versionName = "Unknown";
            }
        }

        return _versionName;
    }

    public static String getCurrency() {
        // Returns an empty string when called before onCreate has stored the instance, matching
        // the preference default.
        if (_application == null) {
            return "";
        }

        return PreferenceManager
                .getDefaultSharedPreferences(_application)
                .getString("app_currency", "");
    }

}
