/*
 * Two device kinds, sensor and band, as an enum.
 */
package com.quasanor.VRSportSimple.bean;

public enum BTDeviceType {
    sensor,
    band
}
