package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu map SDK's BaiduMap, the map shown by a MapView. No map is drawn; the map
 * keeps its status (centre and zoom). animateMapStatus changes it as an animation would: on the
 * main thread after the call returns, the OnMapStatusChangeListener hears start, change and
 * finish with the new status.
 */
public class BaiduMap {

    /** Hears the map's status change: when it starts, while it changes, and when it is done. */
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnMapStatusChangeListener statusListener;
    private MapStatus status;
    private boolean myLocationEnabled;

    BaiduMap() {
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    /** Turns the "my location" layer on or off (kept; this map draws no layers). */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void animateMapStatus(final MapStatusUpdate update) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                status = update.apply();
                OnMapStatusChangeListener listener = statusListener;
                if (listener != null) {
                    listener.onMapStatusChangeStart(status);
                    listener.onMapStatusChange(status);
                    listener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    /** Ends the map's life: pending changes are dropped and the listener is let go. */
    void destroy() {
        handler.removeCallbacksAndMessages(null);
        statusListener = null;
    }
}
