// Stand-in for the Baidu map SDK's UiSettings: which map gestures are allowed.
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean overlookingGestures = true, rotateGestures = true;

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
