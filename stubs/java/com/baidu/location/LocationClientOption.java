// Stand-in for the Baidu location SDK's LocationClientOption: holds the settings a client is given.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy, Device_Sensors }

    /**
     * No client in this stub reads these except the auto-notify time, whereas the Baidu SDK
     * applies them to the fixes it makes.
     */
    private String coorType;
    private boolean needAddress, needPoiList, openGps;
    private LocationMode mode = LocationMode.Hight_Accuracy;
    private int notifyMillis, notifyMetres, notifySensitivity;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
        this.needPoiList = needPoiList;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setOpenAutoNotifyMode(int minTimeMillis, int minDistanceMetres, int sensitivity) {
        notifyMillis = minTimeMillis;
        notifyMetres = minDistanceMetres;
        notifySensitivity = sensitivity;
    }

    boolean autoNotify() {
        return notifyMillis > 0;
    }
}
