/*
 * Holds one sport session as plain getters and setters and derives display text from its two
 * MyDate endpoints. The end date is exposed raw, formatted, and URL-encoded as UTF-8. getTimeCount
 * turns the gap between createDate and endDate into an hours:minutes:seconds string that is capped
 * at 99 hours. Both date fields must be set before any derived getter is called.
 */
package com.quasanor.VRSportSimple.httpbean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SportRecord {
    private String userId;
    private int recordId;
    private int recordType;
    private double cyclingDistance;
    private int vrId;
    private MyDate createDate;
    private MyDate endDate;
    private String vrName;
    private double consumptionCalories;
    private double maximumSpeed;
    private double aveSpeed;

    public double getAveSpeed() {
        return aveSpeed;
    }

    public double getConsumptionCalories() {
        return consumptionCalories;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public double getCyclingDistance() {
        return cyclingDistance;
    }

    /**
     * Percent-encodes the formatted end date with UTF-8 so it can be placed in a query string; a
     * null endDate throws NullPointerException before any encoding happens.
     */
    public String getEndDataEncoder() {
        String endDateEncoder = "";
        try {
            endDateEncoder = URLEncoder.encode(endDate.getStandardDateAndTime(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the stack trace is printed and the empty string is returned.
            e.printStackTrace();
        }
        return endDateEncoder;
    }

    public MyDate getEndDate() {
        return endDate;
    }

    /**
     * Gives the same text that the encoder takes as input, but unescaped; it also throws
     * NullPointerException when endDate is unset.
     */
    public String getEndDateFormat() {
        return endDate.getStandardDateAndTime();
    }

    public double getMaximumSpeed() {
        return maximumSpeed;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getRecordType() {
        return recordType;
    }

    /**
     * 获取运动时长，若超过99小时59分59秒，则直接返回99：99：99
     */
    public String getTimeCount() {
        StringBuilder timeCount = new StringBuilder();

        // Each field is subtracted on its own, and a negative result borrows from the next larger
        // unit, seconds first. Example: start 10:50:40, end 12:10:20 gives 2, -40, -20, which
        // becomes 1, 19, 40 and prints "01:19:40".
        int day = endDate.getDay() - createDate.getDay();
        int hours = endDate.getHours() - createDate.getHours();
        int minutes = endDate.getMinutes() - createDate.getMinutes();
        int seconds = endDate.getSeconds() - createDate.getSeconds();

        if (seconds < 0) {
            minutes--;
            seconds += 60;
        }

        if (minutes < 0) {
            hours--;
            minutes += 60;
        }

        if (hours < 0) {
            day--;
            hours += 24;
        }

        // Hours are shown up to 99, so the cap starts above 4 days 3 hours (4 × 24 + 3 = 99); any
        // gap of 5 days or more is capped here.
        if (day > 4) {
            return "99:99:99";
        }

        // At exactly 4 days the hours decide: 4 days 3 hours prints as 99:mm:ss, while 4 days 4
        // hours would be 100 hours and returns the cap instead.
        if (day == 4 && hours > 3) {
            return "99:99:99";
        }

        // Folds whole days into the hour count, e.g. 1 day 5 hours becomes 29, so the output never
        // has a separate day field.
        hours += day * 24;

        // Each part is padded to two digits only when it is below 10; hours top out at 99, so no
        // wider padding is needed.
        if (hours < 10) {
            timeCount.append("0");
        }
        timeCount.append(hours);
        timeCount.append(":");

        if (minutes < 10) {
            timeCount.append("0");
        }
        timeCount.append(minutes);
        timeCount.append(":");

        if (seconds < 10) {
            timeCount.append("0");
        }
        timeCount.append(seconds);
        return timeCount.toString();
    }

    public String getUserId() {
        return userId;
    }

    public int getVrId() {
        return vrId;
    }

    public String getVrName() {
        return vrName;
    }

    public void setAveSpeed(double aveSpeed) {
        this.aveSpeed = aveSpeed;
    }

    public void setConsumptionCalories(double consumptionCalories) {
        this.consumptionCalories = consumptionCalories;
    }

    public void setCreateDate(MyDate createDate) {
        this.createDate = createDate;
    }

    public void setCyclingDistance(double cyclingDistance) {
        this.cyclingDistance = cyclingDistance;
    }

    public void setEndDate(MyDate endDate) {
        this.endDate = endDate;
    }

    public void setMaximumSpeed(double maximumSpeed) {
        this.maximumSpeed = maximumSpeed;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVrId(int vrId) {
        this.vrId = vrId;
    }

    public void setVrName(String vrName) {
        this.vrName = vrName;
    }
}
