package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

/**
 * Stand-in for the AMap map SDK: a marker on the map; its info window is shown by the map view.
 */
public class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private float zIndex;
    private float rotateAngle;
    private Object object;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        map.removeOverlay(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        map.refresh();
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Turns the icon counter-clockwise by this many degrees around its anchor. */
    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        map.refresh();
    }

    public float getRotateAngle() {
        return rotateAngle;
    }
}
