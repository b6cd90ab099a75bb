/*
 * Robolectric tests that reach the settings screen the way a user does, through the main menu, and
 * check that what is set there takes effect elsewhere. One test types the server address, login
 * and password into the preference dialogs, then runs a sync against a local HTTP server that
 * records each request. The other turns on file logging and shares the log through FileProvider.
 * openSettings, find and type carry each step through the main menu, the preference fragment and
 * its edit dialog, and idle the main looper wherever the UI posts work.
 */
package com.landator.orderum.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;
import com.landator.orderum.data.syncdata.SyncTask;
import com.landator.orderum.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.setUp();
    }

    @Test
    public void serverLoginAndPasswordTypedInSettingsAreUsedByNextSync() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request's path and
        // Authorization header and answers 403 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        try {
            PreferenceActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get()).get();
            type(settings, R.string.pref_key_server_address, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            type(settings, R.string.pref_key_user_login, "agent");
            EditText password = type(settings, R.string.pref_key_user_pass, "secret");
            // The password field takes text with the password variation, and its summary shows a
            // mask instead of the value.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
            assertEquals("********", find(settings, R.string.pref_key_user_pass).getSummary());

            new SyncTask(context).run(5, null);
        } finally {
            server.stop(0);
        }
        // Exactly one request is expected: the 403 on /api/revision ends the run. Its header must
        // carry the typed login and password as Basic credentials, Base64 without line wrapping.
        String auth = Base64.encodeToString("agent:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(List.of("/api/revision Basic " + auth), requests);
    }

    @Test
    public void debugLogSwitchedOnInSettingsIsSharedAsFile() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<PreferenceActivity> first = openSettings(main.get());
        // The main screen is paused while settings are open, so its next resume is the one that
        // writes to the new log file.
        main.pause();
        find(first.get(), R.string.pref_key_debug_to_file).performClick();
        // Назад на главный экран: он пишет в журнал при каждом возврате.
        first.get().getOnBackPressedDispatcher().onBackPressed();
        first.pause().stop().destroy();
        main.resume();
        File log = new File(context.getExternalFilesDir(null), "debug.txt");
        // read returns an empty string while the file is missing, so the await keeps polling until
        // the line is written.
        TestSupport.await(() -> read(log).contains("MainActivity; onResume called"));

        // Поставщик из манифеста (Robolectric сам их не создаёт).
        Robolectric.buildContentProvider(FileProvider.class).create();
        PreferenceActivity settings = openSettings(main.get()).get();
        find(settings, R.string.pref_key_share_debug_log).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The log is shared as a content URI with read permission granted, not as a file path.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        // Получатель видит через поставщик сам файл журнала.
        try (Cursor file = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("debug.txt", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    /** Открывает настройки так, как это делает главный экран: пункт меню «Настройки». */
    private static ActivityController<PreferenceActivity> openSettings(MainActivity main) {
        RecyclerView menu = main.findViewById(R.id.rvMainMenu);
        // Строки ниже сводки за день: раскладываем список целиком, как при прокрутке.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 2000);
        // Position 3 is the settings item. The settings activity is then built from the very
        // intent the menu started.
        menu.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferenceActivity.class, intent).setup();
    }

    private static Preference find(PreferenceActivity activity, int keyRes) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        return fragment.findPreference(activity.getString(keyRes));
    }

    /** Нажимает на поле, вводит текст в его диалог и жмёт «OK». */
    private static EditText type(PreferenceActivity activity, int keyRes, String text) {
        find(activity, keyRes).performClick();
        // Idling shows the preference dialog fragment, which is found by the tag the preference
        // library gives it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        EditText edit = dialog.requireDialog().findViewById(android.R.id.edit);
        edit.setText(text);
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dialog close and the value be stored before the caller reads the
        // field or the summary.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    private static String read(File file) {
        try {
            // A read failure also gives an empty string, so a polling caller just tries again.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
