package com.quasanor.VRSportSimple.util;

import android.util.Patterns;

/**
 * Tells the kinds of account name apart.
 */
public class PhoneUtil {

    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * A mainland mobile number: 11 digits, starting with 1 and then 3 to 9.
     */
    public static boolean isPhoneNumber(String text) {
        return text.matches("1[3-9]\\d{9}");
    }
}
