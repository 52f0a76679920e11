package com.quasanor.VRSportSimple.util;

import android.text.TextUtils;

import java.util.List;

/**
 * Display texts of the sport records and sign-ins.
 */
public class ByteUtil2 {

    /**
     * A pace in seconds per km as minutes and seconds, e.g. 330 gives 5'30".
     */
    public static String formatSpeed(int speed) {
        return speed / 60 + "'" + speed % 60 + "\"";
    }

    /**
     * A duration in milliseconds as "HH:mm:ss".
     */
    public static String formatDuration(int millis) {
        return DateUtil.formatDuration(millis / 1000, "00:00:00");
    }

    /**
     * The time of day, "HH:mm", of a time in milliseconds.
     */
    public static String formatTime(long millis) {
        return DateUtil.formatDate(millis, "HH:mm");
    }

    /**
     * The date, "yyyy-MM-dd", of a time in milliseconds.
     */
    public static String formatDate(long millis) {
        return DateUtil.formatDate(millis, "yyyy-MM-dd");
    }

    /**
     * The samples joined by commas, the form of Sensor288data's byteCode.
     */
    public static String toByteCode(List<Integer> samples) {
        return TextUtils.join(",", samples);
    }
}
