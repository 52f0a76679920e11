/*
 * Holds cumulative calorie, distance, step and time totals, passes them between components as a
 * Parcelable, and shows them as one-decimal strings with units.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TotalStep implements Parcelable {
    private double totalCal;
    private double totalKm;
    private int totalStepCount;
    private long totalTime;

    public int describeContents() {
        return 0;
    }

    /**
     * Divides the stored value by 1000 and rounds half up to one decimal, e.g. totalCal 2468 gives
     * 2.468, printed as "2.5 kcal". BigDecimal built from a double keeps its exact binary value,
     * so values that look like exact ties can round down.
     */
    public String getConsumeWithUnit() {
        return new BigDecimal(totalCal / 1000.0d).setScale(1, RoundingMode.HALF_UP).toString() + " kcal";
    }


    /**
     * Uses the same scaling for distance: totalKm 1500 becomes "1.5 km".
     */
    public String getDistanceWithUnit() {
        return new BigDecimal(totalKm / 1000.0d).setScale(1, RoundingMode.HALF_UP).toString() + " km";
    }

    public double getTotalCal() {
        return totalCal;
    }

    public double getTotalKm() {
        return totalKm;
    }

    public int getTotalStepCount() {
        return totalStepCount;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalCal(double totalCal) {
        this.totalCal = totalCal;
    }

    public void setTotalKm(double totalKm) {
        this.totalKm = totalKm;
    }

    public void setTotalStepCount(int totalStepCount) {
        this.totalStepCount = totalStepCount;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Writes two doubles, an int, then a long; createFromParcel reads them back in this exact
     * order through the setters.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(totalCal);
        dest.writeDouble(totalKm);
        dest.writeInt(totalStepCount);
        dest.writeLong(totalTime);
    }

    public static final Parcelable.Creator<TotalStep> CREATOR = new Parcelable.Creator<TotalStep>() {
        public TotalStep[] newArray(int size) {
            return new TotalStep[size];
        }

        public TotalStep createFromParcel(Parcel in) {
            TotalStep totalStep = new TotalStep();
            totalStep.setTotalCal(in.readDouble());
            totalStep.setTotalKm(in.readDouble());
            totalStep.setTotalStepCount(in.readInt());
            totalStep.setTotalTime(in.readLong());
            return totalStep;
        }
    };
}
