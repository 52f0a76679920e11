package com.quasanor.VRSportSimple.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.quasanor.VRSportSimple.service.SensorConnectService;

/**
 * Keeps the binding to SensorConnectService and the Messenger that talks to it, for every screen.
 */
public class SensorServiceManager {

    private static final SensorServiceManager instance = new SensorServiceManager();

    private Messenger messenger;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            setBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setBinder(null);
        }
    };

    public static SensorServiceManager getInstance() {
        return instance;
    }

    /**
     * The connection to pass to bindService and unbindService.
     */
    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    /**
     * The service's binder, or null once it is unbound.
     */
    public void setBinder(IBinder binder) {
        messenger = binder == null ? null : new Messenger(binder);
    }

    /**
     * Null until the service is bound.
     */
    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * Whether the service is bound, so messages can be sent to it.
     */
    public boolean isServiceConnected() {
        return messenger != null;
    }

    /**
     * Whether the service is bound and its sensor is connected.
     */
    public boolean isConnected() {
        return isServiceConnected() && SensorConnectService.connected;
    }
}
