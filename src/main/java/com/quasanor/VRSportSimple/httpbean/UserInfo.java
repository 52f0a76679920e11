/*
 * Holds a user's profile, level and mileage data and moves it between Android components as a
 * Parcelable. writeToParcel and createFromParcel must list the fields in the same sequence, and
 * that sequence differs from declaration order: the five int fields come first, then the two
 * floats, then the strings. Mileage values such as today, total and the daily, weekly and total
 * mileage are kept as strings and never parsed here, so their format is whatever the caller
 * stored.
 */
package com.quasanor.VRSportSimple.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    /**
     * 用户当日里程
     */
    private String today;
    /**
     * 用户当前等级ID
     */
    private int levelId;
    /**
     * 用户当前等级名称
     */
    private String levelName;
    /**
     * 用户当前成长值
     */
    private int userGrowthValue;
    /**
     * 下一等级经验值
     */
    private int nextLevelExp;
    /**
     * 当前用户在总排行榜的名次
     */
    private int rownum;
    /**
     * 当前用户的周里程
     */
    private String userWeekMileage;
    /**
     * 当前用户的累计里程
     */
    private String userTotalMileage;
    /**
     * 当前用户当日里程
     */
    private String userTodayMileage;
    /**
     * 当前用户的短期目标里程
     */
    private String userDistance;
    /**
     * 当前用户的总步数
     */

    private int totalStepCount;
    /**
     * 当前用户的身高
     */

    private float userHeight;
    /**
     * 当前用户的体重
     */

    private float userWeight;
    /**
     * 当前用户的个性签名
     */
    private String userSignature;
    /**
     * 当前用户的ID
     */
    private String userId;
    /**
     * 当前用户的手机号
     */
    private String userPhone;
    /**
     * 当前用户的真实姓名
     */
    private String userName;
    /**
     * 当前用户的昵称
     */
    private String userNickName;
    /**
     * 当前用户性别
     */
    private String userSex;
    /**
     * 当前用户年龄
     */

    private String userAge;

    /**
     * 当前用户的生日
     */
    private String userBirthDay;
    /**
     * 当前用户头像
     */
    private String userLogo;
    /**
     * 用户总里程
     */
    private String total;

    /**
     * Every getter in this class returns the stored field as is, with no conversion or null check;
     * string fields stay null until they are set.
     */
    public int getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public int getNextLevelExp() {
        return nextLevelExp;
    }

    public int getRownum() {
        return rownum;
    }

    public String getToday() {
        return today;
    }

    public String getTotal() {
        return total;
    }

    public int getTotalStepCount() {
        return totalStepCount;
    }

    public String getUserAge() {
        return userAge;
    }

    public String getUserBirthDay() {
        return userBirthDay;
    }

    public String getUserDistance() {
        return userDistance;
    }

    public int getUserGrowthValue() {
        return userGrowthValue;
    }

    public float getUserHeight() {
        return userHeight;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserSex() {
        return userSex;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public String getUserTodayMileage() {
        return userTodayMileage;
    }

    public String getUserTotalMileage() {
        return userTotalMileage;
    }

    public String getUserWeekMileage() {
        return userWeekMileage;
    }

    public float getUserWeight() {
        return userWeight;
    }

    /**
     * Setters assign without validation; createFromParcel relies on them to restore each field.
     */
    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setNextLevelExp(int nextLevelExp) {
        this.nextLevelExp = nextLevelExp;
    }

    public void setRownum(int rownum) {
        this.rownum = rownum;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setTotalStepCount(int totalStepCount) {
        this.totalStepCount = totalStepCount;
    }

    public void setUserAge(String userAge) {
        this.userAge = userAge;
    }

    public void setUserBirthDay(String userBirthDay) {
        this.userBirthDay = userBirthDay;
    }

    public void setUserDistance(String userDistance) {
        this.userDistance = userDistance;
    }

    public void setUserGrowthValue(int userGrowthValue) {
        this.userGrowthValue = userGrowthValue;
    }

    public void setUserHeight(float userHeight) {
        this.userHeight = userHeight;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    public void setUserTodayMileage(String userTodayMileage) {
        this.userTodayMileage = userTodayMileage;
    }

    public void setUserTotalMileage(String userTotalMileage) {
        this.userTotalMileage = userTotalMileage;
    }

    public void setUserWeekMileage(String userWeekMileage) {
        this.userWeekMileage = userWeekMileage;
    }

    public void setUserWeight(float userWeight) {
        this.userWeight = userWeight;
    }

    /**
     * Returns 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ints go first: levelId, userGrowthValue, nextLevelExp, rownum, totalStepCount. Inserting
        // a field anywhere shifts everything after it, so createFromParcel must change in step.
        dest.writeInt(levelId);
        dest.writeInt(userGrowthValue);
        dest.writeInt(nextLevelExp);
        dest.writeInt(rownum);
        dest.writeInt(totalStepCount);
        // Height and weight are written as floats, matching their float fields, so no precision is
        // lost across the Parcel.
        dest.writeFloat(userHeight);
        dest.writeFloat(userWeight);
        // Null strings are allowed here: Parcel.writeString records a null and readString returns
        // null on the other side.
        dest.writeString(userId);
        dest.writeString(userPhone);
        dest.writeString(userName);
        dest.writeString(userNickName);
        dest.writeString(userSex);
        dest.writeString(userAge);
        dest.writeString(levelName);
        dest.writeString(userBirthDay);
        dest.writeString(userLogo);
        dest.writeString(userSignature);
        // userDistance, total and today follow userSignature here rather than keeping their
        // declaration positions; the read side uses the same sequence.
        dest.writeString(userDistance);
        dest.writeString(total);
        dest.writeString(today);
        dest.writeString(userTodayMileage);
        dest.writeString(userWeekMileage);
        dest.writeString(userTotalMileage);
    }

    /**
     * Android finds this public static CREATOR field by name to rebuild UserInfo instances from a
     * Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel source) {
            UserInfo userInfo = new UserInfo();
            // Reads mirror writeToParcel one for one; a mismatch in type or order would put values
            // into the wrong fields.
            userInfo.setLevelId(source.readInt());
            userInfo.setUserGrowthValue(source.readInt());
            userInfo.setNextLevelExp(source.readInt());
            userInfo.setRownum(source.readInt());
            userInfo.setTotalStepCount(source.readInt());
            // readFloat pairs with the two writeFloat calls for height and weight.
            userInfo.setUserHeight(source.readFloat());
            userInfo.setUserWeight(source.readFloat());
            // Sixteen strings follow, from userId through userTotalMileage.
            userInfo.setUserId(source.readString());
            userInfo.setUserPhone(source.readString());
            userInfo.setUserName(source.readString());
            userInfo.setUserNickName(source.readString());
            userInfo.setUserSex(source.readString());
            userInfo.setUserAge(source.readString());
            userInfo.setLevelName(source.readString());
            userInfo.setUserBirthDay(source.readString());
            userInfo.setUserLogo(source.readString());
            userInfo.setUserSignature(source.readString());
            userInfo.setUserDistance(source.readString());
            // total and today come back after userDistance, matching where writeToParcel placed
            // them.
            userInfo.setTotal(source.readString());
            userInfo.setToday(source.readString());
            userInfo.setUserTodayMileage(source.readString());
            userInfo.setUserWeekMileage(source.readString());
            userInfo.setUserTotalMileage(source.readString());
            return userInfo;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
