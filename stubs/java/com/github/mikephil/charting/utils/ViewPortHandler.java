// Stand-in for MPAndroidChart's ViewPortHandler: the chart's zoom/pan matrix and content offsets.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

public class ViewPortHandler {

    private final Matrix touchMatrix = new Matrix();
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    /** Takes over the matrix; redraws the chart if asked. */
    public Matrix refresh(Matrix matrix, View chart, boolean invalidate) {
        touchMatrix.set(matrix);
        if (invalidate) {
            chart.invalidate();
        }
        return touchMatrix;
    }

    public void restrainViewPort(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }
}
