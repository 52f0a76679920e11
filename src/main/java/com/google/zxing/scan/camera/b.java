package com.google.zxing.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * The scanner's camera configuration: the resolution the preview frames come in.
 */
final class b {

    private final Camera camera;

    b(Camera camera) {
        this.camera = camera;
    }

    /**
     * The camera's preview size, or null when it has none.
     */
    Point a() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return size == null ? null : new Point(size.width, size.height);
    }
}
