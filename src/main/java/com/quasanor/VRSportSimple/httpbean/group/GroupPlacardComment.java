/*
 * Read-only holder of one comment on a group notice: the text, the commenter's nickname and
 * avatar, and when it was posted.
 */
package com.quasanor.VRSportSimple.httpbean.group;

import com.quasanor.VRSportSimple.httpbean.MyDate;

/**
 * A comment on a group notice.
 */
public class GroupPlacardComment {
    private String comment;
    private String userNickName;
    private String userLogo;
    private MyDate createDate;

    public String getComment() {
        return comment;
    }

    public MyDate getCreateDate() {
        return createDate;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public String getUserNickName() {
        return userNickName;
    }
}
