// Stand-in for MPAndroidChart's Entry: one (x, y) value with an attached object.
package com.github.mikephil.charting.data;

public class Entry {

    private float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public Object getData() {
        return data;
    }
}
