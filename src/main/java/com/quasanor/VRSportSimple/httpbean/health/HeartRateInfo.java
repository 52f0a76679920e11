/*
 * Holds the band's heart-rate readings as a list of integers, set through its one setter.
 */
package com.quasanor.VRSportSimple.httpbean.health;

import java.util.List;

/**
 * Heart-rate measurement from the band.
 */
public class HeartRateInfo {
    private List<Integer> measureData;

    public void setMeasureData(List<Integer> measureData) {
        this.measureData = measureData;
    }
}
