/*
 * Shows the settings screen: the activity hosts a preference fragment that loads its entries from
 * XML and wires extra behaviour to some of them. The password entry shows a masked summary, the
 * server address field gets a hint, and the about entry shows the app version and opens the about
 * screen. Two entries act on a debug log file in the app's external storage: one shares it through
 * a content URI, the other deletes it, and both show a toast when the file is missing. Leaving the
 * screen re-applies the debug-to-file setting.
 */
package com.landator.orderum.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.landator.orderum.AppInstance;
import com.landator.orderum.BuildConfig;
import com.landator.orderum.R;
import com.landator.orderum.ui.AboutActivity;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.utils.Const;
import com.landator.orderum.utils.storage.AppStorage;
import com.landator.orderum.utils.ui.ToolbarUtils;
import com.landator.orderum.utils.ui.ViewUtils;

import java.io.File;

public class PreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        ToolbarUtils.initToolbar(this, null, getString(R.string.menu_settings));

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would throw away the restored fragment and its
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The debug-to-file switch takes effect on leaving the screen, without a restart.
        AppInstance.setDebugToFile();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through the same back dispatcher as the system back button;
        // returning true marks the event as handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.app_preference, rootKey);

            // --- Логика для поля пароля ---
            EditTextPreference userPassPreference = findPreference(getString(R.string.pref_key_user_pass));
            if (userPassPreference != null) {
                // The provider reads the current text each time the summary is drawn, so a saved
                // password shows as eight asterisks and an empty or unset one shows an empty
                // summary; the stored value itself never appears on screen.
                userPassPreference.setSummaryProvider(preference -> {
                    String value = userPassPreference.getText();
                    if (value != null && !value.isEmpty()) {
                        return "********";
                    }
                    return "";
                });
            }

            // --- Логика для URL сервера ---
            EditTextPreference serverAddressPreference = findPreference(getString(R.string.pref_key_server_address));
            if (serverAddressPreference != null) {
                // Runs each time the edit dialog binds its field: the hint is visible only while
                // the field is empty, and the cursor is placed after any existing address so the
                // user can keep typing.
                serverAddressPreference.setOnBindEditTextListener(editText -> {
                    editText.setHint("https://");
                    editText.setSelection(editText.getText().length());
                });
            }

            // Поделиться отладочным журналом
            Preference shareLog = findPreference(getString(R.string.pref_key_share_debug_log));
            if (shareLog != null) {
                shareLog.setOnPreferenceClickListener(pref -> {
                    shareDebugLog();
                    return true;
                });
            }

            // Очистить отладочный журнал
            Preference clearLog = findPreference(getString(R.string.pref_key_clear_debug_log));
            if (clearLog != null) {
                clearLog.setOnPreferenceClickListener(pref -> {
                    clearDebugLog();
                    return true;
                });
            }

            Preference aboutPref = findPreference(getString(R.string.pref_key_pref_about_app));
            if (aboutPref != null) {
                // Устанавливаем заголовок с подстановкой версии
                aboutPref.setTitle(getString(R.string.about_version, BuildConfig.VERSION_NAME));

                aboutPref.setOnPreferenceClickListener(preference -> {
                    // Открываем окно
                    startActivity(new Intent(requireContext(), AboutActivity.class));
                    return true;
                });
            }
        }

        /**
         * Returns the file only when both the storage directory and the log file exist, otherwise
         * null, which both callers turn into the same no-file toast.
         */
        private File getDebugLogFile() {
            File externalFilesDir = AppStorage.getExtStorage(requireContext());
            if (externalFilesDir != null && externalFilesDir.exists()) {
                File logFile = new File(externalFilesDir, Const.DEBUG_FILE_NAME);
                if (logFile.exists()) {
                    return logFile;
                }
            }
            return null;
        }

        private void shareDebugLog() {
            File logFile = getDebugLogFile();
            if (logFile == null) {
                ViewUtils.showToastLong(R.string.msg_no_debug_file);
                return;
            }

            // An existing but empty log gets its own message instead of sending an empty
            // attachment.
            if (logFile.length() == 0) {
                ViewUtils.showToastLong(R.string.msg_debug_file_empty);
                return;
            }

            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // FileProvider is registered under that authority or the file lies outside its
            // configured paths.
            Uri logUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".fileprovider",
                    logFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, logUri);
            // Without this read grant the app chosen to receive the share could not open the
            // content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_share_debuglog_title)));
        }

        private void clearDebugLog() {
            File logFile = getDebugLogFile();
            if (logFile == null) {
                ViewUtils.showToastLong(R.string.msg_no_debug_file);
                return;
            }
            // A failed delete shows the same message as a missing file.
            if (logFile.delete()) {
                ViewUtils.showToastLong(R.string.action_done);
            } else {
                ViewUtils.showToastLong(R.string.msg_no_debug_file);
            }
        }
    }
}
