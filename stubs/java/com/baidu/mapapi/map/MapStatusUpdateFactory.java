// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds camera moves; a bounds fit centres
// the box and takes the largest zoom (256-px tiles, 3..21) at which it fits width x height pixels.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
        if (bounds.northeast == null) {
            return new MapStatusUpdate(null);
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double zoom = Math.min(log2(360 * Math.max(1, width) / (256 * lngSpan)),
                log2(360 * Math.max(1, height) / (256 * latSpan)));
        zoom = Math.max(3, Math.min(21, zoom));
        return new MapStatusUpdate(new MapStatus((float) zoom, bounds.getCenter()));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
