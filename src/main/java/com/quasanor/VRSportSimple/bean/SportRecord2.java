/*
 * Plain holder for one sport session: an int type code plus date, start time, end time and
 * location, all kept as strings.
 */
package com.quasanor.VRSportSimple.bean;

public class SportRecord2 {
    private int sportType;
    /**
     * Times and date are stored as given, with no parsing and no check that the end time follows
     * the start time.
     */
    private String startTime;
    private String date;
    private String endTime;
    private String location;

    public String getStartTime() {
        return startTime;
    }

    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
