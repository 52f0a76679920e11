package com.quasanor.VRSportSimple.httpbean.group;

/**
 * A member of a group.
 */
public class GroupMember {
    private String userId;
    private String userNickname;
    private String userLogo;
    /**
     * Role in the group, same codes as GroupInfo.
     */
    private byte identityType;

    public byte getIdentityType() {
        return identityType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickname() {
        return userNickname;
    }
}
