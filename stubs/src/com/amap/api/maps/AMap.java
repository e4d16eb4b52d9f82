// Stand-in for AMap's map controller: keeps one map view's markers, lines and camera and tells the
// listeners of camera moves. Java, like the SDK, so its listeners take platform types (one screen
// overrides onCameraChange with a non-null CameraPosition, the others with a nullable one).
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;

    private final View view;
    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    AMap(View view) {
        this.view = view;
        redraw = view::postInvalidate;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.getBounds() != null ? fit(update) : new CameraPosition(
                update.getTarget() != null ? update.getTarget() : camera.target,
                update.getZoom() != null ? clampZoom(update.getZoom()) : camera.zoom);
        redraw.run();
        // The SDK reports onCameraChange repeatedly while the camera moves and reports
        // onCameraChangeFinish once it settles. Here each update gives exactly one call of each,
        // synchronously.
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        // Applies the change at once through moveCamera. The AMap SDK animates the camera to its
        // new position over time.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw.run();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The markers whose position lies inside the view. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : markers) {
            float[] p = toScreen(marker.getPosition());
            if (p[0] >= 0 && p[0] <= width() && p[1] >= 0 && p[1] <= height()) {
                result.add(marker);
            }
        }
        return result;
    }

    /** Not in the SDK: the lines on the map, for the view and for tests. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Not in the SDK: a tap on a marker, for tests; returns what the click listener returns. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    void setCamera(CameraPosition position) {
        camera = position;
        redraw.run();
    }

    /** Web Mercator: where a point falls on the view for the current camera, in pixels. */
    float[] toScreen(LatLng point) {
        double size = worldSize(camera.zoom);
        return new float[]{
                (float) (width() / 2.0 + (worldX(point.getLongitude()) - worldX(camera.target.getLongitude())) * size),
                (float) (height() / 2.0 + (worldY(point.getLatitude()) - worldY(camera.target.getLatitude())) * size)
        };
    }

    private CameraPosition fit(CameraUpdate update) {
        LatLngBounds bounds = update.getBounds();
        double left = worldX(bounds.getSouthwest().getLongitude());
        double right = worldX(bounds.getNortheast().getLongitude());
        double top = worldY(bounds.getNortheast().getLatitude());
        double bottom = worldY(bounds.getSouthwest().getLatitude());
        double boxWidth = Math.max(1, width() - update.getPaddingLeft() - update.getPaddingRight());
        double boxHeight = Math.max(1, height() - update.getPaddingTop() - update.getPaddingBottom());
        double scale = Math.min(
                right > left ? boxWidth / ((right - left) * worldSize(0)) : Double.MAX_VALUE,
                bottom > top ? boxHeight / ((bottom - top) * worldSize(0)) : Double.MAX_VALUE);
        float zoom = clampZoom((float) (Math.log(scale) / Math.log(2)));
        double size = worldSize(zoom);
        // the box's centre sits in the middle of the padded area; the camera looks at the view's middle
        double x = (left + right) / 2 + (width() / 2.0 - update.getPaddingLeft() - boxWidth / 2) / size;
        double y = (top + bottom) / 2 + (height() / 2.0 - update.getPaddingTop() - boxHeight / 2) / size;
        return new CameraPosition(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180), zoom);
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private double worldSize(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
