/*
 * Holds process-wide session state and the BLE client in the Android application object. It keeps
 * the token, nickname, user id, tab host and tab index in memory for screens to set and read back.
 * onCreate restores the user id from private shared preferences named after the package, creates
 * the BLE client, and then initializes MobSDK and the map SDK. getAppComponent creates its
 * component on the first call and returns that same instance afterwards.
 */
package com.quasanor.VRSportSimple.application;

import com.baidu.mapapi.SDKInitializer;
import com.crrepa.ble.BleClient;
import com.quasanor.VRSportSimple.view.MyFragmentTabHost;
import com.solrolin.framework.AppComponent;
import com.solrolin.framework.BaseApplicationImpl;
import com.mob.MobSDK;

public class BaseApplication extends BaseApplicationImpl {
    private ParseUtils appConfig;
    private String token;
    private String nickname;
    private String userId;
    private MyFragmentTabHost tabHost;
    private int previousTab = -1;
    /**
     * Stays -1 until setTabIndex is called.
     */
    private int tabIndex = -1;
    private BleClient bleManager;

    @Override
    public AppComponent getAppComponent() {
        if (appConfig == null)
            appConfig = new ParseUtils();
        return appConfig;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setTabHost(MyFragmentTabHost tabHost) {
        this.tabHost = tabHost;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Changes only the in-memory value; nothing here writes it back to the preferences that
     * onCreate reads.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public MyFragmentTabHost getTabHost() {
        return tabHost;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    /**
     * Null until onCreate has run.
     */
    public BleClient getBleManager() {
        return bleManager;
    }

    @Override
    public void onCreate() {
        // Android requires the super call, and it runs before the SDKs receive this context.
        super.onCreate();
        // Falls back to an empty string when no "userId" entry is stored.
        userId = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("userId", "");
        bleManager = BleClient.create(this);
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
        SDKInitializer.initialize(this);
    }
}
