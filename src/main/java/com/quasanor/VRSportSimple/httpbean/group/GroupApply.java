/*
 * Holds one request to join a group: the request id, the applicant's id, nickname and avatar, when
 * the request was made, and a state code. state is the only value with a setter, so handling a
 * request changes it in place.
 */
package com.quasanor.VRSportSimple.httpbean.group;

import com.quasanor.VRSportSimple.httpbean.MyDate;

/**
 * A request to join a group.
 */
public class GroupApply {
    private String id;
    private String userId;
    private String userNickName;
    private String userLogo;
    private MyDate createDate;
    /**
     * 0 pending, 1 accepted, 2 refused.
     */
    private byte state;

    public MyDate getCreateDate() {
        return createDate;
    }

    public String getId() {
        return id;
    }

    public byte getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }

    /**
     * Moves the request from pending 0 to 1 or 2 without checking the value passed.
     */
    public void setState(byte state) {
        this.state = state;
    }
}
