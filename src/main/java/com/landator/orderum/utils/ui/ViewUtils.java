/*
 * Static helpers that screens call for toasts, keyboard hiding, tinted icons, popup menu icons,
 * date and time pickers, empty-state switching and launching voice input. The toast overloads all
 * funnel into one method that posts to the main looper using the application instance. Each picker
 * method builds a dialog, shows it and relays the confirmed value through one of the three
 * callback interfaces declared at the end, only when a callback is given. Failures in the
 * reflection path and in voice launch are logged through AppUtils rather than thrown.
 */
package com.landator.orderum.utils.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.landator.orderum.AppInstance;
import com.landator.orderum.R;
import com.landator.orderum.utils.system.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Utils class for toasts, keyboard, icons, list visibility and date and time pickers.
 * It provides methods for creating and configuring MaterialDatePicker and MaterialTimePicker
 * to handle date selection and time selection.
 */

public class ViewUtils {
    private static final String TAG = "ViewUtils";


    public static void showToastLong(String message) {
        showToast(message, true);
    }

    public static void showToastShort(String message) {
        showToast(message, false);
    }

    public static void showToastLong(int resId) {
        showToast(resId, true);
    }

    public static void showToastShort(int resId) {
        showToast(resId, false);
    }

    public static void showToast(int resId, boolean isLong) {
        // Resolves the string through the application instance, so no Activity is needed; an
        // unknown resource id makes getString throw.
        String message = AppInstance.instance().getString(resId);
        showToast(message, isLong);
    }

    public static void showToast(final String message, boolean isLong) {
        // Null or empty messages are dropped without notice. Posting to a main-looper handler lets
        // worker threads call this; the toast appears on a later main-loop turn even when already
        // on the main thread.
        if (message != null && !message.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(AppInstance.instance(), message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            });
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // A finishing or destroyed activity is skipped, so callbacks arriving after the screen
        // closes do nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Use WindowInsetsControllerCompat to hide the keyboard
        View decorView = activity.getWindow().getDecorView();
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(activity.getWindow(), decorView);
        controller.hide(WindowInsetsCompat.Type.ime());
    }

    public static Drawable getTintedIcon(Context context, int drawableResId, int colorResId) {
        @Nullable
        Drawable icon = ContextCompat.getDrawable(context, drawableResId);
        if (icon == null) {
            // Returns null when the drawable cannot be loaded, so callers must check the result.
            return null;
        }

        // Wrap to ensure compatibility with vector drawables and scaling
        Drawable mutableIcon = DrawableCompat.wrap(icon).mutate();

        // Apply semantic tint
        int color = ContextCompat.getColor(context, colorResId);
        // The mutate() above gives this drawable its own state, so tinting here does not recolor
        // other users of the same resource.
        DrawableCompat.setTint(mutableIcon, color);

        return mutableIcon;
    }

    public static void enablePopupIcons(androidx.appcompat.widget.PopupMenu popupMenu) {
        // On API 29+ (Android 10), there is a direct API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and above use the public setter directly; lower levels fall through to
            // reflection.
            popupMenu.setForceShowIcon(true);
            return;
        }

