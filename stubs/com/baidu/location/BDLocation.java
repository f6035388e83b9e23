package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position report. The type code says where
 * it came from: TYPE_GPS (61) for the GPS provider, TYPE_NETWORK (161) for the network provider,
 * TYPE_FAILED (162) when the device has no position; a failed report carries Double.MIN_VALUE as
 * latitude and longitude.
 */
public class BDLocation {

    static final int TYPE_GPS = 61;
    static final int TYPE_NETWORK = 161;
    static final int TYPE_FAILED = 162;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
