package com.quasanor.VRSportSimple.httpbean;

import java.io.Serializable;

/**
 * One sign-in of the month.
 */
public class SignDetialInfo implements Serializable {
    /**
     * Day of the month.
     */
    private int day;
    private String message;
    private MyDate createDate;

    public MyDate getCreateDate() {
        return createDate;
    }

    public int getDay() {
        return day;
    }

    public String getMessage() {
        return message;
    }
}
