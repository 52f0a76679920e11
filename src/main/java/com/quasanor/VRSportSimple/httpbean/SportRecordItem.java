/*
 * Carries one run's step, speed, calorie, time, distance and date values between Android
 * components through a Parcel. writeToParcel and CREATOR.createFromParcel must handle the fields
 * in the same order, because a Parcel stores values by position, not by name.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

public class SportRecordItem implements Parcelable {
    private int     runStepCount;
    private int     runStepfreq;
    private int     runStepwidth;
    private int     runSpeed;
    private int     runCal;
    private int     runTime;
    private double  runKm;
    private String  runDate;

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    public int getRunCal() {
        return runCal;
    }

    public String getRunDate() {
        return runDate;
    }

    public double getRunKm() {
        return runKm;
    }

    public int getRunSpeed() {
        return runSpeed;
    }

    public int getRunStepCount() {
        return runStepCount;
    }

    public int getRunStepfreq() {
        return runStepfreq;
    }

    public int getRunStepwidth() {
        return runStepwidth;
    }

    public int getRunTime() {
        return runTime;
    }

    /**
     * Writes six ints, then runKm as a double, then runDate as a string; any change to this
     * sequence needs the same change in createFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(runStepCount);
        dest.writeInt(runStepfreq);
        dest.writeInt(runStepwidth);
        dest.writeInt(runSpeed);
        dest.writeInt(runCal);
        dest.writeInt(runTime);
        dest.writeDouble(runKm);
        dest.writeString(runDate);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances; fields are
     * assigned directly because the class has no setters.
     */
    public static final Parcelable.Creator<SportRecordItem> CREATOR = new Parcelable.Creator<SportRecordItem>() {
        public SportRecordItem[] newArray(int size) {
            return new SportRecordItem[size];
        }

        public SportRecordItem createFromParcel(Parcel source) {
            SportRecordItem sportRecordItem = new SportRecordItem();
            sportRecordItem.runStepCount = source.readInt();
            sportRecordItem.runStepfreq = source.readInt();
            sportRecordItem.runStepwidth = source.readInt();
            sportRecordItem.runSpeed = source.readInt();
            sportRecordItem.runCal = source.readInt();
            sportRecordItem.runTime = source.readInt();
            sportRecordItem.runKm = source.readDouble();
            sportRecordItem.runDate = source.readString();
            return sportRecordItem;
        }
    };
}
