/*
 * Hands camera preview frames to a Handler one at a time. a stores the handler and the message
 * code. onPreviewFrame then sends the frame bytes, with the x and y of cameraConfig.a() in arg1
 * and arg2, and drops the handler. a must be called again for each further frame, and a frame that
 * arrives without a handler or a Point is only logged.
 */
package com.google.zxing.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class f implements Camera.PreviewCallback {

    private final b cameraConfig;

    private int messageId;
    private Handler previewHandler;

    f(b cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    void a(Handler previewHandler, int messageId) {
        this.previewHandler = previewHandler;
        this.messageId = messageId;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = cameraConfig.a();
        if (cameraResolution != null && previewHandler != null) {
            Message message = previewHandler.obtainMessage();

            message.what = messageId;
            message.arg1 = cameraResolution.x;
            message.arg2 = cameraResolution.y;
            message.obj = data;
            message.sendToTarget();
            // the handler only receives a single frame
            previewHandler = null;
        } else {
            Log.d("PreviewCallback", "Got preview callback, but no handler or resolution available");
        }
    }
}
