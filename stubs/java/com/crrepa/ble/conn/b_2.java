// Stand-in for the band SDK's band device (obfuscated name kept): holds what the band measures, as
// handed in by a test (null: nothing to answer), and the settings the app writes to it.
package com.crrepa.ble.conn;

import com.crrepa.ble.conn.bean.CRPHreatRateInfo;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    public final String address;
    public Integer battery, goalSteps, queryResult, heartRate, systolic, diastolic;
    /** Today's steps and sleep. */
    public com.crrepa.ble.conn.bean.d steps;
    public com.crrepa.ble.conn.bean.c sleep;
    /** Past steps by day selector (1 yesterday, 2 the day before), past sleep by 3 and 4. */
    public final Map<Integer, com.crrepa.ble.conn.bean.d> pastSteps = new HashMap<>();
    public final Map<Integer, com.crrepa.ble.conn.bean.c> pastSleep = new HashMap<>();
    public CRPHreatRateInfo todayHeartRates, yesterdayHeartRates;
    /** Written by the app: "time", "find", "heartRate24h", "measuring", "lightScreen", "sedentary", "timeFormat", "hand", "orientation". */
    public final Map<String, Object> settings = new HashMap<>();

    private a_2 connection;

    public b_2(String address) {
        this.address = address;
    }

    /** Connects; the connection tells its state listener "connected" (2) when it is registered. */
    public synchronized a_2 a() {
        connection = new a_2(this);
        return connection;
    }

    public synchronized boolean c() {
        return connection != null;
    }

    /** Disconnects and tells the state listener (0). */
    public void b() {
        a_2 closed;
        synchronized (this) {
            closed = connection;
            connection = null;
        }
        if (closed != null) {
            closed.closed();
        }
    }
}
