// Stand-in for a band SDK query callback (obfuscated name kept): answers with the band's goalSteps.
package com.crrepa.ble.conn.d;

public interface e {

    void a(int goalSteps);
}
