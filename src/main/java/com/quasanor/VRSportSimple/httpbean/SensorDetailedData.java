/*
 * Mutable holder for one activity segment: a type code, start and end times as text, steps,
 * distance, calories and duration. Every field has a plain getter and setter with no checks, and
 * nothing here works out totalTime from the start and end strings.
 */
package com.quasanor.VRSportSimple.httpbean;

/**
 * One activity segment of a day.
 */
public class SensorDetailedData {
    /**
     * "1", "2" or "3".
     */
    private String type;
    /**
     * Kept as received text; nothing here parses it into a time.
     */
    private String startTime;
    private String endTime;
    private int runStepCount;
    private double runKm;
    private int runCal;
    /**
     * Milliseconds.
     */
    private long totalTime;

    public String getEndTime() {
        return endTime;
    }

    public int getRunCal() {
        return runCal;
    }

    public double getRunKm() {
        return runKm;
    }

    public int getRunStepCount() {
        return runStepCount;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds, so a 30-minute segment reads 1800000.
     */
    public long getTotalTime() {
        return totalTime;
    }

    public String getType() {
        return type;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setRunCal(int runCal) {
        this.runCal = runCal;
    }

    public void setRunKm(double runKm) {
        this.runKm = runKm;
    }

    public void setRunStepCount(int runStepCount) {
        this.runStepCount = runStepCount;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setType(String type) {
        this.type = type;
    }
}
