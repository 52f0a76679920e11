/*
 * Shows a map centred on the user, a GPS signal indicator and a heading-rotated location marker,
 * and opens RunningFragment for an outdoor run with runType 1. Each usable fix from the Baidu
 * LocationClient updates the stored position and accuracy, the static gpsSignalLevel that
 * RunChallengeFragment reads, the marker and the map centre. Accelerometer and magnetometer events
 * give a heading that redraws the marker whenever its whole degree changes. updateTitle and
 * onResume start the map, location client and sensors; hideKeyboard and onPause stop them; zoom
 * gestures are tracked so re-centring keeps the chosen zoom.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

/**
 * 户外跑步-自由跑步
 */
public class RunFreeOutdoorFragment extends BaseFragment implements SensorEventListener, View.OnClickListener {
    /**
     * Shared by all instances and read by RunChallengeFragment: 0 until the first fix after
     * updateTitle, then 1 for a radius up to 10, 2 for up to 20, 3 above 20.
     */
    protected static int gpsSignalLevel;

    private final int runType = 1;

    private TextureMapView mapView;
    private BaiduMap baiduMap;
    private LocationClient locationClient;
    /**
     * Last known position, seeded from shared preferences and replaced by each fix; sensor events
     * reuse it to redraw the marker.
     */
    private double longitude, latitude;
    /**
     * Heading in whole degrees, 0 to 359; lastDirection skips marker redraws while the heading is
     * unchanged.
     */
    private int direction, lastDirection;
    /**
     * accuracy is the radius of the last fix; zoomLevel starts at 18 and follows the map's
     * finished zoom changes.
     */
    private float accuracy, zoomLevel;

    private ImageView gpsSignalImage;
    private TextView gpsSignalText;

