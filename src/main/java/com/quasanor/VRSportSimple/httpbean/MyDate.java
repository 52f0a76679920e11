/*
 * Wraps one epoch-millisecond value and works out calendar fields and a formatted string from it
 * on each request, so setTime is the only way to change what every getter returns. It can be
 * passed as a Parcelable, which writes only that long, or through Java serialization.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Server date object. Only time (epoch ms) is read; the other values are computed from it in the
 * default time zone.
 */
public class MyDate implements Parcelable, Serializable {
    private long time;

    public int describeContents() {
        return 0;
    }

    /**
     * Builds a new Calendar on every call, so nothing cached can go out of date after setTime and
     * no Calendar is shared between callers.
     */
    private int get(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(field);
    }

    /**
     * Day of the month.
     */
    public int getDay() {
        return get(Calendar.DAY_OF_MONTH);
    }

    public int getHours() {
        // HOUR_OF_DAY runs from 0 to 23, so 3 pm reads 15, not 3.
        return get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return get(Calendar.MINUTE);
    }

    public int getSeconds() {
        return get(Calendar.SECOND);
    }

    public String getStandardDateAndTime() {
        // The long is boxed as a Number, which DateFormat reads as epoch milliseconds; time 0 in a
        // UTC zone gives "1970-01-01 00:00:00".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(time);
    }

    public long getTimeMillis() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<MyDate> CREATOR = new Parcelable.Creator<MyDate>() {
        public MyDate[] newArray(int size) {
            return new MyDate[size];
        }

        public MyDate createFromParcel(Parcel in) {
            MyDate myDate = new MyDate();
            // Reads back the single long that writeToParcel wrote.
            myDate.setTime(in.readLong());
            return myDate;
        }
    };
}
