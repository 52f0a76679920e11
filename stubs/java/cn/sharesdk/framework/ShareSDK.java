// Stand-in for ShareSDK's ShareSDK: hands out the sign-in platforms and holds the accounts that a
// test's own call signed in on them (none by default, so every sign-in is cancelled).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, PlatformDb> accounts = new HashMap<>();

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /** Signs an account in on the platform (null signs it out); its values answer showUser. */
    public static void setAccount(String platformName, PlatformDb account) {
        if (account == null) {
            accounts.remove(platformName);
        } else {
            accounts.put(platformName, account);
        }
    }

    static PlatformDb getAccount(String platformName) {
        return accounts.get(platformName);
    }
}
