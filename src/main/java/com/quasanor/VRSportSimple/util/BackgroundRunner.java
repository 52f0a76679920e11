package com.quasanor.VRSportSimple.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Bluetooth work off the calling thread, one task after another in the order given.
 */
public class BackgroundRunner {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface BackgroundTask {
        void run();
    }

    public static void execute(final BackgroundTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /**
     * The remote device with this MAC address, e.g. "00:11:22:AA:BB:CC".
     */
    public static BluetoothDevice toDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }
}
