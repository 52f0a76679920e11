// Stand-in for the Baidu location SDK's BDLocation: one fix, built by whoever hands it to
// LocationClient.setFix (position, accuracy radius in metres, fix type, address).
package com.baidu.location;

import java.util.List;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private double latitude, longitude;
    private float radius;
    private int locType;
    private String addrStr, province, city, district;

    public BDLocation(double latitude, double longitude, float radius, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.locType = locType;
    }

    public void setAddress(String addrStr, String province, String city, String district) {
        this.addrStr = addrStr;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    /** The device knows no points of interest. */
    public List<Poi> getPoiList() {
        return null;
    }
}
