// Stand-in for the Baidu map SDK's BaiduMap: keeps the camera status, the "my location" data and
// the overlays it is given; reports each camera move as finished and the map as loaded after the
// view's first layout; a snapshot is a bitmap of the view.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final TextureMapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus.Builder().build();
    private boolean myLocationEnabled;
    private MyLocationConfiguration configuration;
    private MyLocationData locationData;
    private OnMapStatusChangeListener statusListener;

    public BaiduMap(TextureMapView view) {
        this.view = view;
    }

    /**
     * This stub only stores the flag and never draws a location marker, unlike the Baidu SDK,
     * which shows one when enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        view.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.status != null) {
            status = update.status;
            view.invalidate();
            // This stub fires only the finish callback, at once on the calling thread; the Baidu
            // SDK also reports the start and each change.
            if (statusListener != null) {
                statusListener.onMapStatusChangeFinish(status);
            }
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options instanceof PolylineOptions ? new Polyline(options) : new Overlay(options);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called once the view is attached and laid out (at once, posted, if it already is). */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bitmap holds only the placeholder background, never map tiles or overlays,
                // and is at least 1x1 pixel even before layout.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()),
                        Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
