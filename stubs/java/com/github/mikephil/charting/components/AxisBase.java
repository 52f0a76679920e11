// Stand-in for MPAndroidChart's AxisBase: an axis's range, labels, formatter and look.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {

    private boolean enabled = true, forceLabels, drawAxisLine = true, drawGridLines = true;
    private float axisMinimum, axisMaximum;
    private int labelCount = 6, textColor = 0xFF000000;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * Unlike MPAndroidChart, which clamps the count to 2..25, this stub stores it as given.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
