package com.landator.orderum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutFromToolbarMenuShowsVersionAndOpensItsLinks() {
        TestSupport.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.topAppBar);
        // performIdentifierAction returns true only when the item was handled. Robolectric only
        // records the started intent, so it is replayed into a real AboutActivity by hand.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_about, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        // Та же версия, что в заголовке главного экрана.
        assertEquals("Версия " + AppInstance.GetVersionName(), text(about, R.id.tv_app_version));
        // The year comes from the clock at test time, so the screen has to compute it rather than
        // hard-code it.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Orderum", text(about, R.id.tv_copyright));
        int[][] links = {{R.id.tv_website, R.string.url_website}, {R.id.tv_docs, R.string.url_docs},
                {R.id.tv_privacy_policy, R.string.url_privacy_policy}, {R.id.tv_eula, R.string.url_eula}};
        // getNextStartedActivity removes the intent it returns, so each iteration sees only the
        // intent from its own click.
        for (int[] link : links) {
            about.findViewById(link[0]).performClick();
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(about.getString(link[1]), view.getDataString());
        }
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
