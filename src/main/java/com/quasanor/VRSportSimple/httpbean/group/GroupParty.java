/*
 * Holds one party of a group and makes it Parcelable, with start and end times nested as MyDate.
 * It works out list text and an ended flag from those times, and keeps a join count and the
 * current user's join state that can be changed locally. writeToParcel and createFromParcel must
 * list all nineteen values in the same order. Several methods read partyStartTime or partyEndTime
 * directly, so they need a party whose times are set.
 */
package com.quasanor.VRSportSimple.httpbean.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasanor.VRSportSimple.httpbean.MyDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A party (event) of a group. A null partyId means the group has none.
 */
public class GroupParty implements Parcelable {
    private String partyId;
    private String groupId;
    private String partyName;
    private String partyLogo;
    private String partyIntroduce;
    private String partyLocation;
    private String partyLongitude;
    private String partyLatitude;
    private MyDate partyStartTime;
    private MyDate partyEndTime;
    private List<String> labelList;
    private ArrayList<String> imgList;
    /**
     * Changed locally only in steps of one by addHasJoinNum and subtractHasJoinNum, with no bounds
     * check.
     */
    private int hasJoinNum;
    /**
     * For the current user: 0 not joined, 1 joined, any other value ended.
     */
    private int joinType;
    private String initiatorUserId;
    private String initiatorName;
    private String initiatorLogo;
    private String initiatorAge;
    /**
     * "1" male, "2" female.
     */
    private String initiatorSex;

    public int describeContents() {
        return 0;
    }

    /**
     * Does not check memberLimit or any other cap; it only raises the local count by one.
     */
    public void addHasJoinNum() {
        hasJoinNum++;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getHasJoinNum() {
        return hasJoinNum;
    }

    public ArrayList<String> getImgList() {
        return imgList;
    }

    public String getInitiatorAge() {
        return initiatorAge;
    }

    public String getInitiatorLogo() {
        return initiatorLogo;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public String getInitiatorUserId() {
        return initiatorUserId;
    }

    public int getJoinType() {
        return joinType;
    }

    public List<String> getLabelList() {
        return labelList;
    }

    public MyDate getPartyEndTime() {
        return partyEndTime;
    }

    public String getPartyId() {
        return partyId;
    }

    public String getPartyIntroduce() {
        return partyIntroduce;
    }

    public String getPartyLatitude() {
        return partyLatitude;
    }

    public String getPartyLocation() {
        return partyLocation;
    }

    public String getPartyLogo() {
        return partyLogo;
    }

    public String getPartyLongitude() {
        return partyLongitude;
    }

    public String getPartyName() {
        return partyName;
    }

    public MyDate getPartyStartTime() {
        return partyStartTime;
    }

    /**
     * Start and end for a list row, e.g. "05.01 09:00~05.01 11:30".
     */
    public String getStartAndEndTime() {
        // A new formatter is built on each call. Both times must be set, or this throws
        // NullPointerException.
        SimpleDateFormat format = new SimpleDateFormat("MM.dd HH:mm", Locale.getDefault());
        return format.format(partyStartTime.getTimeMillis()) + "~" + format.format(partyEndTime.getTimeMillis());
    }

    /**
     * Ended once the end time has passed.
     */
    public boolean hasFinish() {
        // Strict comparison: with end at 1000 ms and now at 1000 ms this is false; at 1001 ms it
        // is true. It depends only on the clock, not on joinType.
        return partyEndTime.getTimeMillis() < System.currentTimeMillis();
    }

    public boolean isInitiatorFemale() {
        // Calling equals on the literal means a null sex reads as false instead of throwing; "1",
        // null and any other value all count as not female.
        return "2".equals(initiatorSex);
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    /**
     * Lowers the local count by one without checking for zero, so it relies on callers pairing it
     * with a real leave.
     */
    public void subtractHasJoinNum() {
        hasJoinNum--;
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Strings first, then the two dates, the two lists, the two ints and the five initiator
        // strings.
        dest.writeString(partyId);
        dest.writeString(groupId);
        dest.writeString(partyName);
        dest.writeString(partyLogo);
        dest.writeString(partyIntroduce);
        dest.writeString(partyLocation);
        dest.writeString(partyLongitude);
        dest.writeString(partyLatitude);
        // Each date is written with its class name and a null marker if absent, so a party without
        // times still round-trips.
        dest.writeParcelable(partyStartTime, 0);
        dest.writeParcelable(partyEndTime, 0);
        dest.writeStringList(labelList);
        dest.writeStringList(imgList);
        dest.writeInt(hasJoinNum);
        dest.writeInt(joinType);
        dest.writeString(initiatorUserId);
        dest.writeString(initiatorName);
        dest.writeString(initiatorLogo);
        dest.writeString(initiatorAge);
        dest.writeString(initiatorSex);
    }

    public static final Parcelable.Creator<GroupParty> CREATOR = new Parcelable.Creator<GroupParty>() {
        public GroupParty[] newArray(int size) {
            return new GroupParty[size];
        }

        public GroupParty createFromParcel(Parcel in) {
            GroupParty party = new GroupParty();
            party.partyId = in.readString();
            party.groupId = in.readString();
            party.partyName = in.readString();
            party.partyLogo = in.readString();
            party.partyIntroduce = in.readString();
            party.partyLocation = in.readString();
            party.partyLongitude = in.readString();
            party.partyLatitude = in.readString();
            party.partyStartTime = in.readParcelable(MyDate.class.getClassLoader());
            party.partyEndTime = in.readParcelable(MyDate.class.getClassLoader());
            // labelList is declared as a List but is always rebuilt as an ArrayList, or null if a
            // null list was written.
            party.labelList = in.createStringArrayList();
            party.imgList = in.createStringArrayList();
            party.hasJoinNum = in.readInt();
            party.joinType = in.readInt();
            party.initiatorUserId = in.readString();
            party.initiatorName = in.readString();
            party.initiatorLogo = in.readString();
            party.initiatorAge = in.readString();
            party.initiatorSex = in.readString();
            return party;
        }
    };
}
