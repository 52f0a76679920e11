/*
 * Decodes one fixed-layout byte packet into step, heart-rate, calorie, distance, deep-sleep, type
 * and battery values. It can then carry them between components as a Parcelable. The byte
 * constructor does all decoding, and the parcel methods only copy the already decoded ints.
 */
package com.quasanor.VRSportSimple.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BandSummary implements Parcelable {
    private int steps;
    private int heartRate;
    private int calories;
    private int distance;
    private int deepSleep;
    private int type;
    private int battery;

    /**
     * Private; only CREATOR uses it, and it fills the fields directly.
     */
    private BandSummary() {

    }

    /**
     * Needs at least 17 bytes, or the indexing throws ArrayIndexOutOfBoundsException; bytes 0 to 2
     * are not read.
     */
    public BandSummary(byte[] data) {
        // big-endian unsigned fields read from the raw packet
        this.steps = (data[3] << 24) >>> 8 | data[4] << 8 & 0xFF00 | data[5] << 24 >>> 24;
        this.heartRate = data[6] << 8 & 0xFF00 | data[7] << 24 >>> 24;
        this.calories = data[8] << 8 & 0xFF00 | data[9] << 24 >>> 24;
        this.distance = (data[10] << 24) >>> 8 | data[11] << 8 & 0xFF00 | data[12] << 24 >>> 24;
        this.deepSleep = data[13] << 8 & 0xFF00 | data[14] << 24 >>> 24;
        this.type = data[15] << 24 >>> 24;
        // Copied as a signed byte, unlike the other fields, so it spans -128 to 127.
        this.battery = data[16];
    }

    public int getSteps() {
        return steps;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDeepSleep() {
        return deepSleep;
    }

    public int getType() {
        return type;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * The write order here must match the read order in CREATOR field for field; reordering either
     * side swaps values silently.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(steps);
        dest.writeInt(heartRate);
        dest.writeInt(calories);
        dest.writeInt(distance);
        dest.writeInt(deepSleep);
        dest.writeInt(type);
        dest.writeInt(battery);
    }

    public static final Parcelable.Creator<BandSummary> CREATOR = new Parcelable.Creator<BandSummary>() {
        @Override
        public BandSummary createFromParcel(Parcel source) {
            BandSummary bandSummary = new BandSummary();
            bandSummary.steps = source.readInt();
            bandSummary.heartRate = source.readInt();
            bandSummary.calories = source.readInt();
            bandSummary.distance = source.readInt();
            bandSummary.deepSleep = source.readInt();
            bandSummary.type = source.readInt();
            bandSummary.battery = source.readInt();
            return bandSummary;
        }

        @Override
        public BandSummary[] newArray(int size) {
            return new BandSummary[size];
        }
    };
}