    private LocationManager locationManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, magnetometer;
    /**
     * Latest raw readings; both must have arrived before a heading is computed.
     */
    private float[] accelerometerValues, magnetometerValues;
    /**
     * Reused output buffers: a 3x3 rotation matrix and the azimuth, pitch and roll angles.
     */
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];

    @Override
    protected void initViews() {
        setTitleHidden(true);

        mapView = (TextureMapView) findViewById2(R.id.map_view);
        gpsSignalImage = (ImageView) findViewById2(R.id.img_gps_signal);
        gpsSignalText = (TextView) findViewById2(R.id.tv_gps_signal);

        ImageView startButton = (ImageView) findViewById2(R.id.img_start);
        startButton.setOnClickListener(this);

        SharedPreferences sharedPreferences = getSharedPrefs();
        zoomLevel = 18.0F;
        // Coordinates are stored as strings; the defaults apply when no value was saved.
        longitude = Double.valueOf(sharedPreferences.getString("longitude", "113.325536"));
        latitude = Double.valueOf(sharedPreferences.getString("latitude", "23.094471"));

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The client is configured and its listener registered here, but it starts only in
        // updateTitle, onResume or after permission is granted.
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setCoorType("bd09ll");
        locationClientOption.setOpenGps(true);
        locationClientOption.setOpenAutoNotifyMode(2000, 5, 1);
        locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient = new LocationClient(activity);
        locationClient.setLocOption(locationClientOption);
        BDAbstractLocationListener locationListener = new BaiduLocationListener();
        locationClient.registerLocationListener(locationListener);

        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        // Only the end of a map change matters: it records the zoom that later re-centring reuses.
        baiduMap.setOnMapStatusChangeListener(new MapStatusChangeListener());
        MyLocationConfiguration configuration = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null);
        baiduMap.setMyLocationConfiguration(configuration);
    }

    @Override
    public void updateTitle() {
        mapView.onResume();
        // Re-centres on the last known position at the current zoom before any new fix arrives.
        MapStatus.Builder statusBuilder = new MapStatus.Builder();
        statusBuilder.zoom(zoomLevel);
        statusBuilder.target(new LatLng(latitude, longitude));
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        // A disabled GPS provider is only logged; the location client is still started below.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.w("RunFreeOutdoor", "The GPS has not open!");
        }
        // Reset to 0, a value no fix produces, so the first fix always repaints the indicator.
        gpsSignalLevel = 0;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationClient.start();
        } else {
            // When a rationale is due, only a log line is written and no permission request is
            // made here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.i("RunFreeOutdoorFragment", "This need some explain");
            } else {
                // Request code 1 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_free_outdoor;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff7f7f7;
    }

    @Override
    public void hideKeyboard() {
        // Stops the same three things as onPause, undoing what updateTitle started.
        mapView.onPause();
        locationClient.stop();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_start:
                Bundle trainData = new Bundle();
                trainData.putBoolean("isIndoor", false);
                trainData.putInt("runType", runType);
                activity.openFragment(RunningFragment.class, trainData);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        locationClient.stop();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array or a denial leaves the client stopped.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationClient.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        locationClient.start();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Each sensor's latest values are kept; the heading needs one reading from each.
                accelerometerValues = event.values;
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetometerValues = event.values;
                break;
        }

        if (accelerometerValues == null) {
            return;
        }

        if (magnetometerValues == null) {
            return;
        }

        // getRotationMatrix returns false when the readings cannot give an orientation; the marker
        // then stays as it was.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles);

            // Azimuth in radians (-π to π) becomes degrees and is shifted into 0 to 359: e.g. -π/2
            // gives -90, plus 360 is 270; a fraction such as 270.6 is cut to 270.
            direction = (int) ((360.0 + orientationAngles[0] * 180.0F / Math.PI) % 360);
            if (direction != lastDirection) {
                MyLocationData.Builder locationBuilder = new MyLocationData.Builder();
                // Position and accuracy come from the last fix, or the stored defaults before any
                // fix.
                locationBuilder.accuracy(accuracy);
                locationBuilder.direction(direction);
                locationBuilder.longitude(longitude);
                locationBuilder.latitude(latitude);
                baiduMap.setMyLocationData(locationBuilder.build());
                lastDirection = direction;
            }
        }
    }

    public class BaiduLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            int levelTemp;

            // A failed fix carries no usable position or radius, so it is ignored.
            int locType = location.getLocType();
            if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
                    && locType != BDLocation.TypeOffLineLocation) {
                return;
            }

            // Radius bands: above 20 is level 3, above 10 is level 2, otherwise 1; e.g. a radius
            // of 15 gives level 2.
            accuracy = location.getRadius();
            if (accuracy > 20) {
                levelTemp = 3;
            } else if (accuracy > 10) {
                levelTemp = 2;
            } else {
                levelTemp = 1;
            }

            // Stored so sensor-driven marker updates show the newest position.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The indicator is repainted only when the level changes; level 3 maps to describe_1
            // and level 1 to describe_3, the same pairing RunChallengeFragment uses.
            if (levelTemp != gpsSignalLevel) {
                gpsSignalLevel = levelTemp;
                switch (levelTemp) {
                    case 2:
                        gpsSignalText.setText(getString(R.string.gps_signal_describe_2));
                        gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_2);
                        break;

                    case 3:
                        gpsSignalText.setText(getString(R.string.gps_signal_describe_1));
                        gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_1);
                        break;

                    case 1:
                        gpsSignalText.setText(getString(R.string.gps_signal_describe_3));
                        gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_3);
                        break;
                }
            }

            // The marker takes this fix's radius and position with the current sensor heading.
            MyLocationData.Builder locationBuilder = new MyLocationData.Builder();
            locationBuilder.accuracy(location.getRadius());
            locationBuilder.direction(direction);
            locationBuilder.longitude(location.getLongitude());
            locationBuilder.latitude(location.getLatitude());
            baiduMap.setMyLocationData(locationBuilder.build());

            // Every fix re-centres the map, so panning away is undone at the next fix while the
            // zoom from the last finished change is kept.
            MapStatus.Builder mapStatusBuilder = new MapStatus.Builder();
            mapStatusBuilder.zoom(zoomLevel);
            mapStatusBuilder.target(new LatLng(location.getLatitude(), location.getLongitude()));
            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()));
        }
    }

    /**
     * Only onMapStatusChangeFinish does any work; the other callbacks are empty.
     */
    public class MapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // Saved so later re-centring in updateTitle and each fix keeps the zoom the map ended
            // on.
            zoomLevel = mapStatus.zoom;
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

        }
    }
}
