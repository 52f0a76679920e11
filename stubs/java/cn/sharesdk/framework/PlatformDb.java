// Stand-in for ShareSDK's PlatformDb: a signed-in account's values by key; the getters read the
// keys "userId", "userName", "userIcon" and "userGender" (null when unset).
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

    private final HashMap<String, Object> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getUserId() {
        return (String) values.get("userId");
    }

    public String getUserName() {
        return (String) values.get("userName");
    }

    public String getUserIcon() {
        return (String) values.get("userIcon");
    }

    public String getUserGender() {
        return (String) values.get("userGender");
    }

    HashMap<String, Object> values() {
        return new HashMap<>(values);
    }
}
