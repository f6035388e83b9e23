package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient. Once started it reports to its listeners,
 * on the main thread, the position the platform's LocationManager holds: the GPS provider's last
 * known location (when the option opens GPS), else the network provider's. With neither, the
 * report is a failed one (see BDLocation). Reports repeat every scan span while the client runs
 * (see LocationClientOption); stop() ends them.
 */
public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() >= 1000) {
                handler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (option.isOpenGps()) {
            Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
            if (gps != null) {
                return new BDLocation(BDLocation.TYPE_GPS, gps.getLatitude(), gps.getLongitude());
            }
        }
        Location network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        if (network != null) {
            return new BDLocation(BDLocation.TYPE_NETWORK, network.getLatitude(), network.getLongitude());
        }
        return new BDLocation(BDLocation.TYPE_FAILED, Double.MIN_VALUE, Double.MIN_VALUE);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // No location permission: the same as having no position.
            return null;
        } catch (IllegalArgumentException e) {
            // The provider does not exist on this device.
            return null;
        }
    }
}
