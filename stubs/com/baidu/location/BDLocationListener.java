package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener: hears each position the
 * LocationClient reports, on the main thread.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
