// Stand-in for the band SDK's sleep listener (obfuscated names kept): today's sleep, or a past day's.
package com.crrepa.ble.conn.j;

import com.crrepa.ble.conn.bean.c;

public interface h {

    void a(int day, c sleep);

    void a(c sleep);
}
