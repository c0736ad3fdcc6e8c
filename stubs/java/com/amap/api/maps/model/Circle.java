package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/**
 * Stand-in for the AMap map SDK: a circle on the map.
 */
public class Circle {
    private final AMap map;
    private final CircleOptions options;

    public Circle(AMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}
