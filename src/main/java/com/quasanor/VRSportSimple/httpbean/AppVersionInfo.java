/*
 * Carries a version-check answer as a Parcelable: the lowest allowed level, and the recommended
 * release's level, number, change notes, download path, size and APK name. The fields have no
 * setters; they are filled either from outside the class or by CREATOR.createFromParcel, which
 * reads them back in the order writeToParcel writes them. getRecommendFileSizeStr turns the byte
 * size into megabyte text.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Version check result: the lowest version still allowed and the recommended release.
 */
public class AppVersionInfo implements Parcelable {
    private int versionLevel;
    private int recommendVersionLevel;
    private String recommendVersionNumber;
    /**
     * Change lines separated by "@".
     */
    private String recommendVersionContent;
    /**
     * APK path relative to the update host.
     */
    private String recommendVersionLocation;
    /**
     * APK size in bytes.
     */
    private long recommendVersionLocationFileSize;
    private String APKName;

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public String getAPKName() {
        return APKName;
    }

    /**
     * The APK size in megabytes with one decimal, e.g. 5452595 bytes gives "5.2M".
     */
    public String getRecommendFileSizeStr() {
        // The long is divided as a float and rounded to one decimal, so 0 bytes gives "0.0M" and
        // 52429 bytes gives "0.1M". The default locale picks the decimal separator, so some
        // locales show a comma.
        return String.format(Locale.getDefault(), "%.1fM", recommendVersionLocationFileSize / 1024f / 1024f);
    }

    public String getRecommendVersionContent() {
        return recommendVersionContent;
    }

    public int getRecommendVersionLevel() {
        return recommendVersionLevel;
    }

    public String getRecommendVersionLocation() {
        return recommendVersionLocation;
    }

    public long getRecommendVersionLocationFileSize() {
        return recommendVersionLocationFileSize;
    }

    public String getRecommendVersionNumber() {
        return recommendVersionNumber;
    }

    public int getVersionLevel() {
        return versionLevel;
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionLevel);
        dest.writeInt(recommendVersionLevel);
        dest.writeString(recommendVersionNumber);
        dest.writeString(recommendVersionContent);
        dest.writeString(recommendVersionLocation);
        dest.writeLong(recommendVersionLocationFileSize);
        dest.writeString(APKName);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances, so it must stay
     * public, static and named this way.
     */
    public static final Parcelable.Creator<AppVersionInfo> CREATOR = new Parcelable.Creator<AppVersionInfo>() {
        public AppVersionInfo[] newArray(int size) {
            return new AppVersionInfo[size];
        }

        public AppVersionInfo createFromParcel(Parcel in) {
            // Fields are set directly because the class has no setters and no constructor with
            // arguments. A read order that differs from writeToParcel would shift every later
            // value.
            AppVersionInfo info = new AppVersionInfo();
            info.versionLevel = in.readInt();
            info.recommendVersionLevel = in.readInt();
            info.recommendVersionNumber = in.readString();
            info.recommendVersionContent = in.readString();
            info.recommendVersionLocation = in.readString();
            info.recommendVersionLocationFileSize = in.readLong();
            info.APKName = in.readString();
            return info;
        }
    };
}
