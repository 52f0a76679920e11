/*
 * Parcelable sleep record with a synced flag, duration, interval, quality and a list of integer
 * samples. It is built either with the three plain values alone or with all fields. writeToParcel
 * and CREATOR copy the fields in one fixed order, with the sample list written last.
 */
package com.quasanor.VRSportSimple.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SleepRecord implements Parcelable {
    private boolean synced;
    private int duration;
    private int interval;
    private int quality;
    /**
     * Null after the three-argument constructor; the five-argument constructor keeps the caller's
     * list object.
     */
    private List<Integer> samples;
    public static final Creator<SleepRecord> CREATOR = new Creator<SleepRecord>() {
        @Override
        public SleepRecord createFromParcel(Parcel source) {
            SleepRecord record = new SleepRecord();
            // The synced flag is stored as 1 or 0 and restored by comparing with 1.
            record.synced = source.readInt() == 1;
            record.duration = source.readInt();
            record.interval = source.readInt();
            record.quality = source.readInt();
            // A fresh list is created before readList fills it, so an unparceled record always
            // holds a non-null list even when the written record had none.
            record.samples = new ArrayList<>();
            source.readList(record.samples, Integer.class.getClassLoader());
            return record;
        }

        @Override
        public SleepRecord[] newArray(int size) {
            return new SleepRecord[size];
        }
    };

    /**
     * Private; used only by CREATOR.
     */
    private SleepRecord() {

    }

    /**
     * Leaves synced false and samples null.
     */
    public SleepRecord(int duration, int interval, int quality) {
        this.duration = duration;
        this.interval = interval;
        this.quality = quality;
    }

    public SleepRecord(boolean synced, int duration, int interval, int quality, List<Integer> samples) {
        this.synced = synced;
        this.duration = duration;
        this.interval = interval;
        this.quality = quality;
        this.samples = samples;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getDuration() {
        return duration;
    }

    public int getInterval() {
        return interval;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<Integer> getSamples() {
        return samples;
    }

    /**
     * Writes in the read order of CREATOR; writeList stores each Integer so readList can rebuild
     * it with the Integer class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(synced ? 1 : 0);
        dest.writeInt(duration);
        dest.writeInt(interval);
        dest.writeInt(quality);
        dest.writeList(samples);
    }
}
