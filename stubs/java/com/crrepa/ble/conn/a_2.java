// Stand-in for the band SDK's band connection (obfuscated names kept): keeps the app's listeners,
// answers each query from the values handed to the band (nothing when none was) and stores each
// setting the app writes on the band. Answers come on the calling thread.
package com.crrepa.ble.conn;

public class a_2 {

    private final b_2 band;
    private com.crrepa.ble.conn.j.a stateListener;
    private com.crrepa.ble.conn.j.i stepListener;
    private com.crrepa.ble.conn.j.h sleepListener;
    private com.crrepa.ble.conn.j.f heartRateListener;
    private com.crrepa.ble.conn.j.e bloodPressureListener;

    public a_2(b_2 band) {
        this.band = band;
    }

    void closed() {
        if (stateListener != null) {
            stateListener.a(0);
        }
    }

    public void a(com.crrepa.ble.conn.j.a listener) {
        stateListener = listener;
        if (band.c()) {
            listener.a(2);
        }
    }

    public void a(com.crrepa.ble.conn.j.i listener) {
        stepListener = listener;
    }

    public void a(com.crrepa.ble.conn.j.h listener) {
        sleepListener = listener;
    }

    public void a(com.crrepa.ble.conn.j.f listener) {
        heartRateListener = listener;
    }

    public void a(com.crrepa.ble.conn.j.e listener) {
        bloodPressureListener = listener;
    }

    /** Battery percent. */
    public void a(com.crrepa.ble.conn.d.b callback) {
        if (band.battery != null) {
            callback.a(band.battery);
        }
    }

    /** Goal steps. */
    public void a(com.crrepa.ble.conn.d.e callback) {
        if (band.goalSteps != null) {
            callback.a(band.goalSteps);
        }
    }

    public void a(com.crrepa.ble.conn.d.k callback) {
        if (band.queryResult != null) {
            callback.a(band.queryResult);
        }
    }

    /** Syncs the band's clock. */
    public void a() {
        band.settings.put("time", System.currentTimeMillis());
    }

    /** Past steps of a day selector. */
    public void a(byte day) {
        com.crrepa.ble.conn.bean.d steps = band.pastSteps.get((int) day);
        if (steps != null && stepListener != null) {
            stepListener.a(day, steps);
        }
    }

    /** Turns 24-hour heart-rate monitoring on. */
    public void a(int on) {
        band.settings.put("heartRate24h", on != 0);
    }

    public void a(boolean lightScreen) {
        band.settings.put("lightScreen", lightScreen);
    }

    /** Today's steps. */
    public void b() {
        if (band.steps != null && stepListener != null) {
            stepListener.a(band.steps);
        }
    }

    /** Past sleep of a day selector. */
    public void b(byte day) {
        com.crrepa.ble.conn.bean.c sleep = band.pastSleep.get((int) day);
        if (sleep != null && sleepListener != null) {
            sleepListener.a(day, sleep);
        }
    }

    public void b(boolean sedentaryReminder) {
        band.settings.put("sedentary", sedentaryReminder);
    }

    /** Today's sleep. */
    public void c() {
        if (band.sleep != null && sleepListener != null) {
            sleepListener.a(band.sleep);
        }
    }

    /** 0: 12-hour clock, 1: 24-hour clock. */
    public void c(byte timeFormat) {
        band.settings.put("timeFormat", (int) timeFormat);
    }

    /** Makes the band signal where it is. */
    public void d() {
        band.settings.put("find", true);
    }

    /** 0: worn on the left hand, 1: on the right. */
    public void d(byte hand) {
        band.settings.put("hand", (int) hand);
    }

    /** Starts a heart-rate measure. */
    public void e() {
        band.settings.put("measuring", true);
        if (band.heartRate != null && heartRateListener != null) {
            heartRateListener.a(band.heartRate.intValue());
        }
    }

    public void e(byte orientation) {
        band.settings.put("orientation", (int) orientation);
    }

    public void f() {
        band.settings.put("measuring", false);
    }

    /** Starts a blood-pressure measure. */
    public void g() {
        band.settings.put("measuring", true);
        if (band.systolic != null && band.diastolic != null && bloodPressureListener != null) {
            bloodPressureListener.a(band.systolic, band.diastolic);
        }
    }

    public void h() {
        band.settings.put("measuring", false);
    }

    /** Turns 24-hour heart-rate monitoring off. */
    public void i() {
        band.settings.put("heartRate24h", false);
    }

    /** Today's 24-hour heart rates. */
    public void j() {
        if (band.todayHeartRates != null && heartRateListener != null) {
            heartRateListener.b(band.todayHeartRates);
        }
    }

    /** Yesterday's 24-hour heart rates. */
    public void k() {
        if (band.yesterdayHeartRates != null && heartRateListener != null) {
            heartRateListener.b(band.yesterdayHeartRates);
        }
    }
}
