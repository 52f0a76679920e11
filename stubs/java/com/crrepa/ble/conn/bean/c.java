// Stand-in for the band SDK's sleep record (obfuscated name kept): deep and light sleep in minutes.
package com.crrepa.ble.conn.bean;

public class c {

    private final int deepMinutes, lightMinutes;

    public c(int deepMinutes, int lightMinutes) {
        this.deepMinutes = deepMinutes;
        this.lightMinutes = lightMinutes;
    }
}
