// Stand-in for the Baidu map SDK's BitmapDescriptor: a marker image, named by its drawable id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    public final int resId;
    private boolean recycled;

    public BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public void recycle() {
        recycled = true;
    }
}
