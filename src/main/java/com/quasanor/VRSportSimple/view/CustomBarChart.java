package com.quasanor.VRSportSimple.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

/**
 * The bar chart of a day's five-minute slots, with the side offsets of its viewport set one by
 * one and a refresh that also drops any pan or zoom.
 */
public class CustomBarChart extends BarChart {

    private float viewPortLeft;
    private float viewPortRight;

    public CustomBarChart(Context context) {
        super(context);
    }

    public CustomBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws from the current data with the viewport matrix back at identity, so the caller can
     * set a fresh zoom afterwards.
     */
    public void notifyDataSetChangedAndClearScroll() {
        getViewPortHandler().refresh(new Matrix(), this, false);
        notifyDataSetChanged();
    }

    /**
     * In px; top and bottom offsets stay 0.
     */
    public void setViewPortOffsetLeft(float offset) {
        viewPortLeft = offset;
        setViewPortOffsets(viewPortLeft, 0, viewPortRight, 0);
    }

    public void setViewPortOffsetRight(float offset) {
        viewPortRight = offset;
        setViewPortOffsets(viewPortLeft, 0, viewPortRight, 0);
    }
}
