/*
 * The lifecycle methods onCreate, onResume, onPause, onSaveInstanceState and onDestroy have empty
 * bodies in this stub, unlike the AMap SDK, where the activity must forward each of them to the
 * map view so that the map is created, redrawn, paused, saved and released.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the AMap map SDK's map view: a plain FrameLayout holding an AMap. It draws the overlays on a blank
 * background in Web Mercator around the camera (no map tiles), puts the open info window above its marker, passes
 * touches to the map's touch listener and a tap on a marker to AMap.clickMarker.
 */
public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xfff2efe9);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    private double scale() {
        return 256 * Math.pow(2, map.zoom);
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale();
    }

    private PointF toScreen(LatLng p) {
        float x = (float) ((p.longitude - map.target.longitude) / 360 * scale()) + getWidth() / 2f;
        float y = (float) (worldY(p.latitude) - worldY(map.target.latitude)) + getHeight() / 2f;
        return new PointF(x, y);
    }

    private Path path(List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    /** Where a marker's icon is on screen; a marker without icon is a 24 px dot. */
    private RectF markerRect(Marker marker) {
        PointF p = toScreen(marker.getPosition());
        Bitmap icon = marker.getOptions().getIcon() == null ? null : marker.getOptions().getIcon().getBitmap(getResources());
        float w = icon == null ? 24 : icon.getWidth();
        float h = icon == null ? 24 : icon.getHeight();
        float left = p.x - marker.getOptions().getAnchorU() * w;
        float top = p.y - marker.getOptions().getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private List<Marker> markersByZIndex() {
        List<Marker> list = new ArrayList<>(map.markers);
        Collections.sort(list, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polygon polygon : map.polygons) {
            PolygonOptions o = polygon.getOptions();
            Path path = path(o.getPoints());
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(o.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(o.getStrokeColor());
            paint.setStrokeWidth(o.getStrokeWidth());
            canvas.drawPath(path, paint);
        }
        for (Circle circle : map.circles) {
            CircleOptions o = circle.getOptions();
            PointF c = toScreen(o.getCenter());
            float r = (float) (o.getRadius() * scale() / (40075016.686 * Math.cos(Math.toRadians(o.getCenter().latitude))));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(o.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(o.getStrokeColor());
            paint.setStrokeWidth(o.getStrokeWidth());
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : map.polylines) {
            PolylineOptions o = polyline.getOptions();
            if (o.isVisible()) {
                paint.setColor(o.getColor());
                paint.setStrokeWidth(o.getWidth());
                paint.setPathEffect(o.isDottedLine() ? new DashPathEffect(new float[]{20, 10}, 0) : null);
                canvas.drawPath(path(o.getPoints()), paint);
            }
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : markersByZIndex()) {
            RectF rect = markerRect(marker);
            Bitmap icon = marker.getOptions().getIcon() == null ? null : marker.getOptions().getIcon().getBitmap(getResources());
            PointF p = toScreen(marker.getPosition());
            canvas.save();
            canvas.rotate(-marker.getRotateAngle(), p.x, p.y);
            if (icon != null) {
                canvas.drawBitmap(icon, rect.left, rect.top, null);
            } else {
                canvas.drawOval(rect, paint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map.infoWindow != null) {
            RectF rect = markerRect(map.infoMarker);
            int w = map.infoWindow.getMeasuredWidth();
            int h = map.infoWindow.getMeasuredHeight();
            int x = Math.max(0, Math.min(Math.round(rect.centerX() - w / 2f), getWidth() - w));
            int y = Math.max(0, Math.min(Math.round(rect.top) - h, getHeight() - h));
            map.infoWindow.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touch(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            List<Marker> list = markersByZIndex();
            for (int i = list.size() - 1; i >= 0; i--) {
                if (markerRect(list.get(i)).contains(event.getX(), event.getY())) {
                    map.clickMarker(list.get(i));
                    break;
                }
            }
        }
        return true;
    }
}
