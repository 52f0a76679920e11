/*
 * Read-only row of the sign-in ranking: rank, sign-in total, avatar, nickname and a sex code,
 * exposed through getters only.
 */
package com.quasanor.VRSportSimple.httpbean;

/**
 * One row of the sign-in ranking.
 */
public class SignlistInfo {
    /**
     * Held as a String, not a number, so ordering rows by rank needs a parse first.
     */
    private String rank;
    private int total;
    private String userLogo;
    private String userNickname;
    /**
     * "1" male, "2" female.
     */
    private String userSex;

    public String getRank() {
        return rank;
    }

    public int getTotal() {
        return total;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickname() {
        return userNickname;
    }

    public String getUserSex() {
        return userSex;
    }
}
