package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps API (see SupportMapFragment). The camera is a target and a zoom in
 * Web Mercator (256 dp tiles); the visible region follows from them, the view's size and the
 * padding.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float TAP_RADIUS_DP = 24;

    private final SupportMapFragment.MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(SupportMapFragment.MapView view) {
        this.view = view;
        view.map = this;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The stand-in map draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            camera = new CameraPosition(update.target, update.zoom);
        } else {
            camera = fit(update.bounds, update.padding);
        }
        cameraChanged();
    }

    /**
     * Jumps at once and calls onFinish before returning, ignoring durationMs, where the real map
     * animates and reports onFinish later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public Projection getProjection() {
        int width = view.getWidth() - paddingLeft - paddingRight;
        int height = view.getHeight() - paddingTop - paddingBottom;
        LatLng southwest = toLatLng(paddingLeft, paddingTop + height);
        LatLng northeast = toLatLng(paddingLeft + width, paddingTop);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    /** Screen point of a position, relative to the map view. */
    public PointF toScreenLocation(LatLng latLng) {
        double scale = worldSize(camera.zoom);
        float x = (float) ((latLng.longitude - camera.target.longitude) / 360 * scale);
        float y = (float) ((mercatorY(camera.target.latitude) - mercatorY(latLng.latitude)) / (2 * Math.PI) * scale);
        return new PointF(centreX() + x, centreY() + y);
    }

    void cameraChanged() {
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void tap(float x, float y) {
        float radius = TAP_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF point = toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) > radius) {
                continue;
            }
            // Any tap within the radius of a marker whose info window is open counts as an
            // info-window click; the real map needs a tap on the window itself.
            if (marker.isInfoWindowShown()) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                hideInfoWindows();
                marker.showInfoWindow();
                moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            }
            return;
        }
        hideInfoWindows();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(toLatLng(x, y));
        }
    }

    private void hideInfoWindows() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
    }

    void draw(Canvas canvas) {
        for (Polyline polyline : polylines) {
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                PointF a = toScreenLocation(points.get(i - 1));
                PointF b = toScreenLocation(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        for (Marker marker : markers) {
            Bitmap icon = BitmapFactory.decodeResource(view.getResources(), marker.getIcon().getResourceId());
            if (icon != null) {
                PointF point = toScreenLocation(marker.getPosition());
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), null);
            }
        }
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        LatLng centre = new LatLng((mercatorLatitude((mercatorY(bounds.southwest.latitude) + mercatorY(bounds.northeast.latitude)) / 2)),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        // Clamping to 1 lets bounds be fitted before layout, where the real map throws
        // IllegalStateException for a map of size zero.
        float width = Math.max(1, view.getWidth() - paddingLeft - paddingRight - 2 * padding);
        float height = Math.max(1, view.getHeight() - paddingTop - paddingBottom - 2 * padding);
        double spanX = Math.max(1e-9, (bounds.northeast.longitude - bounds.southwest.longitude) / 360);
        double spanY = Math.max(1e-9, (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI));
        double density = view.getResources().getDisplayMetrics().density;
        double zoom = Math.min(Math.log(width / spanX / 256 / density), Math.log(height / spanY / 256 / density)) / Math.log(2);
        return new CameraPosition(centre, (float) Math.max(2, Math.min(21, zoom)));
    }

    private LatLng toLatLng(float x, float y) {
        double scale = worldSize(camera.zoom);
        double longitude = camera.target.longitude + (x - centreX()) / scale * 360;
        double latitude = mercatorLatitude(mercatorY(camera.target.latitude) - (y - centreY()) / scale * 2 * Math.PI);
        return new LatLng(latitude, longitude);
    }

    private float centreX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
    }

    private float centreY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
    }

    private double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double mercatorLatitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }
}
