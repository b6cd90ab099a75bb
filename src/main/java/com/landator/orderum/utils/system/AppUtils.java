/*
 * Static helpers in four groups. Logging always goes to Logcat and, when
 * AppInstance.isDebugToFile() is true, also goes to DebugLogger as a timestamped line. Lenient
 * string parsers fall back to a default instead of throwing. BigDecimal and number formatting can
 * append a unit or the app currency. A speech-recognition Intent is built with the app's locale.
 * The file log takes its timestamp from DateUtils.dateFormatLog.
 */
package com.landator.orderum.utils.system;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.speech.RecognizerIntent;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.landator.orderum.AppInstance;
import com.landator.orderum.R;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    private static final String TAG = "AppUtils";

    // === ЛОГИРОВАНИЕ ===

    // Универсальный метод записи в debug-файл
    private static void logToDebugFile(String level, String message) {
        // Each file entry is timestamp; level; text, so logError("Sync", "timeout") writes a line
        // ending in ERROR; Sync; timeout. Nothing is written when the flag is off.
        if (AppInstance.isDebugToFile()) {
            String logEntry = DateUtils.dateFormatLog.format(new Date()) + "; " + level + "; " + message;
            DebugLogger.Write(logEntry);
        }
    }

    public static void logError(String tag,  String message) {
        Log.e(tag, message);
        logToDebugFile("ERROR", tag + "; " + message);
    }

    public static void logError(String tag, String methodName, String message) {
        Log.e(tag, "method " + methodName + "; " + message);
        logToDebugFile("ERROR", tag + "; method " + methodName + "; " + message);
    }

    public static void logError(String tag, String methodName,  Throwable e) {
        // getMessage() can be null, for example for a bare NullPointerException, so toString is
        // used instead to keep the logged text non-empty.
        String message = (e.getMessage()!=null ? e.getMessage() : e.toString());
        Log.e(tag, "method " + methodName + "; "+ message);
        logToDebugFile("ERROR", tag + "; method " + methodName + "; " + message);
    }

    public static void logException(String tag, String message, Throwable e) {
        // Only this overload keeps the stack trace: Logcat receives the Throwable, and the file
        // receives Log.getStackTraceString on a new line.
        Log.e(tag, message, e);
        logToDebugFile("ERROR", tag + "; " + message + "; \nStack: " + Log.getStackTraceString(e));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        logToDebugFile("DEBUG", tag + "; " + message);
    }

    // === ПРЕОБРАЗОВАНИЕ ТИПОВ ===

    public static int stringToInt(String value) {
        // Any parse failure leaves 0, so null, "", "12a" and values beyond int range all come back
        // as 0, the same as a real zero.
        int tmp = 0;
        try {
            tmp = Integer.parseInt(value);
        } catch (Exception ignored) {

        }
        return tmp;
    }

    public static boolean stringToBool(String value) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
        // including null and "1", gives false.
        boolean bl = false;
        try {
            bl = Boolean.parseBoolean(value);
        } catch (Exception ignored) {

        }
        return bl;
    }

    // === РАБОТА С BigDecimal ===

    public static boolean compareBigDecimals(BigDecimal value1, BigDecimal value2) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal, unlike equals. A null on either
        // side gives false.
        return value1 != null && value2 != null && value1.compareTo(value2) == 0;
    }

    public static BigDecimal parseBigDecimal(String value) {
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // A comma becomes a dot, so "12,5" gives 12.5. A string with both, such as "1,234.5",
            // becomes "1.234.5" and falls back to ZERO.
            return new BigDecimal(value.replace(",", "."));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    // === ФОРМАТИРОВАНИЕ ===

    public static String formatQty(BigDecimal value) {
        // Null and every zero, whatever the scale, short-circuit to "0". Otherwise 12.500 gives
        // "12.5", and 1000 gives "1000" because toPlainString avoids the 1E+3 form.
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0)
            return "0";
        // stripTrailingZeros убирает лишние "0" после запятой
        return value.stripTrailingZeros().toPlainString();
    }

    public static String formatQtyWithUnit(BigDecimal value, String unitName) {
        String strVal = formatQty(value);
        return (unitName != null && !unitName.trim().isEmpty()) ? strVal + " " + unitName : strVal;
    }

    public static String formatQtyWithUnit(float value, String unitName) {
        // Going through String.valueOf keeps the short decimal text, so 0.1f becomes 0.1 rather
        // than the float's full binary expansion.
        return formatQtyWithUnit(new BigDecimal(String.valueOf(value)), unitName);
    }

    public static String formatQtyWithUnit(double value, String unitName) {
        return formatQtyWithUnit(new BigDecimal(String.valueOf(value)), unitName);
    }

    public static String getFormattedSum(double value) {
        return formatWithCurrency(value, AppInstance.getCurrency());
    }

    public static String getFormattedSum(BigDecimal value) {
        return formatWithCurrency(value, AppInstance.getCurrency());
    }

    public static String formatWithCurrency(double value, String currency) {
        String strVal = formatCurrency(value);
        return (currency != null && !currency.trim().isEmpty()) ? strVal + " " + currency : strVal;
    }

    public static String formatWithCurrency(BigDecimal value, String currency) {
        String strVal = formatCurrency(value);
        return (currency != null && !currency.trim().isEmpty()) ? strVal + " " + currency : strVal;
    }

    public static String formatCurrency(double value) {
        // Locale.US fixes a dot separator with no grouping, so 1234.5 gives "1234.50" whatever the
        // device locale.
        return String.format(Locale.US, "%.2f", value);
    }

    public static String formatCurrency(BigDecimal value) {
        // Null prints as 0.00, and BigDecimal values round half up, so 2.345 gives "2.35".
        return value == null ? "0.00" : String.format(Locale.US, "%.2f", value);
    }

    // === СИСТЕМНЫЕ ИНТЕНТЫ ===

    /**
     * Создаёт Intent для распознавания речи с учётом текущей локали приложения
     */
    public static Intent getVoiceRecognitionIntent(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getAppLanguageTag(context));
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.hint_voice_input));
        return intent;
    }

    /**
     * Возвращает текущую локаль приложения в формате BCP-47 (например, "ru-RU").
     */
    public static String getAppLanguageTag(Context context) {
        Configuration config = context.getResources().getConfiguration();
        LocaleListCompat locales = ConfigurationCompat.getLocales(config);
        // Only the first configured locale is used; if there is none, the fallback tag ru-RU is
        // returned.
        Locale locale = locales.get(0);
        return locale != null ? locale.toLanguageTag() : "ru-RU";
    }
}
