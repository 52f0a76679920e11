// Stand-in for the band SDK's step record (obfuscated names kept): steps, distance, calories.
package com.crrepa.ble.conn.bean;

public class d {

    private final int steps, distance, calories;

    public d(int steps, int distance, int calories) {
        this.steps = steps;
        this.distance = distance;
        this.calories = calories;
    }

    public int a() {
        return steps;
    }

    public int b() {
        return distance;
    }

    public int c() {
        return calories;
    }
}
