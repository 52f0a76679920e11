// Stand-in for the band SDK's step listener (obfuscated names kept): today's steps, or a past day's.
package com.crrepa.ble.conn.j;

import com.crrepa.ble.conn.bean.d;

public interface i {

    void a(int day, d steps);

    void a(d steps);
}
