// Stand-in for the Baidu map SDK's Overlay: something a map holds, with the options it was added with.
package com.baidu.mapapi.map;

public class Overlay {

    private final OverlayOptions options;
    private int zIndex;

    public Overlay(OverlayOptions options) {
        this.options = options;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
