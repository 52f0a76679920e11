/*
 * Holds one group as the current user sees it, including that user's role, and makes it
 * Parcelable. hasManagePermission derives rights from the role code, and refreshInfo merges in the
 * editable fields from a newer copy while leaving the rest alone. The member and review counts are
 * stored as strings but set from ints, so the parsed text and locally set values share one field.
 * writeToParcel and createFromParcel must list the sixteen values in the same order.
 */
package com.quasanor.VRSportSimple.httpbean.group;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A sports group, as seen by the current user.
 */
public class GroupInfo implements Parcelable {
    private String groupId;
    private String groupName;
    private String groupLogo;
    /**
     * Path of the group's QR code image.
     */
    private String groupCode;
    private String groupIntroduce;
    private String groupLocation;
    /**
     * Distance to the user in km, e.g. "0.00".
     */
    private String distance;
    private List<String> groupImageList;
    /**
     * Has its own setter and is also overwritten by refreshInfo.
     */
    private String groupKey;
    /**
     * 1 open, 2 needs review, 3 needs the key.
     */
    private byte groupJoinType;
    /**
     * 0 ranks by steps, any other value by distance.
     */
    private int groupSportType;
    /**
     * The user's role: -1 not a member, 0 leader, 1 deputy, 10 member, 11 elite.
     */
    private byte identityType;
    private int memberLimit;
    /**
     * Text as parsed; setGroupMemberNum turns an int into text, so 12 becomes "12".
     */
    private String groupMemberNum;
    /**
     * Number of pending join requests.
     */
    private String reviewNum;
    /**
     * Certified as a company group.
     */
    private boolean company;

    public int describeContents() {
        return 0;
    }

    public String getDistance() {
        return distance;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getGroupImageList() {
        return groupImageList;
    }

    public String getGroupIntroduce() {
        return groupIntroduce;
    }

    public byte getGroupJoinType() {
        return groupJoinType;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getGroupLocation() {
        return groupLocation;
    }

    public String getGroupLogo() {
        return groupLogo;
    }

    public String getGroupMemberNum() {
        return groupMemberNum;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupSportType() {
        return groupSportType;
    }

    public byte getIdentityType() {
        return identityType;
    }

    public int getMemberLimit() {
        return memberLimit;
    }

    public String getReviewNum() {
        return reviewNum;
    }

    /**
     * Leader and deputies manage the group.
     */
    public boolean hasManagePermission() {
        // True only for codes 0 and 1; -1, 10 and 11 all return false.
        return identityType == 0 || identityType == 1;
    }

    public boolean isCompany() {
        return company;
    }

    /**
     * Takes over the values that a group update (urlFlag 357) can change; id, the user's role and
     * the distance stay.
     */
    public void refreshInfo(GroupInfo info) {
        // Nine fields are copied; groupCode, groupMemberNum, reviewNum and company also stay as
        // they were.
        groupName = info.groupName;
        groupLogo = info.groupLogo;
        groupSportType = info.groupSportType;
        groupJoinType = info.groupJoinType;
        groupLocation = info.groupLocation;
        groupIntroduce = info.groupIntroduce;
        groupKey = info.groupKey;
        // Assigns the same list object, not a copy, so later changes to info's list also show
        // here.
        groupImageList = info.groupImageList;
        memberLimit = info.memberLimit;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public void setGroupMemberNum(int groupMemberNum) {
        // String.valueOf keeps the field as text, matching what the parser fills in, e.g. 0
        // becomes "0".
        this.groupMemberNum = String.valueOf(groupMemberNum);
    }

    public void setIdentityType(byte identityType) {
        this.identityType = identityType;
    }

    public void setReviewNum(int reviewNum) {
        this.reviewNum = String.valueOf(reviewNum);
    }

    /**
     * Field order must match createFromParcel below.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Order: seven strings, the image list, groupKey, byte, int, byte, int, two strings, then
        // company as an int.
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(groupLogo);
        dest.writeString(groupCode);
        dest.writeString(groupIntroduce);
        dest.writeString(groupLocation);
        dest.writeString(distance);
        dest.writeStringList(groupImageList);
        dest.writeString(groupKey);
        dest.writeByte(groupJoinType);
        dest.writeInt(groupSportType);
        // writeByte stores the value as an int and readByte narrows it back, so the signed code -1
        // (not a member) survives.
        dest.writeByte(identityType);
        dest.writeInt(memberLimit);
        dest.writeString(groupMemberNum);
        dest.writeString(reviewNum);
        // Written as 1 or 0 and read back with == 1.
        dest.writeInt(company ? 1 : 0);
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }

        public GroupInfo createFromParcel(Parcel in) {
            GroupInfo info = new GroupInfo();
            info.groupId = in.readString();
            info.groupName = in.readString();
            info.groupLogo = in.readString();
            info.groupCode = in.readString();
            info.groupIntroduce = in.readString();
            info.groupLocation = in.readString();
            info.distance = in.readString();
            // A null image list comes back as null; otherwise as an ArrayList.
            info.groupImageList = in.createStringArrayList();
            info.groupKey = in.readString();
            info.groupJoinType = in.readByte();
            info.groupSportType = in.readInt();
            info.identityType = in.readByte();
            info.memberLimit = in.readInt();
            info.groupMemberNum = in.readString();
            info.reviewNum = in.readString();
            info.company = in.readInt() == 1;
            return info;
        }
    };
}