        // --- Fallback for SDK < 29 (using reflection) ---
        try {
            // Reads the private mPopup field of the PopupMenu and calls setForceShowIcon(true) on
            // the helper it holds; a missing field or method lands in the catch, leaving icons
            // hidden and the error logged.
            Field mPopupField = popupMenu.getClass().getDeclaredField("mPopup");
            mPopupField.setAccessible(true);
            Object menuPopupHelper = mPopupField.get(popupMenu);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            AppUtils.logException(TAG, "Error enabling popup icons", e);
        }
    }

    public static void showDateRangePicker(FragmentManager fragmentManager, Pair<Long, Long> currentSelection, final DateRangePickerResult result) {
        // We create a CalendarConstraints.Builder
        CalendarConstraints.Builder constraintsBuilder =
                new CalendarConstraints.Builder();

        // Build the MaterialDatePicker
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        builder.setTitleText(R.string.select_delivery_period);

        // A null selection opens the picker with no preselected range.
        if (currentSelection != null) builder.setSelection(currentSelection);

        // The constraints builder is given no bounds, so the calendar uses its default
        // constraints.
        builder.setCalendarConstraints(constraintsBuilder.build());
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(selection -> {
            // User selects a date range and presses the OK button
            // The selection contains the date range in milliseconds
            if (result != null && selection.first != null && selection.second != null) {
                // Both ends are checked because the selection pair may hold nulls; values are
                // epoch milliseconds as the picker reports them.
                result.onDateRangeSet(selection.first, selection.second);
            }
        });

        picker.show(fragmentManager, "MATERIAL_DATE_RANGE_PICKER");
    }



    public static void showDatePicker(AppCompatActivity activity, final DatePickerResult result) {
        showDatePicker(activity, null, result);
    }

    public static void showDatePicker(AppCompatActivity activity, Calendar cal, final DatePickerResult result) {
        // A null calendar means the dialog opens on the current date.
        if (cal == null) cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same convention the dialog and callback
        // use, so month 0 round-trips unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Use DatePickerDialog
        DatePickerDialog dialog = new DatePickerDialog(activity,
                (view, y, m, dayOfMonth) -> {
                    // The result is passed on only while the picker view is on screen and a
                    // callback exists.
                    if (view.isShown() && result != null)
                        result.onDateSet(view, y, m, dayOfMonth);
                }, year, month, day);
        dialog.show();
    }

    public static void showTimePicker(final AppCompatActivity activity, Calendar cal, final TimePickerResult result) {
        if (cal == null) cal = Calendar.getInstance();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Opens a 24-hour clock preset from cal's HOUR_OF_DAY and MINUTE, e.g. 14:05 opens with
        // hour 14 and minute 5.
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(cal.get(Calendar.HOUR_OF_DAY))
                .setMinute(cal.get(Calendar.MINUTE))
                .setTitleText(R.string.title_select_time)
                .build();

        picker.addOnPositiveButtonClickListener(v -> {
            // The material picker has no TimePicker view, so the callback receives null as its
            // view argument.
            if (result != null)
                result.onTimeSet(null, picker.getHour(), picker.getMinute());
        });

        picker.show(fragmentManager, "MATERIAL_TIME_PICKER");
    }

    public static void showEmptyOrList(View listView, View emptyView, Object data) {
        // Only a Cursor or a RecyclerView.Adapter can count as data; null or any other type shows
        // the empty view. A closed cursor counts as empty even if it held rows.
        boolean hasData = false;

        if (data != null) {
            if (data instanceof android.database.Cursor) {
                android.database.Cursor cursor = (android.database.Cursor) data;
                hasData = !cursor.isClosed() && cursor.getCount() > 0;
            } else if (data instanceof androidx.recyclerview.widget.RecyclerView.Adapter) {
                androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = (androidx.recyclerview.widget.RecyclerView.Adapter<?>) data;
                hasData = adapter.getItemCount() > 0;
            }
        }

        if (hasData) {
            // Each view is changed only when its visibility differs from the target, and a null
            // view is left alone.
            if (listView != null && listView.getVisibility() != View.VISIBLE)
                listView.setVisibility(View.VISIBLE);
            if (emptyView != null && emptyView.getVisibility() != View.GONE)
                emptyView.setVisibility(View.GONE);
        } else {
            if (listView != null && listView.getVisibility() != View.GONE)
                listView.setVisibility(View.GONE);
            if (emptyView != null && emptyView.getVisibility() != View.VISIBLE)
                emptyView.setVisibility(View.VISIBLE);
        }
    }

    public static void launchVoiceSafe(Activity activity, androidx.activity.result.ActivityResultLauncher<Intent> launcher) {
        try {
            // Any exception from building or launching the recognition intent, for example no
            // recognizer installed, is logged and turned into a short toast instead of
            // propagating.
            launcher.launch(AppUtils.getVoiceRecognitionIntent(activity));
        } catch (Exception e) {
            AppUtils.logException(TAG, "Voice Recognition not available", e);
            ViewUtils.showToastShort(activity.getString(R.string.error_voice_not_supported));
        }
    }

    /**
     * Interface for date range picker callback.
     */
    public interface DateRangePickerResult {

        void onDateRangeSet(long startDate, long endDate);
    }

    /**
     * Interface for date picker callback.
     */
    public interface DatePickerResult {

        /**
         * monthOfYear is zero-based, as in Calendar.
         */
        void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth);
    }

    /**
     * Interface for time picker callback.
     */
    public interface TimePickerResult {
        /**
         * hourOfDay runs from 0 to 23; view is null when the call comes from showTimePicker.
         */
        void onTimeSet(final TimePicker view, final int hourOfDay, final int minute);
    }
}
