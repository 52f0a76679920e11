// Stand-in for the band SDK's BLE client (obfuscated names kept): finds only the bands handed to it
// with addBand, by their Bluetooth address.
package com.crrepa.ble;

import android.content.Context;

import com.crrepa.ble.conn.b_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BleClient {

    private static final Map<String, b_2> bands = Collections.synchronizedMap(new HashMap<String, b_2>());

    public static BleClient create(Context context) {
        return new BleClient();
    }

    /** Puts a band in range (null: takes them all away). */
    public static void addBand(b_2 band) {
        if (band == null) {
            bands.clear();
        } else {
            bands.put(band.address, band);
        }
    }

    /** The band in range with this address, or null. */
    public b_2 a(String macAddress) {
        return bands.get(macAddress);
    }
}
