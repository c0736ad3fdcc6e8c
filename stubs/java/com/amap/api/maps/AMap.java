/*
 * Keeps the camera, the overlays and the listeners in plain fields and lists for tests to read
 * back. A marker tap opens at most one info window, which is added to the MapView as a child view.
 */
package com.amap.api.maps;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap map SDK: the map inside a MapView. It keeps the camera, the overlays the app adds and its
 * listeners, so they can be read back; MapView draws them. One info window is open at a time, holding the view the
 * InfoWindowAdapter gives (or a default one with title and snippet).
 */
public class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;
    private boolean myLocationEnabled;
    private OnMapTouchListener touchListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    Marker infoMarker;
    View infoWindow;

    AMap(MapView view) {
        this.view = view;
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; unlike AMap, turning it on starts no location display.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The location layer is not drawn; the app draws its own position marker. */
    public void setMyLocationType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        refresh();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        refresh();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        refresh();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        refresh();
        return circle;
    }

    /** Every marker on the map. */
    public List<Marker> getMapScreenMarkers() {
        // Returns every marker, including those off screen, unlike AMap, which gives only the
        // markers in the visible map area.
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void clear() {
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        refresh();
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** A tap on the map: MapView passes every touch here before it looks for a tapped marker. */
    void touch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    /** A tap on a marker: the listener runs, and unless it returns true the marker's info window opens. */
    public boolean clickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
        }
        return consumed;
    }

    public Marker getInfoWindowMarker() {
        return infoMarker;
    }

    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        closeInfoWindow();
        View content = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        FrameLayout frame = new FrameLayout(view.getContext());
        if (content == null) {
            content = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (content == null) {
                if (marker.getTitle() == null && marker.getSnippet() == null) {
                    return;
                }
                TextView text = new TextView(view.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getTitle() == null ? marker.getSnippet()
                        : marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                content = text;
            }
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(16, 16, 16, 16);
        }
        frame.setClickable(true);
        frame.addView(content);
        infoMarker = marker;
        infoWindow = frame;
        view.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void hideInfoWindow(Marker marker) {
        if (infoMarker == marker) {
            closeInfoWindow();
        }
    }

    /** Takes a marker, line, circle or area off the map. */
    public void removeOverlay(Object overlay) {
        if (overlay == infoMarker) {
            closeInfoWindow();
        }
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        circles.remove(overlay);
        refresh();
    }

    public void refresh() {
        view.requestLayout();
        view.invalidate();
    }

    private void closeInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoMarker = null;
    }
}
