/*
 * Shows the image clipped to a circle centred in the view, with radius half the smaller side, then
 * strokes an optional ring over the edge. The border setters store their value and call invalidate
 * so that onDraw applies it.
 */
package com.quasanor.VRSportSimple.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView cut to the largest centred circle, with an optional border ring.
 */
public class CircleImageView extends ImageView {

    private final Path circlePath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    public CircleImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * In px; 0 draws no border.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(centerX, centerY);
        // The path object is reused on every draw, so it must be reset first; otherwise a circle
        // would be added on each draw.
        circlePath.reset();
        circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            // The radius is inset by half the stroke width because the stroke is centred on the
            // circle, so the ring stays inside the image circle. For example, a 100x60 view with
            // border 4 has radius 30, and the stroke runs from 26 to 30.
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, borderPaint);
        }
    }
}
