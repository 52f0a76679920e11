/*
 * Mutable holder for product details of one device. These include product type, serial number,
 * firmware and hardware versions, names, manufacturer, MAC address, battery level, maximum heart
 * rate, model and description. Values arrive only through setters and are returned unchanged by
 * the getters. Nothing here parses or formats them.
 */
package com.quasanor.VRSportSimple.bean;

public class ProductInfo {
    /**
     * Number fields stay 0 and string fields stay null until their setters run. No setter checks
     * its range or format, including the MAC address and the two version numbers.
     */
    private int productType;
    private String serialNumber;
    private int firmwareVersion;
    private int hardwareVersion;
    private String deviceName;
    private String manufacturer;
    private String macAddress;
    private int batteryLevel;
    private int maxHeartRate;
    private String modelName;
    private String description;

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDescription() {
        return description;
    }
}
