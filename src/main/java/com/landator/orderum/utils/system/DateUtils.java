/*
 * Converts between Date and text through shared static SimpleDateFormat instances, one pattern per
 * purpose. Database strings use yyyy-MM-dd'T'HH:mm:ss with or without milliseconds, display
 * strings use dd.MM.yyyy and HH:mm forms, and document numbers use a digits-only stamp.
 * SimpleDateFormat holds mutable state, so the methods that use these instances are synchronized
 * on the class. Date-to-text methods return an empty string for null, and text-to-Date returns
 * null for null, empty or unparsable input.
 */
package com.landator.orderum.utils.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Класс для работы с датами и временем.
 * Предоставляет форматирование, парсинг и хранение SimpleDateFormat для разных сценариев.
 */
public class DateUtils {

    private static final String TAG = "DateUtils";

    // Прочитать дату из SQLite
    public static synchronized Date strToDateSql(String sqlDate) {
        try {
            if (sqlDate != null && !sqlDate.isEmpty()) {
                // A dot marks a milliseconds part, so text like 10:15:30.250 uses the millisecond
                // pattern and 10:15:30 the plain one. A parse failure is logged and yields null.
                return sqlDate.indexOf('.') < 0 ?
                        formatSqliteNoMillis.parse(sqlDate + " UTC") :
                        formatSqliteWithMillis.parse(sqlDate + " UTC");
            }
            return null; // Возвращаем null, если строка пустая
        } catch (ParseException e) {
            AppUtils.logException(TAG, "failed convert to date string: " + sqlDate, e);
        }
        // Возвращаем null, если произошла ошибка
        return null;
    }

    static public synchronized String dateToStrSqlShort(Date date){
        if (date != null )
            return formatSqliteShort.format(date.getTime());
        else
            return "";
    }

    /**
     * Writes always include milliseconds; strToDateSql reads that form back because it contains
     * the dot.
     */
    static public synchronized String dateToStrSql(Date date){
        if (date != null )
            return formatSqliteWithMillis.format(date.getTime());
        else
            return "";
    }

    static public synchronized String dateToStrShort(Date date){
        if (date != null )
            return frmtDateShort.format(date.getTime());
        else
            return "";
    }

    static public synchronized String timeToStrShort(Date date){
        if (date != null )
            return frmtTimeShort.format(date.getTime());
        else
            return "";
    }

    static public synchronized String timeToStr(Date date){
        if (date != null )
            return frmtTime.format(date.getTime());
        else
            return "";
    }

    static public synchronized String dateTimeToStrShort(Date date){
        if (date != null)
            return frmtDateTimeShort.format(date.getTime());
        else
            return "";
    }

    /**
     * Not synchronized itself, but both methods it calls are. Null or unparsable input becomes
     * null and ends up as an empty string.
     */
    public static String sqlStrToDateTimeShort(String sqlDateStr){
        Date date = strToDateSql(sqlDateStr);
        return dateTimeToStrShort(date);
    }

    public static Date getStartOfDayNow() {
        // Midnight of today's date in the device's default time zone.
        Calendar calendar = Calendar.getInstance(); // Получаем текущую дату и время
        calendar.set(Calendar.HOUR_OF_DAY, 0);      // Сбрасываем часы на 0
        calendar.set(Calendar.MINUTE, 0);           // Сбрасываем минуты на 0
        calendar.set(Calendar.SECOND, 0);           // Сбрасываем секунды на 0
        calendar.set(Calendar.MILLISECOND, 0);      // Сбрасываем миллисекунды на 0
        return calendar.getTime(); // Возвращаем начало текущего дня
    }

    /**
     * Генерация короткого номера
     * @return строка номера
     */

    synchronized public static String generateDocNumber() {
        // Gives 15 digits: two-digit year, then month, day, hours, minutes, seconds and
        // milliseconds. Numbers generated later therefore sort after earlier ones within the same
        // century.
        return formatDocNumber.format(new Date());
    }

    /**
     * Public formats that other classes use directly; AppUtils timestamps its file log with
     * dateFormatLog.
     */
    public static SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.US);
    public static SimpleDateFormat frmtDateShort = new SimpleDateFormat("dd.MM.yyyy",Locale.US);
    public static SimpleDateFormat frmtTime = new SimpleDateFormat("HH:mm:ss",Locale.US);
    public static SimpleDateFormat frmtTimeShort = new SimpleDateFormat("HH:mm",Locale.US);
    public static SimpleDateFormat frmtDateTimeShort = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.US);
    private static final SimpleDateFormat formatSqliteWithMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    private static final SimpleDateFormat formatSqliteNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat formatSqliteShort = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
    private static final SimpleDateFormat formatDocNumber = new SimpleDateFormat("yyMMddHHmmssSSS",Locale.US);
}
