// Stand-in for MobSDK (the base of ShareSDK): the stand-in services need no app key, so there is
// nothing to register.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
    }
}
