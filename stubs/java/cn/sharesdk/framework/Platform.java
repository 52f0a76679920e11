// Stand-in for ShareSDK's Platform: a third-party sign-in. showUser answers on the main looper:
// onCancel unless ShareSDK.setAccount signed an account in, then onComplete with its values.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private PlatformActionListener listener;
    private PlatformDb db = new PlatformDb();

    public Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        final PlatformDb signedIn = ShareSDK.getAccount(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (signedIn == null) {
                    listener.onCancel(Platform.this, ACTION_USER_INFOR);
                } else {
                    db = signedIn;
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, signedIn.values());
                }
            }
        });
    }

    public PlatformDb getDb() {
        return db;
    }
}
