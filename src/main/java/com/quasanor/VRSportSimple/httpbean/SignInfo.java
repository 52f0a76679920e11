package com.quasanor.VRSportSimple.httpbean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Sign-in summary of a month.
 */
public class SignInfo implements Serializable {
    /**
     * All sign-in days.
     */
    private int total;
    /**
     * Current run of consecutive days.
     */
    private int constant;
    private ArrayList<SignDetialInfo> checkedDay;

    public ArrayList<SignDetialInfo> getCheckedDay() {
        return checkedDay;
    }

    public int getConstant() {
        return constant;
    }

    public int getTotal() {
        return total;
    }
}
