/*
 * Read-only holder of one leaderboard row: nickname, avatar path, step count and distance, exposed
 * through getters only, with no setters or constructor.
 */
package com.quasanor.VRSportSimple.httpbean;

/**
 * One leaderboard row.
 */
public class RankingInfo {
    private String userNickName;
    private String userLogo;
    private int stepCount;
    /**
     * Metres.
     */
    private double totalKm;

    public int getStepCount() {
        return stepCount;
    }

    public double getTotalKm() {
        return totalKm;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }
}
