// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: a descriptor from a drawable id (no
// Context needed; nothing is decoded).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
