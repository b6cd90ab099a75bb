/*
 * Tests the permission flow on the main screen. Creating the screen requests fine location, coarse
 * location and notifications in one batch, and answer feeds back one result for all three. After a
 * denial, a rationale bottom sheet appears. Its positive button either asks again or opens app
 * settings, depending on whether the system still allows a rationale for notifications. Choosing
 * later on the sheet leaves a snackbar whose action reopens it.
 */
package com.landator.orderum.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.landator.orderum.R;
import com.landator.orderum.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPermissionTest {

    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * The order matters because assertArrayEquals compares the arrays element by element.
     */
    private static final String[] ALL = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, NOTIFY};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PermissionsRequest first;

    @Before
    public void setUp() {
        TestSupport.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The request is recorded during setup(), before any test method runs, so every test
        // starts from this first batch.
        first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ALL, first.requestedPermissions);
    }

    @Test
    public void grantedOnFirstStartShowsNeitherSheetNorBanner() {
        // Granting in the shadow application matches the dialog result. The pause and resume then
        // make the screen re-check on return, which must show neither the sheet nor the banner.
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        answer(first, PackageManager.PERMISSION_GRANTED);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionRationaleBottomSheet"));
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void deniedOnceSheetOffersLaterThenBannerThenAsksAgain() {
        // A rationale flag set for notifications means they were denied once but not permanently,
        // so the sheet offers to ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        answer(first, PackageManager.PERMISSION_DENIED);
        assertEquals("Разрешить", sheetButton(R.id.btn_positive).getText().toString());

        sheetButton(R.id.btn_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView banner = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Уведомления отключены", banner.getText().toString());

        // The banner action reopens the sheet, and its positive button must issue a new request
        // object with the same three permissions.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        sheetButton(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(ALL, again.requestedPermissions);
    }

    @Test
    public void deniedForGoodSheetOpensAppSettings() {
        // Точная геолокация отклонена лишь раз: шторка об уведомлениях всё равно ведёт в настройки.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(first, PackageManager.PERMISSION_DENIED);
        Button positive = sheetButton(R.id.btn_positive);
        assertEquals("Открыть настройки", positive.getText().toString());

        // The settings intent points at this package through a package: URI.
        positive.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /** Ответ системного окна на запрос: одинаковый для всех разрешений. */
    private void answer(PermissionsRequest request, int result) {
        // One result per requested permission, all the same, for example three DENIED values for
        // the batch above.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Idling lets the fragment transaction that shows the sheet finish before callers look it
        // up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button sheetButton(int id) {
        // Idle first so a pending show of the sheet is committed; if no sheet is found, calling
        // requireDialog on null fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PermissionRationaleBottomSheet");
        return sheet.requireDialog().findViewById(id);
    }
}
