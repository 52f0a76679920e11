// Stand-in for the Baidu location SDK's LocationClient: a device that reports the fixes handed to
// it (setFix) to the listeners of every started client, on the main looper; no fix, no report.
// Without auto-notify a client reports one fix per start.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final List<LocationClient> started = new ArrayList<>();
    private static BDLocation fix;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;

    public LocationClient(Context context) {
        this(context, new LocationClientOption());
    }

    public LocationClient(Context context, LocationClientOption option) {
        this.option = option;
    }

    /** Hands the device a fix (null: no fix from now on); every started client reports it. */
    public static void setFix(BDLocation location) {
        fix = location;
        if (location != null) {
            for (LocationClient client : new ArrayList<>(started)) {
                client.report(location);
            }
        }
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Starts once; a started client reports the device's current fix at once, then each new one. */
    public void start() {
        if (started.contains(this)) {
            return;
        }
        started.add(this);
        if (fix != null) {
            report(fix);
        }
    }

    public void stop() {
        started.remove(this);
        handler.removeCallbacksAndMessages(null);
    }

    private void report(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    if (started.contains(LocationClient.this)) {
                        listener.onReceiveLocation(location);
                    }
                }
                if (!option.autoNotify()) {
                    stop();
                }
            }
        });
    }
}
