// Stand-in for the Baidu map SDK's LatLngBounds: the smallest box holding the included points
// (both corners null when none was included).
package com.baidu.mapapi.model;

public class LatLngBounds {

    public final LatLng northeast;
    public final LatLng southwest;

    public LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public LatLng getCenter() {
        return new LatLng((northeast.latitude + southwest.latitude) / 2,
                (northeast.longitude + southwest.longitude) / 2);
    }

    public static class Builder {

        private LatLng northeast, southwest;

        public Builder include(LatLng point) {
            if (northeast == null) {
                northeast = southwest = point;
            } else {
                northeast = new LatLng(Math.max(northeast.latitude, point.latitude),
                        Math.max(northeast.longitude, point.longitude));
                southwest = new LatLng(Math.min(southwest.latitude, point.latitude),
                        Math.min(southwest.longitude, point.longitude));
            }
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(northeast, southwest);
        }
    }
}
