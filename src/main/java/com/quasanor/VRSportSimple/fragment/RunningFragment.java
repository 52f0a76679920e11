/*
 * Runs one exercise session screen with start, pause, continue, lock and end controls. Pressing
 * start sends a Messenger to the sensor service. Its reports arrive in StepHandler, which
 * subtracts a baseline snapshot and adds the totals folded in at each pause before it shows steps,
 * distance, calories, time and pace. Outdoors, a location client and the accelerometer and
 * magnetometer also drive a map with a GPS signal badge, a start marker and a polyline of track
 * points. Ending either uploads the totals through requestRefresh or discards them, then
 * resetSport opens a share screen. resetSport must read the handler's counters before it clears
 * them.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BandSummary;
import com.quasanor.VRSportSimple.httpbean.MyDate;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.solrolin.framework.BaseFragment;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RunningFragment extends BaseFragment implements SensorEventListener, View.OnClickListener,
        View.OnLongClickListener {
	private ImageView startPauseImage, lockImage, unlockImage, showMapImage;
	private TextView startPauseText;
	private BaseApplication app;
	private StepHandler stepHandler;
	private SensorManager sensorManager;
	private Sensor accelerometer, magnetometer;
	private Messenger messenger;
	private long startTime;
	/**
	 * Session phase: stateIdle before start and after reset, stateRunning while counting, and the
	 * literal 2 set by the pause button; StepHandler only updates the display when this equals
	 * stateRunning.
	 */
	private byte state;
	private final byte stateIdle = 0, stateRunning = 1;
	/**
	 * locked makes onClick ignore all taps until a long press on the unlock image; locating is
	 * true only while the location client and compass listeners are registered, so cleanup stops
	 * them only when set.
	 */
	private boolean locked, locating, hasStartPoint, indoor;
	/**
	 * signalLevel starts at 0, which matches none of the levels 1 to 3, so the first location fix
	 * always sets the GPS badge.
	 */
	private int signalLevel, targetType;
	/**
	 * Recorded GPS fixes in order; index 0 is the start marker, and fewer than two points makes
	 * the session count as indoor for upload and sharing.
	 */
	private List<LatLng> trackPoints = new ArrayList<>();
	/********************************************** 布局1（常规界面） ***************************************************/
	private ConstraintLayout gpsSignalLayout, progressLayout, continueLayout, endLayout, startPauseLayout;
	private ImageView gpsSignalImage;
	private TextView gpsSignalText, distanceText, timeText, speedText, stepText, consumeText, targetText;
	private ProgressBar progressBar;
	/********************************************** 布局2（定位、地图界面） ***************************************************/
	private ConstraintLayout mapLayout;
	private ImageView mapGpsSignalImage;
	private TextView mapGpsSignalText, mapDistanceText, mapTimeText, mapSpeedText, mapStepText, mapConsumeText;
	private TextureMapView mapView;
	private BaiduMap baiduMap;
	private double latitude, longitude;
	private String province, city, district;
	private LocationClient locationClient;
	private BitmapDescriptor startPointIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_me_history_startpoint);
	/******************************************** 传感器数据 ******************************************************/
	private float[] accelerometerValues, magnetometerValues, rotationMatrix = new float[9], orientation = new float[3];
	/**
	 * accuracy is the last location radius, reused when the compass pushes a new heading; zoom is
	 * kept from the user's last map gesture so re-centering keeps their zoom level.
	 */
	private float accuracy, zoom;
	/**
	 * lastBearing is compared with each new compass bearing so the map is only updated when the
	 * whole-degree heading changes.
	 */
	private int lastBearing, bearing;
	private LatLng lastLocation;
	private Dialog dialog;
	
	/**
	 * Builds the shared confirm dialog: type 0 asks whether to leave a running session and ends it
	 * on confirm; type 1 follows a failed upload for lack of network and discards the session on
	 * confirm, using the layout's default button labels.
	 */
	private void showExitDialog(final byte type) {
		View view = getLayoutInflater().inflate(R.layout.dialog_notify, new LinearLayout(activity));
		TextView text = (TextView) view.findViewById(R.id.tv_text);
		TextView confirm = (TextView) view.findViewById(R.id.tv_confirm);
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		RelativeLayout confirmLayout = (RelativeLayout) view.findViewById(R.id.ly_confirm);
		RelativeLayout cancelLayout = (RelativeLayout) view.findViewById(R.id.ly_cancel);
		switch (type) {
			case 0:
				text.setText(getString(R.string.no_stop_sport_exit));
				confirm.setText(getString(R.string.exit_sport));
				cancel.setText(getString(R.string.continue_sport));
				break;
			case 1:
				text.setText(getString(R.string.no_network_stop_sport));
				break;
		}
		confirmLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listeners read the dialog field when tapped, and showTargetReachDialog also
				// reassigns that field, so the dismiss acts on whichever dialog was created last.
				dialog.dismiss();
				switch (type) {
					case 0:
						finishSport();
						break;
					case 1:
						resetSport();
						break;
				}
			}
		});
		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// The dialog is 80% of screen width, so a 1080 px wide display gives 864 px.
		params.width = metrics.widthPixels * 8 / 10;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.show();
	}
	
	/**
	 * With zero steps nothing is sent and the run type picker opens. Otherwise, with a network,
	 * the totals are uploaded and the screen is reset. Without a network the type 1 dialog lets
	 * the user discard the session.
	 */
	private void finishSport() {
		if(stepHandler.steps == 0) {
			activity.openFragment(RunTypeChooseFragment.class);
		}
		else {
			if(NetworkUtil.isNetworkAvailable(activity)) {
				// Indoor is decided here by the track size, not by the indoor argument, so an
				// outdoor run that never got a good first GPS fix is still sent as indoor with
				// empty location fields.
				boolean isIndoor = trackPoints.size() < 2;
				// Nineteen values added in a fixed order: user id, distance, steps, calories,
				// duration in milliseconds (seconds times 1000), target value, heart rate, speed,
				// "lng,lat", province, city, district, start and end times, the indoor/outdoor
				// tag, the track string, the constant 1, nickname and token.
				List<Object> values = new ArrayList<>(19);
				values.add(app.getCurrentUserId());
				values.add(stepHandler.distance);
				values.add(stepHandler.steps);
				values.add(stepHandler.calories);
				values.add(stepHandler.elapsedSeconds * 1000);
				values.add(stepHandler.targetValue);
				values.add(stepHandler.heartRate);
				values.add(stepHandler.speed);
				values.add(isIndoor ? "" : longitude + "," + latitude);
				values.add(isIndoor ? "" : province);
				values.add(isIndoor ? "" : city);
				values.add(isIndoor ? "" : district);
				values.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(startTime)));
				values.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
				values.add(isIndoor ? "indoor" : "outdoor");
				values.add(isIndoor ? "" : trackToString(trackPoints));
				values.add(1);
				values.add(app.getNickname());
				values.add(app.getToken());
				requestRefresh(309, values);
				// resetSport runs after requestRefresh has received its values, and resetSport
				// builds the share record from the counters before it zeroes them.
				resetSport();
			}
			else {
				showExitDialog((byte) 1);
			}
		}
	}
	
	/**
	 * Joins points as "longitude,latitude" pairs separated by "@", with no trailing separator; two
	 * points give "a,b@c,d", and a null or empty list gives an empty string.
	 */
	private String trackToString(List<LatLng> trackPoints) {
		StringBuilder builder = new StringBuilder();
		if(trackPoints != null && trackPoints.size() > 0) {
			for(int i = 0; i < trackPoints.size(); i++) {
				LatLng point = trackPoints.get(i);
				if(i == trackPoints.size() - 1) {
					builder.append(point.longitude);
					builder.append(",");
					builder.append(point.latitude);
				}
				else {
					builder.append(point.longitude);
					builder.append(",");
					builder.append(point.latitude);
					builder.append("@");
				}
			}
		}
		return builder.toString();
	}
	
	/** 重置运动 */
	private void resetSport() {
		// Stops location and compass updates and clears the map overlays only if a session started
		// them. It then returns the controls and all readouts to their zero state and opens a
		// share screen with the session totals: the plain record screen below two track points,
		// the outdoor screen otherwise. The counters are cleared last because the share record
		// reads them first.
		if(locating) {
			locating = false;
			locationClient.stop();
			sensorManager.unregisterListener(this);
			baiduMap.clear();
		}
		state = stateIdle;
		continueLayout.setVisibility(View.GONE);
		endLayout.setVisibility(View.GONE);
		startPauseLayout.setVisibility(View.VISIBLE);
		startPauseImage.setImageResource(R.drawable.run_btn_start);
		startPauseText.setText(getString(R.string.start));
		distanceText.setText(getString(R.string.zero_mileage));
		timeText.setText(getString(R.string.zero_time));
		speedText.setText("0");
		stepText.setText("0");
		consumeText.setText("0");
		// The map readouts only exist in use for outdoor sessions, so indoor sessions skip them.
		if(!indoor) {
			mapDistanceText.setText(getString(R.string.zero_mileage));
			mapTimeText.setText(getString(R.string.zero_time));
			mapSpeedText.setText("0");
			mapStepText.setText("0");
			mapConsumeText.setText("0");
		}
		MyDate myDate = new MyDate();
		myDate.setTime(startTime);
		SportRecordSingle recordSingle = new SportRecordSingle();
		recordSingle.setStepCount(stepHandler.steps);
		recordSingle.setDistance(stepHandler.distance);
		recordSingle.setConsume(stepHandler.calories);
		recordSingle.setSpeed(stepHandler.speed);
		recordSingle.setSportTime(stepHandler.elapsedSeconds * 1000);
		recordSingle.setStartDate(myDate);
		recordSingle.setCoordinateList(trackPoints);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromRecord", false);
		bundle.putParcelable("recordInfo", recordSingle);
		if(trackPoints.size() < 2)
			activity.openFragment(ShareRecordFragment.class, bundle);
		else
			activity.openFragment(ShareOutdoorFragment.class, bundle);
		stepHandler.resetCounters();
	}
	
	/**
	 * Binds both layouts and their listeners, loads the last saved position and region from shared
	 * preferences, with fixed fallbacks, and configures the location client, the map and the
	 * sensors. Nothing starts here; location and sensors begin only when the start button is
	 * pressed.
	 */
	@Override
	protected void initViews() {
		setTitleHidden(true);
		gpsSignalLayout = (ConstraintLayout) findViewById2(R.id.cl_gps_signal);
		gpsSignalImage = (ImageView) findViewById2(R.id.img_gps_signal);
		gpsSignalText = (TextView) findViewById2(R.id.tv_gps_signal);
		distanceText = (TextView) findViewById2(R.id.tv_distance);
		timeText = (TextView) findViewById2(R.id.tv_time);
		speedText = (TextView) findViewById2(R.id.tv_speed);
		stepText = (TextView) findViewById2(R.id.tv_step);
		consumeText = (TextView) findViewById2(R.id.tv_consume);
		progressLayout = (ConstraintLayout) findViewById2(R.id.cl_progress);
		progressBar = (ProgressBar) findViewById2(R.id.progress_bar_target);
		targetText = (TextView) findViewById2(R.id.tv_target);
		continueLayout = (ConstraintLayout) findViewById2(R.id.cl_continue);
		endLayout = (ConstraintLayout) findViewById2(R.id.cl_end);
		startPauseLayout = (ConstraintLayout) findViewById2(R.id.cl_start_pause);
		startPauseImage = (ImageView) findViewById2(R.id.img_start_pause);
		startPauseText = (TextView) findViewById2(R.id.tv_start_pause);
		lockImage = (ImageView) findViewById2(R.id.img_lock);
		unlockImage = (ImageView) findViewById2(R.id.img_unlock);
		showMapImage = (ImageView) findViewById2(R.id.img_show_map);
		continueLayout.setOnClickListener(this);
		endLayout.setOnClickListener(this);
		startPauseLayout.setOnClickListener(this);
		showMapImage.setOnClickListener(this);
		lockImage.setOnClickListener(this);
		// Unlock uses a long press, which onClick's locked check does not block, so a locked
		// screen can only be reopened this way.
		unlockImage.setOnLongClickListener(this);
		mapLayout = (ConstraintLayout) findViewById2(R.id.cl_map);
		mapView = (TextureMapView) findViewById2(R.id.map_view);
		mapGpsSignalImage = (ImageView) findViewById2(R.id.img_map_gps_signal);
		mapGpsSignalText = (TextView) findViewById2(R.id.tv_map_gps_signal);
		mapTimeText = (TextView) findViewById2(R.id.tv_map_time);
		mapSpeedText = (TextView) findViewById2(R.id.tv_map_speed);
		mapStepText = (TextView) findViewById2(R.id.tv_map_step);
		mapDistanceText = (TextView) findViewById2(R.id.tv_map_distance);
		mapConsumeText = (TextView) findViewById2(R.id.tv_map_consume);
		ImageView closeMapImage = (ImageView) findViewById2(R.id.img_map_close);
		closeMapImage.setOnClickListener(this);
		SharedPreferences sp = getSharedPrefs();
		zoom = 18f;
		longitude = Double.valueOf(sp.getString("longitude", "113.325536"));
		latitude = Double.valueOf(sp.getString("latitude", "23.094471"));
		province = sp.getString("province", "广东");
		city = sp.getString("city", "广州");
		district = sp.getString("district", "海珠");
		LocationClientOption option = new LocationClientOption();
		// Fixes are requested in the map library's bd09ll coordinate type with GPS enabled, so the
		// stored latitude and longitude match what the map draws.
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		option.setOpenAutoNotifyMode(2000, 5, 1);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationClient = new LocationClient(activity);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new LocationListener());
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setOnMapStatusChangeListener(new MapStatusListener());
		// FOLLOWING mode keeps the map's own location marker and camera tied to the location data
		// pushed in onSensorChanged and onReceiveLocation.
		MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null);
		baiduMap.setMyLocationConfiguration(configuration);
		app = (BaseApplication) activity.getApplication();
		stepHandler = new StepHandler(this);
		// Messages from the sensor service reach the handler through this Messenger, which the
		// start button sends as replyTo.
		messenger = new Messenger(stepHandler);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// getSystemService may return null, and onClick checks the manager again before
		// registering listeners.
		if(sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mapLayout.getVisibility() == View.VISIBLE) {
				mapLayout.setVisibility(View.GONE);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				return true;
			}
			else if(state != stateIdle) {
				showExitDialog((byte) 0);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void updateTitle() {
		mapView.onResume();
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.zoom(zoom);
		builder.target(new LatLng(latitude, longitude));
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		Bundle bundle = getFragmentArguments();
		indoor = bundle.getBoolean("isIndoor");
		if(indoor) {
			showMapImage.setVisibility(View.GONE);
			gpsSignalLayout.setVisibility(View.GONE);
		}
		else {
			showMapImage.setVisibility(View.VISIBLE);
			gpsSignalLayout.setVisibility(View.VISIBLE);
		}
		targetType = bundle.getInt("targetType");
		switch(bundle.getInt("runType", 0)) {
			case 1:
				progressLayout.setVisibility(View.GONE);
				break;
			case 2:
			case 3:
				progressLayout.setVisibility(View.VISIBLE);
				// The bar's maximum is the raw target, in the same unit StepHandler feeds as
				// progress for that targetType: steps, distance, seconds or calories.
				int target = bundle.getInt("targetNum", 0);
				StringBuilder builder1 = new StringBuilder(getString(R.string.target));
				switch(targetType) {
					case 1:
						builder1.append("：");
						builder1.append(target);
						builder1.append(getString(R.string.step_unit));
						break;
					case 2:
						builder1.append("：");
						// targetType 2 is shown in kilometres, so a target of 5000 displays as
						// "5.00".
						builder1.append(String.format(Locale.getDefault(), "%.2f", (float) target / 1000));
						builder1.append(getString(R.string.km));
						break;
					case 3:
						builder1.append("：");
						// targetType 3 is shown as whole minutes using integer division, so 1800
						// shows 30 and 90 shows 1.
						builder1.append(target / 60);
						builder1.append(getString(R.string.minute));
						break;
					case 4:
						builder1.append("：");
						builder1.append(target);
						builder1.append(getString(R.string.cal_en));
						break;
				}
				targetText.setText(builder1.toString());
				progressBar.setMax(target);
				break;
		}
	}
	
	@Override
	public String getTitle() {
		return "";
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_run;
	}
	
	@Override
	public int getBackgroundResId() {
		return R.color.white;
	}
	
	@Override
	public void hideKeyboard() {
		super.hideKeyboard();
		mapView.onPause();
	}
	
	// 达到目标
	public void showTargetReachDialog() {
		// Shown once per session when the progress bar reaches its maximum. It uses the shared
		// dialog field at 90% of screen width, and unlike the exit dialog it can be dismissed by
		// tapping outside.
		LinearLayout root = new LinearLayout(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_target_reach, root);
		TextView text = (TextView) view.findViewById(R.id.tv_prompt);
		ImageView close = (ImageView) view.findViewById(R.id.img_close);
		TextView continueTv = (TextView) view.findViewById(R.id.tv_confirm);
		text.setText(getString(R.string.transcend_target));
		continueTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = metrics.widthPixels * 9 / 10;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}
	
	@Override
	public void onClick(View view) {
		if(locked)
			return;
		ImageView visibleImg = null;
		switch(view.getId()) {
			case R.id.cl_continue:
				// Continue only sets the state back to running; StepHandler's pause snapshot
				// already holds the baseline, so the next report adds its difference from that
				// point onto the folded totals.
				state = stateRunning;
				continueLayout.setVisibility(View.GONE);
				endLayout.setVisibility(View.GONE);
				startPauseLayout.setVisibility(View.VISIBLE);
				visibleImg = lockImage;
				break;
			case R.id.cl_end:
				finishSport();
				break;
			case R.id.cl_start_pause:
				if(state == stateRunning) {
					// Pausing does not stop the service. It sets pausePending so that the next
					// report folds the progress so far into the accumulated totals and becomes the
					// new baseline, and later reports are ignored while the state is not running.
					state = 2;
					startPauseLayout.setVisibility(View.GONE);
					continueLayout.setVisibility(View.VISIBLE);
					endLayout.setVisibility(View.VISIBLE);
					lockImage.setVisibility(View.GONE);
					stepHandler.pausePending = true;
				}
				else {
					// Starting requires a connected sensor service; otherwise only a toast is
					// shown and the state stays idle.
					if(SensorServiceManager.getInstance().isConnected()) {
						state = stateRunning;
						startPauseImage.setImageResource(R.drawable.run_btn_pause);
						startPauseText.setText(getString(R.string.pause));
						lockImage.setVisibility(View.VISIBLE);
						// resetPending makes the next report become the zero baseline, so totals
						// count from this press and not from the device's running totals.
						stepHandler.resetPending = true;
						startTime = System.currentTimeMillis();
						trackPoints.clear();
						hasStartPoint = false;
						// Location and compass listeners are registered only outdoors, and
						// locating records that they must be stopped later.
						if(!indoor) {
							locating = true;
							locationClient.start();
							if(sensorManager != null) {
								sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
								sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
							}
						}
						try {
							// hand the sensor service our messenger so it reports sport data back
							Message message = Message.obtain();
							message.what = -1;
							message.replyTo = messenger;
							SensorServiceManager.getInstance().getMessenger().send(message);
						}
						catch(RemoteException e) {
							e.printStackTrace();
						}
					}
					else {
						showToast("未连接传感器！");
					}
				}
				break;
			case R.id.img_lock:
				locked = true;
				lockImage.setVisibility(View.GONE);
				startPauseLayout.setVisibility(View.GONE);
				visibleImg = unlockImage;
				break;
			case R.id.img_map_close:
				// While the map is open StepHandler writes only the map readouts, so closing it
				// copies them back to the main readouts to keep them current.
				timeText.setText(mapTimeText.getText());
				speedText.setText(mapSpeedText.getText());
				stepText.setText(mapStepText.getText());
				distanceText.setText(mapDistanceText.getText());
				consumeText.setText(mapConsumeText.getText());
				mapLayout.setVisibility(View.GONE);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case R.id.img_show_map:
				// Opening the map copies the current main readouts so the overlay starts in step,
				// and the screen is kept on while it shows.
				mapTimeText.setText(timeText.getText());
				mapSpeedText.setText(speedText.getText());
				mapStepText.setText(stepText.getText());
				mapDistanceText.setText(distanceText.getText());
				mapConsumeText.setText(consumeText.getText());
				mapLayout.setVisibility(View.VISIBLE);
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
		}
		if(visibleImg != null) {
			visibleImg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		if(locating) {
			locationClient.stop();
			sensorManager.unregisterListener(this);
		}
		startPointIcon.recycle();
	}
	
	@Override
	public boolean onLongClick(View view) {
		if(view.getId() != R.id.img_unlock)
			return false;
		if(locked) {
			locked = false;
			unlockImage.setVisibility(View.GONE);
			lockImage.setVisibility(View.VISIBLE);
			startPauseLayout.setVisibility(View.VISIBLE);
		}
		return true;
	}
	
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
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerValues = event.values;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magnetometerValues = event.values;
				break;
			default:
				break;
		}
		if(accelerometerValues == null) {
			return;
		}
		if(magnetometerValues == null) {
			return;
		}
		if(SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues)) {
			SensorManager.getOrientation(rotationMatrix, orientation);
			double angle = 180 * orientation[0];
			// The azimuth in radians becomes whole degrees in 0 to 359: -π/2 gives -90 + 360 =
			// 270, and 0.5 rad gives 388.6, truncated to 388, then 388 % 360 = 28.
			bearing = (int) (angle / Math.PI + 360) % 360;
			if(bearing != lastBearing) {
				// The map's location marker is rebuilt with the cached position and accuracy so
				// only its direction changes.
				MyLocationData.Builder builder = new MyLocationData.Builder();
				builder.accuracy(accuracy);
				builder.direction(bearing);
				builder.longitude(longitude);
				builder.latitude(latitude);
				baiduMap.setMyLocationData(builder.build());
				lastBearing = bearing;
			}
		}
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep the fragment alive; after the
	 * fragment is gone, messages are dropped.
	 */
	private static class StepHandler extends Handler {
		private WeakReference<RunningFragment> runFragmentRef;
		/**
		 * Snapshot of the last report taken at start or pause. Each total is the difference
		 * between the current report and this snapshot plus the matching accumulated value.
		 */
		private BandSummary baseline;
		private int distance, steps, calories, elapsedSeconds, caloriesAccumulated, timeAccumulated, heartRate, speed, distanceAccumulated, stepsAccumulated,
				targetValue;
		/**
		 * Flags set by the fragment's buttons and consumed by the next report; targetReached keeps
		 * the goal dialog to a single showing until resetCounters.
		 */
		boolean pausePending, targetReached, resetPending;
		
		private StepHandler(RunningFragment fragment) {
			runFragmentRef = new WeakReference<>(fragment);
		}
		
		/**
		 * Zeroes every total and the folded totals and re-arms the goal dialog; the baseline is
		 * kept until the next start replaces it.
		 */
		private void resetCounters() {
			distance = steps = calories = elapsedSeconds = distanceAccumulated = stepsAccumulated = caloriesAccumulated = timeAccumulated = speed = heartRate = targetValue = 0;
			targetReached = false;
		}
		
		@Override
		public void handleMessage(Message msg) {
			RunningFragment fragment = runFragmentRef.get();
			if(fragment == null)
				return;
			// sport data reported by the sensor service
			if(msg.what == 3) {
				BandSummary summary = (BandSummary) msg.obj;
				if(resetPending) {
					resetPending = false;
					baseline = summary;
					resetCounters();
					return;
				}
				if(pausePending) {
					pausePending = false;
					// Each total reads a fixed report field: steps from getSteps, distance from
					// getHeartRate, calories from getCalories and elapsed seconds from
					// getDistance.
					stepsAccumulated += summary.getSteps() - baseline.getSteps();
					distanceAccumulated += summary.getHeartRate() - baseline.getHeartRate();
					caloriesAccumulated += summary.getCalories() - baseline.getCalories();
					timeAccumulated += summary.getDistance() - baseline.getDistance();
					baseline = summary;
					return;
				}
				if(fragment.state != fragment.stateRunning)
					return;
				speed = summary.getDeepSleep();
				targetValue = summary.getBattery();
				heartRate = summary.getType();
				// With 1300 steps at the pause snapshot and 300 folded, a later report of 1450
				// gives 1450 - 1300 + 300 = 450.
				steps = summary.getSteps() - baseline.getSteps() + stepsAccumulated;
				distance = summary.getHeartRate() - baseline.getHeartRate() + distanceAccumulated;
				calories = summary.getCalories() - baseline.getCalories() + caloriesAccumulated;
				elapsedSeconds = summary.getDistance() - baseline.getDistance() + timeAccumulated;
				if(fragment.mapLayout.getVisibility() == View.VISIBLE) {
					fragment.mapStepText.setText(String.valueOf(steps));
					// Distance is in metres and shown as kilometres with two decimals, so 2340
					// becomes "2.34".
					fragment.mapDistanceText.setText(String.format(Locale.getDefault(), "%.2f", (float) distance / 1000));
					fragment.mapConsumeText.setText(String.valueOf(calories));
					fragment.mapTimeText.setText(DateUtil.formatDuration(elapsedSeconds, "00:00:00"));
					// speed is seconds per unit shown as minutes'seconds", so 385 gives 6'25".
					fragment.mapSpeedText.setText(String.valueOf(speed / 60 + "'" + speed % 60 + "\""));
				}
				else {
					fragment.stepText.setText(String.valueOf(steps));
					fragment.distanceText.setText(String.format(Locale.getDefault(), "%.2f", (float) distance / 1000));
					fragment.consumeText.setText(String.valueOf(calories));
					fragment.timeText.setText(DateUtil.formatDuration(elapsedSeconds, "00:00:00"));
					fragment.speedText.setText(String.valueOf(speed / 60 + "'" + speed % 60 + "\""));
					// Only the main layout shows the goal bar, so progress and the goal check run
					// only while the map is hidden.
					switch(fragment.targetType) {
						case 1:
							fragment.progressBar.setProgress(steps);
							break;
						case 2:
							fragment.progressBar.setProgress(distance);
							break;
						case 3:
							fragment.progressBar.setProgress(elapsedSeconds);
							break;
						case 4:
							fragment.progressBar.setProgress(calories);
							break;
					}
					// ProgressBar clamps progress to its maximum, so overshooting the target still
					// matches getMax and triggers the vibration and dialog once.
					if(!targetReached && fragment.progressBar.getProgress() == fragment.progressBar.getMax()) {
						targetReached = true;
						Vibrator vibrator = (Vibrator) fragment.activity.getSystemService(Context.VIBRATOR_SERVICE);
						if(vibrator != null)
							vibrator.vibrate(800L);
						fragment.showTargetReachDialog();
					}
				}
			}
		}
	}
	
	/**
	 * Only the end of a gesture matters here: it saves the zoom so later re-centering in
	 * onReceiveLocation and updateTitle keeps it.
	 */
	public class MapStatusListener implements BaiduMap.OnMapStatusChangeListener {
		
		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus) {
		
		}
		
		@Override
		public void onMapStatusChangeStart(MapStatus mapStatus, int i) {
		
		}
		
		@Override
		public void onMapStatusChange(MapStatus mapStatus) {
		
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus mapStatus) {
			zoom = mapStatus.zoom;
		}
	}
	
	public class LocationListener extends BDAbstractLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			accuracy = bdLocation.getRadius();
			latitude = bdLocation.getLatitude();
			longitude = bdLocation.getLongitude();
			province = bdLocation.getProvince();
			city = bdLocation.getCity();
			district = bdLocation.getDistrict();
			int level;
			// Radius in metres picks the badge: above 20 gives level 3, above 10 gives 2,
			// otherwise 1, so 15 gives level 2. Level 1 shows the _3 resources and level 3 the _1
			// resources.
			if(bdLocation.getRadius() > 20)
				level = 3;
			else if(bdLocation.getRadius() > 10)
				level = 2;
			else
				level = 1;
			if(level != signalLevel) {
				signalLevel = level;
				switch(signalLevel) {
					case 1:
						gpsSignalText.setText(getString(R.string.gps_signal_describe_3));
						mapGpsSignalText.setText(getString(R.string.gps_signal_describe_3));
						gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_3);
						mapGpsSignalImage.setImageResource(R.drawable.tag_gps_signal_3);
						break;
					case 2:
						gpsSignalText.setText(getString(R.string.gps_signal_describe_2));
						mapGpsSignalText.setText(getString(R.string.gps_signal_describe_2));
						gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_2);
						mapGpsSignalImage.setImageResource(R.drawable.tag_gps_signal_2);
						break;
					case 3:
						gpsSignalText.setText(getString(R.string.gps_signal_describe_1));
						mapGpsSignalText.setText(getString(R.string.gps_signal_describe_1));
						gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_1);
						mapGpsSignalImage.setImageResource(R.drawable.tag_gps_signal_1);
						break;
				}
			}
			LatLng latLng = new LatLng(latitude, longitude);
			// Only GPS-type fixes are drawn; other fix types still move the location marker and
			// camera below.
			if(bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
				OverlayOptions overlayOptions;
				if(hasStartPoint) {
					// Fixes within 5 metres of the last recorded point return early, so they also
					// skip the marker and camera update at the end of this method.
					if(DistanceUtil.getDistance(lastLocation, latLng) < 5)
						return;
					trackPoints.add(latLng);
					// Overlays are cleared and redrawn on each new point: the start marker at
					// index 0 plus one polyline through the whole track.
					baiduMap.clear();
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(trackPoints.get(0));
					markerOptions.icon(startPointIcon);
					baiduMap.addOverlay(markerOptions);
					overlayOptions = new PolylineOptions().width(14).color(0xAAF39221).points(trackPoints);
				}
				else {
					// The first point is taken only from a fix with a radius of 10 metres or less;
					// poorer fixes are dropped until one qualifies.
					if(bdLocation.getRadius() > 10)
						return;
					hasStartPoint = true;
					trackPoints.add(latLng);
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(latLng);
					markerOptions.icon(startPointIcon);
					overlayOptions = markerOptions;
				}
				baiduMap.addOverlay(overlayOptions);
				lastLocation = latLng;
			}
			// The marker keeps the last compass bearing so a position update does not reset its
			// direction.
			MyLocationData.Builder builder1 = new MyLocationData.Builder();
			builder1.accuracy(accuracy);
			builder1.direction(bearing);
			builder1.longitude(longitude);
			builder1.latitude(latitude);
			baiduMap.setMyLocationData(builder1.build());
			MapStatus.Builder builder2 = new MapStatus.Builder();
			builder2.zoom(zoom);
			builder2.target(latLng);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder2.build()));
		}
	}
}
