/*
 * Shows one outdoor workout record on a share page: the user's avatar and nickname, the record's
 * stats, and its GPS track drawn on a map. It then shares one image built from a map snapshot and
 * a capture of the page. initViews binds the views, registers a one-shot layout listener and a
 * map-loaded callback, and loads the marker icons; updateTitle then fills everything from
 * SharedPreferences and the fragment arguments. Fitting the camera to the track needs both the
 * root layout's height and a loaded map, so whichever of updateTitle, the layout pass or the
 * map-loaded callback finds both ready does the fit, and pendingZoom carries the request between
 * them.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.solrolin.framework.BaseFragment;

import java.util.List;
import java.util.Locale;

public class ShareOutdoorFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Map view whose lifecycle is driven from onResume, onPause, hideKeyboard, onDestroy and
     * updateTitle.
     */
    private TextureMapView mapView;
    private BaiduMap baiduMap;
    /**
     * Marker icons are created once in initViews, reused by every updateTitle call and recycled in
     * onDestroy.
     */
    private BitmapDescriptor startIcon;
    private BitmapDescriptor endIcon;

    private ConstraintLayout rootLayout;
    private ImageView  headImage;
    private TextView nicknameView;
    private TextView dateView;

    private TextView distanceView;
    private TextView speedView;
    private TextView timeView;
    private TextView stepView;
    private TextView consumeView;

    private SharedPreferences prefs;

    /**
     * Set from the "isFromRecord" argument in updateTitle; true sends back navigation to the
     * previous screen, false opens RunTypeChooseFragment.
     */
    private boolean isFromRecord;
    /**
     * Track points of the shown record; the first and last points become the start and end
     * markers.
     */
    private List<LatLng> coordinates;

    /**
     * Height of rootLayout, read on the first global layout pass; 0 means layout has not happened
     * yet, so the camera fit must wait.
     */
    private int mapHeight;
    /**
     * Set by updateTitle when it cannot fit the camera yet, and cleared by whichever callback
     * performs the fit, so each request is carried out once.
     */
    private boolean pendingZoom;
    /**
     * Becomes true in the map-loaded callback and is never reset.
     */
    private boolean mapLoaded;

    /**
     * Kept in a field so the snapshot callback can dismiss it.
     */
    private Dialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_outdoor;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    /**
     * Shows a centered, wrap-content dialog with the given text that an outside touch cannot
     * cancel, covering the wait while the share image is prepared.
     */
    private void showProgressDialog(String content) {
        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root, inflate attaches the layout to this throwaway LinearLayout and
        // returns the wrapper, which becomes the dialog's content.
        View layout = inflater.inflate(R.layout.dialog_progress,
                new LinearLayout(activity));
        TextView contentTextView = layout.findViewById(R.id.tv_content);
        contentTextView.setText(content);
        progressDialog = new Dialog(activity, R.style.DialogStyle);
        progressDialog.setContentView(layout);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams lp = progressDialog.getWindow()
                .getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDialog.onWindowAttributesChanged(lp);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        mapView = (TextureMapView) findViewById2(R.id.map_view);
        headImage = (ImageView) findViewById2(R.id.img_head);
        nicknameView = (TextView) findViewById2(R.id.tv_nickname);
        dateView = (TextView) findViewById2(R.id.tv_date);

        distanceView = (TextView) findViewById2(R.id.tv_distance);
        speedView = (TextView) findViewById2(R.id.tv_speed);
        timeView = (TextView) findViewById2(R.id.tv_time);
        stepView = (TextView) findViewById2(R.id.tv_step);
        consumeView = (TextView) findViewById2(R.id.tv_consume);
        rootLayout = (ConstraintLayout) findViewById2(R.id.cl_root);

        ImageView back = (ImageView) findViewById2(R.id.img_back);
        ImageView share = (ImageView) findViewById2(R.id.img_share);
        back.setOnClickListener(this);
        share.setOnClickListener(this);
        // Fires on the first layout pass and removes itself at once, so mapHeight is read only
        // once. If updateTitle already asked for a fit and the map has loaded, this pass is the
        // last missing piece and the fit happens here.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        mapHeight = rootLayout.getHeight();
                        if (!pendingZoom) {
                            return;
                        }
                        if (coordinates == null) {
                            return;
                        }
                        if (coordinates.size() < 2) {
                            return;
                        }
                        if (!mapLoaded) {
                            return;
                        }
                        pendingZoom = false;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng coord : coordinates) {
                            builder.include(coord);
                        }
                        // The bounds are fitted into a box screenWidth wide, using the leftover
                        // height minus 20% of the screen; e.g. screen 1920, status bar 60 and root
                        // 600 give 1260, minus 384, for 876 pixels.
                        int viewHeight = screenHeight - statusBarHeight - mapHeight;
                        baiduMap.setMapStatus(MapStatusUpdateFactory
                                .newLatLngBounds(
                                        builder.build(),
                                        screenWidth,
                                        viewHeight - (int) (screenHeight * 0.2)));
                    }
                });
        prefs = getSharedPrefs();
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        // Mirrors the layout listener for the other order of events: the map is now ready, and the
        // fit goes ahead only if one is pending, there are at least two points and layout has
        // measured rootLayout.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                if (!pendingZoom) {
                    return;
                }
                if (coordinates == null) {
                    return;
                }
                if (coordinates.size() < 2) {
                    return;
                }
                if (mapHeight == 0) {
                    return;
                }
                pendingZoom = false;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng coord : coordinates) {
                    builder.include(coord);
                }
                int viewHeight = screenHeight - statusBarHeight - mapHeight;
                baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(
                        builder.build(), screenWidth,
                        viewHeight - (int) (screenHeight * 0.2)));
            }
        });

        UiSettings uiSettings = baiduMap.getUiSettings();
        uiSettings.setOverlookingGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        startIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_me_history_startpoint);
        endIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.ic_me_history_finishpoint);
    }

    /**
     * Consumes the back key and navigates the same way as the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFromRecord) {
                activity.goBack();
            } else {
                activity.openFragment(RunTypeChooseFragment.class);
            }
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // The avatar is loaded only when a non-empty relative path is stored; that path is
        // appended to a fixed media base address.
        String headUrl = prefs.getString("headUrl", "");
        String nickname = prefs.getString("nickname", "");
        nicknameView.setText(nickname);
        if (!headUrl.equals("")) {
            String url = "http://www.sports-app.example/media" + headUrl;
            activity.loadImage(url, headImage);
        }

        Bundle args = getFragmentArguments();
        // isFromRecord is read before the null check, so navigation is set even when no record was
        // passed; with no record, the stats, track and map keep their earlier content.
        isFromRecord = args.getBoolean("isFromRecord");
        SportRecordSingle info = args.getParcelable("recordInfo");
        if (info == null) {
            return;
        }

        stepView.setText(String.valueOf(info.getStepCount()));
        // Distance is divided by 1000 and shown with two decimals in the default locale, e.g. 5234
        // becomes 5.23.
        distanceView.setText(String.format(Locale.getDefault(), "%.2f",
                info.getDistance() / 1000f));
        consumeView.setText(String.valueOf(info.getConsume()));
        speedView.setText(ByteUtil2.formatSpeed(info.getSpeed()));
        timeView.setText(ByteUtil2.formatDuration(info.getSportTime()));
        dateView.setText(ByteUtil2.formatDate(info.getStartDate().getTimeMillis()));
        coordinates = info.getCoordinateList();
        // Resumes the map and removes the overlays of any earlier record before new ones are
        // drawn.
        mapView.onResume();
        baiduMap.clear();
        // If the map has not loaded or layout has not measured rootLayout, the fit is deferred to
        // the callbacks in initViews; otherwise it is done now when there are at least two points.
        if (!mapLoaded || mapHeight == 0) {
            pendingZoom = true;
        } else if (coordinates != null && coordinates.size() >= 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng coord : coordinates) {
                builder.include(coord);
            }
            int viewHeight = screenHeight - statusBarHeight - mapHeight;
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(
                    builder.build(), screenWidth,
                    viewHeight - (int) (screenHeight * 0.2)));
        }
        // Drawing needs more than two points while fitting needs two, so a two-point track is
        // framed but not drawn. The z-indexes stack the line at 1, the start marker at 2 and the
        // end marker at 3, so the end marker sits on top when the two coincide, as on a loop.
        if (coordinates != null && coordinates.size() > 2) {
            OverlayOptions polylineOverlay = new PolylineOptions()
                    .width(13).color(0xff90cc56).points(coordinates);
            Polyline polyline = (Polyline) baiduMap
                    .addOverlay(polylineOverlay);
            polyline.setZIndex(1);

            OverlayOptions startMarker = new MarkerOptions()
                    .position(coordinates.get(0)).icon(startIcon).zIndex(2);
            baiduMap.addOverlay(startMarker);
            OverlayOptions endMarker = new MarkerOptions()
                    .position(coordinates.get(coordinates.size() - 1))
                    .icon(endIcon).zIndex(3);
            baiduMap.addOverlay(endMarker);
        }
    }

    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        mapView.onPause();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                if (isFromRecord) {
                    activity.goBack();
                } else {
                    activity.openFragment(RunTypeChooseFragment.class);
                }
                break;
            case R.id.img_share:
                // The snapshot arrives asynchronously; the progress dialog covers the wait and is
                // dismissed first thing in the callback.
                showProgressDialog(getString(R.string.glean_share_data));
                baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap mapBitmap) {
                        progressDialog.dismiss();
                        // The map bitmap is combined with a capture of rootLayout into one image,
                        // which is saved and handed to the share panel only when saving returned a
                        // path.
                        mapBitmap = BitmapUtil.combineBitmaps(mapBitmap,
                                ScreenshotUtil.captureView(rootLayout));
                        String path = BitmapUtil.saveBitmap(activity,
                                mapBitmap);
                        if (path != null) {
                            OnekeyShare oks = new OnekeyShare();
                            oks.setImagePath(path);
                            oks.show(activity);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Destroys the map view, then recycles the marker icons created in initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        startIcon.recycle();
        endIcon.recycle();
    }

    /**
     * onPause and onResume forward the fragment lifecycle to the map view.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

}
