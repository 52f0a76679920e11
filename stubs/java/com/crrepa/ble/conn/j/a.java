// Stand-in for the band SDK's connection-state listener (obfuscated name kept): 0 disconnected,
// 1 connecting, 2 connected, 3 disconnecting.
package com.crrepa.ble.conn.j;

public interface a {

    void a(int state);
}
