/*
 * Thin wrappers over the app's default SharedPreferences, plus fillDefaults, which writes a full
 * set of initial settings in one batch. All writes use apply(), which updates the in-memory values
 * at once and saves to disk in the background.
 */
package com.landator.orderum.utils.system;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.landator.orderum.utils.Const;

public class Prefs {

    /**
     * Overwrites these keys whether or not they already hold values, so calling it after the user
     * has changed settings resets them. It also sets PREF_init to true.
     */
    public static void fillDefaults(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(Const.PREF_server_address, "");
        edit.putInt(Const.PREF_arch_depth, 20);
        edit.putBoolean(Const.PREF_use_base_unit, false);
        edit.putInt(Const.PREF_revision, 0);
        edit.putBoolean(Const.PREF_visit_auto_gps, false);
        edit.putBoolean(Const.PREF_visit_bloc_wo_gps, false);
        edit.putBoolean(Const.PREF_check_coordinate, false);
        edit.putBoolean(Const.PREF_debugtofile, false);
        edit.putBoolean(Const.PREF_init, true);

        // A single apply for all keys makes every default land together.
        edit.apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static boolean isSuccessLoadData(Context context) {
        // When the key has never been stored, the default of true makes this report success.
        return getBoolean(context, Const.PREF_SuccessLoadData, true);
    }
}
