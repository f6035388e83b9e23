package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates. With
 * GPS open the GPS provider's position is preferred over the network provider's. A scan span of
 * 1000 ms or more repeats the report at that interval while the client runs; a smaller one
 * reports once per start. The coordinate type is kept but not applied: positions are reported as
 * the platform holds them.
 */
public class LocationClientOption {

    private boolean openGps;
    private String coorType;
    private int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    boolean isOpenGps() {
        return openGps;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
