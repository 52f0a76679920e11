/*
 * Holds one sport record whose start and end MyDate values, record type and raw coordinate strings
 * travel through a Parcel, while the parsed forms are built on first use. getCoordinateList turns
 * the '@'-separated track string into LatLng points and caches them. getLongitude and getLatitude
 * split the single position string and fill both fields together. Only the raw strings are
 * parceled, so an unparceled copy rebuilds its cached values from them on the next getter call.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SportRecordSingle implements Parcelable {
    private String  recordType;
    private MyDate  startDate;
    private MyDate  endDate;
    private String  longitude;
    private String  latitude;
    private int     runStepCount;
    private int     runKm;
    private int     runTime;
    private int     runCal;
    private int     runSpeed;
    private int     runStepfreq;
    private int     runStepwidth;
    private List<LatLng>    coordinateList;
    private String runLongitudeLatitude;
    private String longitudeLatitude;

    public int describeContents() {
        return 0;
    }

    public int getConsume() {
        return runCal;
    }

    public List<LatLng> getCoordinateList() {
        if (coordinateList == null) {
            String[] lngLatitudeArr = runLongitudeLatitude.split("@");
            coordinateList = new ArrayList<>(lngLatitudeArr.length);
            for (String s : lngLatitudeArr) {
                String[] split = s.split(",");
                // Pieces that do not split into exactly two parts are skipped; a two-part piece
                // with non-numeric text makes parseDouble throw NumberFormatException.
                if (split.length == 2) {
                    coordinateList.add(new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0])));
                }
            }
        }
        return coordinateList;
    }

    public int getDistance() {
        return runKm;
    }

    public MyDate getEndDate() {
        return endDate;
    }

    /**
     * Whichever of getLatitude or getLongitude runs first splits longitudeLatitude once and fills
     * both fields, e.g. "116.3,39.9" gives longitude "116.3" and latitude "39.9"; a value without
     * exactly two comma parts sets both to the empty string.
     */
    public String getLatitude() {
        if (latitude == null) {
            String[] split = longitudeLatitude.split(",");
            if (split.length == 2) {
                longitude = split[0];
                latitude = split[1];
            } else {
                longitude = "";
                latitude = "";
            }
        }
        return latitude;
    }

    /**
     * Mirrors getLatitude with the same lazy split; longitudeLatitude must be non-null on the
     * first call.
     */
    public String getLongitude() {
        if (longitude == null) {
            String[] split = longitudeLatitude.split(",");
            if (split.length == 2) {
                longitude = split[0];
                latitude = split[1];
            } else {
                longitude = "";
                latitude = "";
            }
        }
        return longitude;
    }

    public int getSpeed() {
        return runSpeed;
    }

    public int getSportTime() {
        return runTime;
    }

    public MyDate getStartDate() {
        return startDate;
    }

    public int getStepCount() {
        return runStepCount;
    }

    public int getStepFrequency() {
        return runStepfreq;
    }

    public int getStepWidth() {
        return runStepwidth;
    }

    /**
     * Matches "indoor" case-sensitively; a null recordType throws NullPointerException.
     */
    public boolean isIndoor() {
        return recordType.equals("indoor");
    }

    public void setConsume(int cal) {
        this.runCal = cal;
    }

    /**
     * Replaces the cache, so later getCoordinateList calls return this list instead of parsing
     * runLongitudeLatitude.
     */
    public void setCoordinateList(List<LatLng> coordinates) {
        coordinateList = coordinates;
    }

    public void setDistance(int distance) {
        runKm = distance;
    }

    public void setSpeed(int speed) {
        runSpeed = speed;
    }

    public void setSportTime(int time) {
        runTime = time;
    }

    public void setStartDate(MyDate date) {
        startDate = date;
    }

    public void setStepCount(int stepCount) {
        runStepCount = stepCount;
    }

    /**
     * Dates go through writeParcelable, so MyDate must implement Parcelable; the cached longitude,
     * latitude and coordinateList are not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(runStepCount);
        dest.writeInt(runKm);
        dest.writeInt(runCal);
        dest.writeInt(runTime);
        dest.writeInt(runSpeed);
        dest.writeInt(runStepfreq);
        dest.writeInt(runStepwidth);
        dest.writeParcelable(startDate, 0);
        dest.writeParcelable(endDate, 0);
        dest.writeString(recordType);
        dest.writeString(longitudeLatitude);
        dest.writeString(runLongitudeLatitude);
    }

    public static final Parcelable.Creator<SportRecordSingle> CREATOR = new Parcelable.Creator<SportRecordSingle>() {
        public SportRecordSingle[] newArray(int size) {
            return new SportRecordSingle[size];
        }

        public SportRecordSingle createFromParcel(Parcel source) {
            SportRecordSingle sportRecordSingle = new SportRecordSingle();
            sportRecordSingle.runStepCount = source.readInt();
            sportRecordSingle.runKm = source.readInt();
            sportRecordSingle.runCal = source.readInt();
            sportRecordSingle.runTime = source.readInt();
            sportRecordSingle.runSpeed = source.readInt();
            sportRecordSingle.runStepfreq = source.readInt();
            sportRecordSingle.runStepwidth = source.readInt();
            // MyDate's class loader is passed so that the nested Parcelable class can be found
            // while unmarshalling.
            sportRecordSingle.startDate = source.readParcelable(MyDate.class.getClassLoader());
            sportRecordSingle.endDate = source.readParcelable(MyDate.class.getClassLoader());
            sportRecordSingle.recordType = source.readString();
            sportRecordSingle.longitudeLatitude = source.readString();
            sportRecordSingle.runLongitudeLatitude = source.readString();
            return sportRecordSingle;
        }
    };
}
