package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK: a filled area on the map.
 */
public class Polygon {
    private final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public PolygonOptions getOptions() {
        return options;
    }
}
