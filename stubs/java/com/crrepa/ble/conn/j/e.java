// Stand-in for the band SDK's blood-pressure listener (obfuscated name kept).
package com.crrepa.ble.conn.j;

public interface e {

    void a(int systolic, int diastolic);
}
