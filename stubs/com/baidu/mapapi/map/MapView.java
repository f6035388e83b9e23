package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's MapView: the view that would draw the map. No map renderer
 * exists here, so it is a plain grey area; getMap() gives its BaiduMap, which keeps the map's
 * status and reports changes to it.
 */
public class MapView extends View {

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Shows or hides the zoom buttons; this view has none, so there is nothing to change. */
    public void showZoomControls(boolean show) {
    }

    /** Called from the activity's onDestroy: the map stops reporting status changes. */
    public void onDestroy() {
        map.destroy();
    }
}
