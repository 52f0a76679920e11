package com.google.zxing.scan.camera;

import android.graphics.Point;

/**
 * The scanner's camera configuration: the resolution the preview frames come in. Only the preview
 * callback {@link f} reads it, and nothing in the tree builds either.
 */
abstract class b {

    /**
     * The camera's preview size, or null when it has none.
     */
    abstract Point a();
}
