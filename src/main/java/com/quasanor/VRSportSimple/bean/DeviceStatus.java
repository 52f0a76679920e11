/*
 * Mutable status of one device: name, address, connection flag and battery level, with the battery
 * also formatted as a percentage string.
 */
package com.quasanor.VRSportSimple.bean;

public class DeviceStatus {
    private String name;
    private boolean connected;
    /**
     * -1 until setBattery is called; getBatteryText does not check for it and would return "-1%".
     */
    private int battery = -1;
    private String address;

    public int getBattery() {
        return battery;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getBatteryText() {
        return battery + "%";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
