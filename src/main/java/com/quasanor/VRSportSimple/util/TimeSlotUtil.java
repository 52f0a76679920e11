package com.quasanor.VRSportSimple.util;

import java.util.Locale;

/**
 * Labels of the 288 five-minute slots of a day (Sensor288data's byteCode).
 */
public class TimeSlotUtil {

    /**
     * The start time "HH:mm" of a slot, e.g. slot 30 gives "02:30".
     */
    public static String formatSlot(int index) {
        return String.format(Locale.US, "%02d:%02d", index / 12, index % 12 * 5);
    }
}
