package com.quasanor.VRSportSimple.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts built with SimpleDateFormat patterns.
 */
public class DateUtil {

    /**
     * Formats a time in milliseconds with a pattern such as "yyyy-MM-dd HH:mm".
     */
    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Formats the current time with a pattern, e.g. "yyyyMMddHHmmss" for photo file names.
     */
    public static String formatCurrentTime(String pattern) {
        return formatDate(System.currentTimeMillis(), pattern);
    }

    /**
     * "yyyy-MM-dd", zero-padded; month runs from 1 to 12.
     */
    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * Seconds as "HH:mm:ss". Zero or less gives zeroText, e.g. "00:00:--" before any data.
     */
    public static String formatDuration(int seconds, String zeroText) {
        if (seconds <= 0)
            return zeroText;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The day that lies days away from today as the number yyyyMMdd, the form of the SyncDate keys.
     * For example -15 on 2024-03-10 gives 20240224.
     */
    public static int getDateOffset(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Whether the "yyyy-MM-dd HH:mm:ss" time first lies strictly before second. A text that does not
     * parse gives false.
     */
    public static boolean isBefore(String first, String second) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return format.parse(first).before(format.parse(second));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }
}
