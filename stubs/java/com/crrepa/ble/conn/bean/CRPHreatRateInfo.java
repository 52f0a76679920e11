// Stand-in for the band SDK's heart-rate series (name spelt as the SDK does): one value per slot.
package com.crrepa.ble.conn.bean;

import java.util.ArrayList;
import java.util.List;

public class CRPHreatRateInfo {

    private final List<Integer> measureData;

    public CRPHreatRateInfo(List<Integer> measureData) {
        this.measureData = new ArrayList<>(measureData);
    }

    public List<Integer> a() {
        return measureData;
    }
}
