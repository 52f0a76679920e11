// Stand-in for a band SDK query callback (obfuscated name kept): answers with a number the band reports.
package com.crrepa.ble.conn.d;

public interface k {

    void a(int result);
}
