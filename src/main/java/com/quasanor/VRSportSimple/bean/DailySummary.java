/*
 * Per-day activity summary with date, totals and a list of timed sport segments, passed as a
 * Parcelable. A day is built with or without a valid flag and segments, and its totals grow
 * through the add methods. The totals are never derived from the segments. The nested segment type
 * orders itself by timestamp for sorting and parcels its own fields. The outer parcel embeds the
 * segment list as a typed list.
 */
package com.quasanor.VRSportSimple.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DailySummary implements Parcelable {
    /**
     * True only when the five-argument constructor or the parcel sets it; the three-argument
     * constructor leaves it false.
     */
    private boolean valid;
    private int year;
    private int month;
    private int day;
    private int steps;
    private int calories;
    private int distance;
    private int duration;
    private List<SportSegment> segments;

    /**
     * Private; used only by CREATOR.
     */
    private DailySummary() {

    }

    /**
     * Leaves every total at 0, valid false and segments null; callers then accumulate totals
     * through the add methods.
     */
    public DailySummary(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show here. Totals still
     * start at 0 rather than being summed from the segments.
     */
    public DailySummary(boolean valid, int year, int month, int day, List<SportSegment> segments) {
        this.valid = valid;
        this.year = year;
        this.month = month;
        this.day = day;
        this.segments = segments;
    }

    /**
     * Each add method adds to the running total, so addSteps(1200) twice gives 2400; totals past
     * Integer.MAX_VALUE wrap to negative.
     */
    public void addSteps(int steps) {
        this.steps += steps;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Zero-pads month and day below 10, so month 3 and day 7 give "-03-07"; the year is appended
     * as it stands.
     */
    public String getDateText() {
        StringBuilder builder = new StringBuilder();
        builder.append(year);
        builder.append("-");
        if (month < 10)
            builder.append("0");
        builder.append(month);
        builder.append("-");
        if (day < 10)
            builder.append("0");
        builder.append(day);
        return builder.toString();
    }

    public void addCalories(int calories) {
        this.calories += calories;
    }

    public int getYear() {
        return year;
    }

    public void addDistance(int distance) {
        this.distance += distance;
    }

    public int getMonth() {
        return month;
    }

    public void addDuration(int duration) {
        this.duration += duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDay() {
        return day;
    }

    public int getSteps() {
        return steps;
    }

    public int getCalories() {
        return calories;
    }

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }

    public List<SportSegment> getSegments() {
        return segments;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as 1 or 0, and CREATOR maps it back by comparing with 1.
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(steps);
        dest.writeInt(calories);
        dest.writeInt(distance);
        dest.writeInt(duration);
        // The segment list goes last and may be null, since writeTypedList records a null list and
        // createTypedArrayList returns null for it.
        dest.writeTypedList(segments);
    }

    public static final Parcelable.Creator<DailySummary> CREATOR = new Parcelable.Creator<DailySummary>() {
        @Override
        public DailySummary createFromParcel(Parcel source) {
            DailySummary dailySummary = new DailySummary();
            dailySummary.valid = source.readInt() == 1;
            dailySummary.year = source.readInt();
            dailySummary.month = source.readInt();
            dailySummary.day = source.readInt();
            dailySummary.steps = source.readInt();
            dailySummary.calories = source.readInt();
            dailySummary.distance = source.readInt();
            dailySummary.duration = source.readInt();
            // Uses the nested type's CREATOR for each element, so segments round-trip with the
            // field order defined in SportSegment.
            dailySummary.segments = source.createTypedArrayList(SportSegment.CREATOR);
            return dailySummary;
        }

        @Override
        public DailySummary[] newArray(int size) {
            return new DailySummary[size];
        }
    };

    /**
     * Raw Comparable whose compareTo casts its argument, so comparing with anything other than a
     * SportSegment throws ClassCastException. Sorting puts the earliest timestamp first.
     */
    public static class SportSegment implements Parcelable, Comparable {
        private byte kind;
        private int steps;
        private int calories;
        private int distance;
        private int duration;
        private long timestamp;
        private String name;
        private String note;

        public byte getKind() {
            return kind;
        }

        public int compareTime(SportSegment o) {
            // Uses comparisons instead of subtraction, so large timestamp gaps cannot overflow an
            // int: timestamps 5 and 9 give -1, and equal ones give 0.
            return this.timestamp > o.timestamp ? 1 : (this.timestamp == o.timestamp ? 0 : -1);
        }

        public void setKind(byte kind) {
            this.kind = kind;
        }

        public void setSteps(int steps) {
            this.steps = steps;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSteps() {
            return steps;
        }

        public void setCalories(int calories) {
            this.calories = calories;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public int getCalories() {
            return calories;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        @Override
        public int compareTo(Object another) {
            return compareTime((SportSegment) another);
        }

        public int getDistance() {
            return distance;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getDuration() {
            return duration;
        }

        public String getName() {
            return name;
        }

        public String getNote() {
            return note;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the kind as a single byte and the strings last. writeString accepts null, so
            // name and note may be unset.
            dest.writeByte(kind);
            dest.writeInt(steps);
            dest.writeInt(calories);
            dest.writeInt(distance);
            dest.writeInt(duration);
            dest.writeLong(timestamp);
            dest.writeString(name);
            dest.writeString(note);
        }

        public static final Parcelable.Creator<SportSegment> CREATOR = new Parcelable.Creator<SportSegment>() {
            @Override
            public SportSegment createFromParcel(Parcel source) {
                // No constructor is declared, so the implicit one is used and fields are filled in
                // write order.
                SportSegment segment = new SportSegment();
                segment.kind = source.readByte();
                segment.steps = source.readInt();
                segment.calories = source.readInt();
                segment.distance = source.readInt();
                segment.duration = source.readInt();
                segment.timestamp = source.readLong();
                segment.name = source.readString();
                segment.note = source.readString();
                return segment;
            }

            @Override
            public SportSegment[] newArray(int size) {
                return new SportSegment[size];
            }
        };
    }
}
