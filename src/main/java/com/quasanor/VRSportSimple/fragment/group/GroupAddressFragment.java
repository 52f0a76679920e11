/*
 * Lets the user choose a place on a Baidu TextureMapView and name it. Each time the screen is
 * shown, updateTitle clears the address and asks LocationUtil for a fix; a fix fills in the
 * address and centres the map on it at zoom 18. Whenever a map move finishes, the status listener
 * stores the map's centre in point and redraws a single marker there. The complete button, the
 * title back icon and the back key all leave through back, which hands a Bundle to the previous
 * fragment. The map view's lifecycle follows the fragment's.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.util.LocationUtil;
import com.solrolin.framework.BaseFragment;

/**
 * Picks a place: the point at the centre of the map (first the location fix, then wherever the map
 * is moved) and an address, filled from the fix and editable. Goes back with "from" = "address",
 * "groupLocation", "longitude" and "latitude"; the callers ignore an empty "groupLocation", which
 * is what a back without a pick returns.
 */
public class GroupAddressFragment extends BaseFragment {

    private TextureMapView mapView;
    private BaiduMap baiduMap;
    private EditText addressInput;
    private LocationUtil locationUtil;
    private LatLng point;
    /**
     * Created once with the fragment and reused for every marker drawn.
     */
    private BitmapDescriptor pointIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_me_history_startpoint);

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_address;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends "" as the location, but back still fills in the coordinates of
                // any point already chosen.
                back("");
            }
        });
        setRightText(getString(R.string.complete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed address is sent as it stands, even when it is empty or edited away
                // from the address of the fix.
                back(addressInput.getText().toString());
            }
        });
        mapView = findViewById2(R.id.map_view);
        addressInput = findViewById2(R.id.edit_text_address);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // target is the map's centre, so point follows the centre rather than a tapped
                // spot.
                point = mapStatus.target;
                // Clearing first removes every overlay, so only one marker remains, at the newest
                // centre.
                baiduMap.clear();
                baiduMap.addOverlay(new MarkerOptions().position(point).icon(pointIcon));
            }
        });
        locationUtil = new LocationUtil(activity);
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        addressInput.setText("");
        // point is not reset here, so a point stored on an earlier showing still counts until the
        // map moves again.
        locationUtil.startLocation(new LocationUtil.LocationCallback() {
            @Override
            public void onLocationReceived(LocationUtil.LocationResult locationResult) {
                addressInput.setText(locationResult.getAddress());
                MapStatus.Builder builder = new MapStatus.Builder();
                builder.zoom(18.0F);
                // LatLng takes latitude first, then longitude. Setting the map status moves the
                // centre, and it is the finished move that stores point.
                builder.target(new LatLng(Double.valueOf(locationResult.getLatitude()), Double.valueOf(locationResult.getLongitude())));
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }

            @Override
            public void onLocationFailed() {
                // On failure only a warning is logged: the address stays empty and point keeps its
                // earlier value, which is null on a first showing.
                Log.w("GroupAddress", "Location util get location fail!");
            }
        });
    }

    private void back(String location) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "address");
        // With no point yet, all three values are "", whatever the address text holds; for
        // example, tapping complete before any map move returns only empty strings.
        bundle.putString("groupLocation", point == null ? "" : location);
        bundle.putString("longitude", point == null ? "" : String.valueOf(point.longitude));
        bundle.putString("latitude", point == null ? "" : String.valueOf(point.latitude));
        activity.showPreviousFragment(bundle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back("");
            // The key is consumed so that leaving goes through back(""); other keys return false
            // and are not handled here.
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view needs the fragment's resume, pause and destroy forwarded to it so that it
        // can run and release its rendering.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
