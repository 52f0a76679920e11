/*
 * Mutable Parcelable bundle of activity counters: steps, calories, distance, floors, heart rate,
 * sleep minutes and deep-sleep minutes. Callers fill it through setters after default
 * construction. It can be passed between components by parcel, where writeToParcel and CREATOR
 * copy the seven ints in one fixed order.
 */
package com.quasanor.VRSportSimple.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CounterData implements Parcelable {
    /**
     * Every counter starts at 0 from the implicit constructor. Setters accept any int with no
     * range check, and deepSleepMinutes is not checked against sleepMinutes.
     */
    private int steps;
    private int calories;
    private int distance;
    private int floors;
    private int heartRate;
    private int sleepMinutes;
    private int deepSleepMinutes;

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getFloors() {
        return floors;
    }

    public void setFloors(int floors) {
        this.floors = floors;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    public int getDeepSleepMinutes() {
        return deepSleepMinutes;
    }

    public void setDeepSleepMinutes(int deepSleepMinutes) {
        this.deepSleepMinutes = deepSleepMinutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order CREATOR reads; a field added or moved here must be mirrored there,
     * or later values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(steps);
        dest.writeInt(calories);
        dest.writeInt(distance);
        dest.writeInt(floors);
        dest.writeInt(heartRate);
        dest.writeInt(sleepMinutes);
        dest.writeInt(deepSleepMinutes);
    }

    public static final Creator<CounterData> CREATOR = new Creator<CounterData>() {
        @Override
        public CounterData createFromParcel(Parcel source) {
            // Uses the implicit public constructor and assigns the private fields directly,
            // reading them back in write order.
            CounterData counterData = new CounterData();
            counterData.steps = source.readInt();
            counterData.calories = source.readInt();
            counterData.distance = source.readInt();
            counterData.floors = source.readInt();
            counterData.heartRate = source.readInt();
            counterData.sleepMinutes = source.readInt();
            counterData.deepSleepMinutes = source.readInt();
            return counterData;
        }

        @Override
        public CounterData[] newArray(int size) {
            return new CounterData[size];
        }
    };
}
