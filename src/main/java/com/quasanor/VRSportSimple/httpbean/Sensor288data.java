package com.quasanor.VRSportSimple.httpbean;

/**
 * Chart data of one day: 288 five-minute step counts joined with ",".
 */
public class Sensor288data {
    private String byteCode;

    public String getByteCode() {
        return byteCode;
    }

    public void setByteCode(String byteCode) {
        this.byteCode = byteCode;
    }
}
