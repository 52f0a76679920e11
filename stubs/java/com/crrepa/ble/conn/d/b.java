// Stand-in for a band SDK query callback (obfuscated name kept): answers with the band's battery.
package com.crrepa.ble.conn.d;

public interface b {

    void a(int battery);
}
