package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change to hand to a map, here a new centre
 * and zoom level (made by MapStatusUpdateFactory).
 */
public class MapStatusUpdate {

    private final LatLng target;
    private final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The status a map has after this update. */
    MapStatus apply() {
        return new MapStatus(target, zoom);
    }
}
