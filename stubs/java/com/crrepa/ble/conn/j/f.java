// Stand-in for the band SDK's heart-rate listener (obfuscated names kept): a measured rate, a
// finished measure and a 24-hour series.
package com.crrepa.ble.conn.j;

import com.crrepa.ble.conn.bean.CRPHreatRateInfo;

public interface f {

    void a(int heartRate);

    void a(CRPHreatRateInfo measure);

    void b(CRPHreatRateInfo series);
}
