package com.quasanor.VRSportSimple.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.quasanor.VRSportSimple.bean.BTDeviceType;

/**
 * Scans for BLE devices for a limited time. One scan runs at a time: a new one stops the last.
 * The end of a scan is reported on the main thread.
 */
public class BluetoothScanner {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ScanStateListener scanStateListener;
    private DeviceFoundListener deviceFoundListener;
    private ScanFinishedListener scanFinishedListener;

    // The callback of the running scan and its timeout; null when no scan runs.
    private volatile ScanCallback scanCallback;
    private Runnable timeoutTask;

    public interface ScanStateListener {
        /**
         * Whether scanByAddress found its device.
         */
        void onScanResult(boolean scannedTarget);
    }

    public interface DeviceFoundListener {
        void onDeviceFound(BTDeviceType type, BluetoothDevice device);
    }

    public interface ScanFinishedListener {
        void onScanFinished(BTDeviceType type);
    }

    public void setScanStateListener(ScanStateListener listener) {
        scanStateListener = listener;
    }

    public void setDeviceFoundListener(DeviceFoundListener listener) {
        deviceFoundListener = listener;
    }

    public void setScanFinishedListener(ScanFinishedListener listener) {
        scanFinishedListener = listener;
    }

    /**
     * Reports every device seen during timeout ms (a device may be reported more than once), then
     * the end of the scan. The type is handed back to the listeners.
     */
    public void scanByType(int timeout, final BTDeviceType type) {
        startScan(timeout, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback == this)
                    deviceFoundListener.onDeviceFound(type, result.getDevice());
            }
        }, new Runnable() {
            @Override
            public void run() {
                scanFinishedListener.onScanFinished(type);
            }
        });
    }

    /**
     * Looks for the device with this MAC address for at most timeout ms; the scan stops as soon as
     * it is seen.
     */
    public void scanByAddress(int timeout, final String address) {
        startScan(timeout, new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback == this && address.equalsIgnoreCase(result.getDevice().getAddress())) {
                    stopScan();
                    scanStateListener.onScanResult(true);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                scanStateListener.onScanResult(false);
            }
        });
    }

    /**
     * With Bluetooth off there is no scanner; the scan then finds nothing and ends at its timeout.
     */
    private void startScan(int timeout, ScanCallback callback, final Runnable onTimeout) {
        stopScan();
        scanCallback = callback;
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.startScan(callback);
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                stopScan();
                onTimeout.run();
            }
        };
        handler.postDelayed(timeoutTask, timeout);
    }

    private void stopScan() {
        if (scanCallback == null)
            return;
        handler.removeCallbacks(timeoutTask);
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
