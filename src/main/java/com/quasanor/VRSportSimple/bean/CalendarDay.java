/*
 * Represents a calendar day as a Parcelable value. A packed integer key carries its identity.
 * Equality and hashing use only that key, so instances work as map keys and set members.
 */
package com.quasanor.VRSportSimple.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CalendarDay implements Parcelable {
    public static final Parcelable.Creator<CalendarDay> CREATOR = new Parcelable.Creator<CalendarDay>() {
        @Override
        public CalendarDay createFromParcel(Parcel source) {
            // Reads the key back instead of recomputing it, so the order must stay key, year,
            // month, day as written below.
            CalendarDay day = new CalendarDay();
            day.key = source.readInt();
            day.year = source.readInt();
            day.month = source.readInt();
            day.day = source.readInt();
            return day;
        }

        @Override
        public CalendarDay[] newArray(int size) {
            return new CalendarDay[size];
        }
    };
    private int key;
    private int year;
    private int month;
    private int day;

    /**
     * Private; used only by CREATOR.
     */
    private CalendarDay() {

    }

    public CalendarDay(int year, int month, int day) {
        // date packed as yyyymmdd
        this.key = year * 10000 + month * 100 + day;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getKey() {
        return key;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal whenever their keys match, regardless of how they were built.
        return obj instanceof CalendarDay && key == ((CalendarDay) obj).key;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
    }
}
