/*
 * Draws a full grey track ring and, over it, a theme-coloured arc with round caps. Both strokes
 * are 8 dp wide. The arc sweeps value / maxValue of a full turn, and each setter stores its number
 * and calls invalidate for a redraw.
 */
package com.quasanor.VRSportSimple.view.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quasanor.VRSportSimple.R;

/**
 * A ring that fills clockwise from the top with value / maxValue, full at or above the maximum.
 */
public class CircleProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private float maxValue = 100;
    private float value;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0xffe0e0e0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(context.getColor(R.color.theme_color));
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width is subtracted because the stroke is centred on the oval, which keeps it
        // inside the view. For example, a 200 px square at density 2 has a 16 px stroke and a
        // radius of 92.
        float radius = (Math.min(getWidth(), getHeight()) - ringPaint.getStrokeWidth()) / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        ringBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawOval(ringBounds, ringPaint);
        // The share is capped at 1 so that values above the maximum draw a full ring, and a
        // maximum of 0 or less draws no arc instead of dividing by it. For example, a value of 30
        // with a maximum of 120 gives 0.25, which is a 90° sweep.
        float share = maxValue > 0 ? Math.min(value / maxValue, 1f) : 0f;
        // Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at the
        // top.
        canvas.drawArc(ringBounds, -90, share * 360, false, progressPaint);
    }
}
