// Stand-in for the Baidu map SDK's Polyline: the overlay a PolylineOptions becomes.
package com.baidu.mapapi.map;

public class Polyline extends Overlay {

    public Polyline(OverlayOptions options) {
        super(options);
    }
}
