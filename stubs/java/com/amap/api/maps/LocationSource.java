package com.amap.api.maps;

/**
 * Stand-in for the AMap map SDK: a source of positions for the map's location layer (the app never registers one).
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
    }
}
