/*
 * Serializable holder for a band's steps, distance and calories, with calories also offered as a
 * two-place string.
 */
package com.quasanor.VRSportSimple.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class BandStepInfo implements Serializable {
    private double calories;
    private int distance;
    private int steps;

    public double getCalories() {
        return calories;
    }

    public String getCaloriesStr() {
        // new BigDecimal(double) keeps the exact binary value before rounding half up to two
        // places, so 3.14159 gives "3.14" but 1.005 gives "1.00".
        return new BigDecimal(calories).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
    }

    public int getDistance() {
        return distance;
    }

    public int getSteps() {
        return steps;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
