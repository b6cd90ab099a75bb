/*
 * Boots the app the way a device would. It runs the androidx startup provider first, then creates
 * the launcher activity, waits, and idles the main looper so background loads land before drawing.
 * The launcher class is resolved at run time from the package's launch intent, so the test has no
 * compile-time link to any particular screen. After that the decor view is drawn into a bitmap and
 * written out, and printTexts walks the same view tree.
 */
package com.landator.orderum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Запуск приложения под Robolectric (см. README): приложение из манифеста (AppInstance, затем
 * активность-лаунчер), снимок экрана в target/start/screen.png и тексты экрана в вывод.
 * Не входит в обычный прогон тестов: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Провайдеры манифеста Robolectric сам не создаёт: WorkManager запускается так же, как на устройстве.
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the next line would then fail with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, post-create, resume and visible in order, so the window
        // has a measured decor view before it is drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The 500 ms of wall time lets background threads finish; idling the main looper then runs
        // the callbacks they posted, so the snapshot shows loaded data instead of empty views.
        Thread.sleep(500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, which the w411dp-h891dp qualifier fixes; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/screen.png");
        // The result of mkdirs is ignored; if the directory still does not exist, the stream
        // constructor throws and the test errors out.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + launcher.getName() + " -> " + out.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden panels
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text takes priority over hint; the hint is printed in brackets only when the text is
            // empty, as in an empty search field.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        // Children are visited depth-first in index order, so the output follows layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
