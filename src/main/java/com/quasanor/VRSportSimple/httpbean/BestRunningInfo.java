/*
 * Read-only holder of a user's best single-run step count, distance, duration and calories; with
 * no setters or constructor, each field stays 0 until it is filled from outside the class.
 */
package com.quasanor.VRSportSimple.httpbean;

/**
 * Personal bests of single runs; 0 means none yet.
 */
public class BestRunningInfo {
    private int runStepCount;
    /**
     * Metres.
     */
    private double runKm;
    /**
     * Milliseconds.
     */
    private int runTime;
    private int runCal;

    public int getRunCal() {
        return runCal;
    }

    public double getRunKm() {
        return runKm;
    }

    public int getRunStepCount() {
        return runStepCount;
    }

    public int getRunTime() {
        return runTime;
    }
}
