/*
 * Shows today's activity summary on a ring and text fields, and checks once for an app update when
 * a network is available. initViews builds the views, registers ConnectReceiver for sensor
 * connection broadcasts and sends the version request; onSuccess compares the reply with the
 * installed version and may open showUpdateDialog, which can chain into showDownloadDialog. Each
 * updateTitle call resets the target display and, while the sensor service is connected, sends it
 * a message whose replies reach SportHandler through replyMessenger. The first reply with more
 * than zero steps after that call triggers a single activity upload.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.bean.BandSummary;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.AppVersionInfo;
import com.quasanor.VRSportSimple.service.UpdateAppService;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.quasanor.VRSportSimple.view.CircleImageView;
import com.quasanor.VRSportSimple.view.circleprogress.CircleProgress;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SportFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Target kind read from prefs in updateTitle (1 steps, 2 distance, 3 minutes, 4 calories);
	 * SportHandler uses it to pick which summary value drives the ring.
	 */
	private int targetType;
	/**
	 * Set in updateTitle and cleared by SportHandler after one upload, so each updateTitle allows
	 * at most one upload, and only once a summary reports steps above zero.
	 */
	private boolean startPending;                        //是否等待开始运动
	/**
	 * Shared by both dialogs: the button handlers dismiss whichever dialog this holds when they
	 * run, and showDownloadDialog replaces it.
	 */
	private Dialog versionDialog;                        //是否更新弹框
	private SharedPreferences prefs;
	private BaseApplication app;
	private SensorServiceManager sensorManager;
	private Messenger replyMessenger;                    //Handler message
	private LocalBroadcastManager localBroadcastManager;      //本地广播管理者
	private ConnectReceiver connectReceiver;             //连接状态服务的广播接收者

	private CircleImageView headImage;
	private CircleProgress circleProgress;               //自定义的进度条
	private LinearLayout notConnectLayout;
	private ImageView startImage;
	private TextView stepCountView;
	private TextView targetView;
	private TextView distanceView;
	private TextView timeView;
	private TextView consumeView;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_sport;
	}

	@Override
	protected int getBackgroundColor() {
		return 0xfff0f0f0;
	}

	@Override
	protected void initViews() {
		// The avatar is a square as tall as the title bar minus 16dp, so it fits inside the bar
		// with a margin.
		int height = getTitleView().getTitleBarHeight() - DensityUtil.dpToPx(activity, 16.0F);
		headImage = new CircleImageView(activity);
		headImage.setLayoutParams(new ViewGroup.LayoutParams(height, height));
		headImage.setBorderWidth(1);
		headImage.setBorderColor(0xffe0e0e0);
		setLeftView(headImage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getTabHost().setCurrentTab(3);
			}
		});
		setRightIcon(R.drawable.running_record, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getTabHost().setCurrentTab(0);
			}
		});

		circleProgress = (CircleProgress) findViewById2(R.id.circle_progress);
		notConnectLayout = (LinearLayout) findViewById2(R.id.ll_not_connect);
		startImage = (ImageView) findViewById2(R.id.img_start_running);
		stepCountView = (TextView) findViewById2(R.id.tv_step_count);
		targetView = (TextView) findViewById2(R.id.tv_target);
		distanceView = (TextView) findViewById2(R.id.tv_distance);
		timeView = (TextView) findViewById2(R.id.tv_time);
		consumeView = (TextView) findViewById2(R.id.tv_consume);

		circleProgress.setOnClickListener(this);
		notConnectLayout.setOnClickListener(this);
		startImage.setOnClickListener(this);
		targetView.setOnClickListener(this);
		((ViewGroup) findViewById2(R.id.ly_root)).setOnTouchListener(new SwipeUpListener(activity));

		// These helpers must be set before the version request and before updateTitle or onClick
		// use them.
		prefs = getSharedPrefs();
		sensorManager = SensorServiceManager.getInstance();
		app = (BaseApplication) getApplicationInstance();
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
		// Replies sent to this messenger are handled by SportHandler, which holds the fragment
		// only weakly.
		replyMessenger = new Messenger(new SportHandler(this));
		connectReceiver = new ConnectReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quasanor.VRSportSimple.action.SensorConnect");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		localBroadcastManager.registerReceiver(connectReceiver, intentFilter);

		//检测版本更新
		if (NetworkUtil.isNetworkAvailable(activity)) {
			// versionName stays empty if the package lookup fails, and missing prefs or Build
			// values are sent as empty strings, so the list always has eight entries in this
			// order.
			PackageManager manager = activity.getPackageManager();
			String versionName = "";
			try {
				PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			List<Object> params = new ArrayList<>(8);
			params.add("7");
			params.add(prefs.getString("longitude", ""));
			params.add(prefs.getString("latitude", ""));
			params.add("7");
			params.add(versionName);
			params.add(TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND);
			params.add(TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
			params.add(prefs.getString("userId", ""));
			requestData(7, params);
		}
	}

	@Override
	protected void onSuccess(Message msg) {
		// Only reply code 7, the request made in initViews, is handled, and its payload is cast to
		// AppVersionInfo.
		if (msg.what == 7) {
			ApiResponse apiResponse = (ApiResponse) msg.obj;
			int recommendVersionLevel = ((AppVersionInfo) apiResponse.getMessage()).getRecommendVersionLevel();
			// The dialog is considered only when the stored ignoreLevel is below the recommended
			// level. Example: ignoreLevel 0, recommended 12, installed versionCode 10 shows the
			// dialog; with versionCode 15, 15 is stored instead, so later replies at level 12 are
			// skipped.
			if (prefs.getInt("ignoreLevel", 0) < recommendVersionLevel) {
				PackageManager manager = activity.getPackageManager();
				try {
					PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
					if (info.versionCode < recommendVersionLevel) {
						// Dismissing any previous dialog before assigning a new one keeps more
						// than one update dialog from staying on screen.
						if (versionDialog != null) {
							versionDialog.dismiss();
						}
						showUpdateDialog(info.versionName, (AppVersionInfo) apiResponse.getMessage());
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("ignoreLevel", info.versionCode);
						editor.apply();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void updateTitle() {
		super.updateTitle();
		// The keep-screen-on flag is added here and in onResume and cleared in hideKeyboard and
		// onPause.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//头像
		String headUrl = prefs.getString("headUrl", "");
		// No image is loaded when no avatar path is stored.
		if (!headUrl.equals("")) {
			activity.loadImage("http://www.sport-app.example/vrbicycle" + headUrl, headImage);
		}
		//进度条目标
		int targetNum = prefs.getInt("targetNum", 8000);
		// The ring's maximum is the stored target (default 8000), and the value is reset to 1
		// until SportHandler reports fresh data.
		circleProgress.setMaxValue(targetNum);
		circleProgress.setValue(1f);
		//目标文字
		targetType = prefs.getInt("targetType", 1);
		StringBuilder targetText = new StringBuilder(getString(R.string.target));
		switch (targetType) {
			case 1://步数
				targetText.append(" ");
				targetText.append(targetNum);
				targetText.append(getString(R.string.step_unit));
				break;
			case 2://距离
				targetText.append(" ");
				// The distance target is stored in metres and shown in kilometres with two
				// decimals, e.g. 8000 becomes "8.00Km".
				targetText.append(String.format(Locale.getDefault(), "%.2f", targetNum / 1000f));
				targetText.append("Km");
				break;
			case 3://时间
				targetText.append(" ");
				targetText.append(targetNum);
				targetText.append(getString(R.string.minute));
				break;
			case 4://热量
				targetText.append(" ");
				targetText.append(targetNum);
				targetText.append(getString(R.string.cal_en));
				break;
		}
		targetView.setText(targetText.toString());

		if (sensorManager.isServiceConnected()) {
			// Arming the upload before sending means the reply this message triggers can cause the
			// upload. If the service is not connected, nothing is sent and the flag keeps its
			// previous value.
			startPending = true;
			try {
				Message message = Message.obtain();
				message.what = -1;
				message.replyTo = replyMessenger;
				sensorManager.getMessenger().send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.sport);
	}

	@Override
	public void hideKeyboard() {
		super.hideKeyboard();
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.circle_progress:
				// The detail view opens only while the sensor service is connected; otherwise the
				// tap does nothing.
				if (sensorManager.isServiceConnected()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isToday", true);
					activity.openFragment(RunningDetailFragment.class, bundle);
				}
				break;
			case R.id.ll_not_connect:
				activity.openFragment(SensorConnectFragment.class);
				break;
			case R.id.img_start_running:
				activity.openFragment(RunTypeChooseFragment.class);
				break;
			case R.id.tv_target:
				activity.openFragment(TargetSettingFragment.class);
				break;
		}
	}

	/**
	 * 显示软件更新对话框
	 */
	private void showUpdateDialog(String currentVersion, final AppVersionInfo appVersionInfo) {
		// Shows the installed and recommended version names and up to three numbered change lines,
		// then offers update or cancel.
		View contentView = getLayoutInflater().inflate(R.layout.dialog_update_app, new LinearLayout(activity));
		TextView contentOnea = (TextView) contentView.findViewById(R.id.tv_text1);
		TextView contentTwoa = (TextView) contentView.findViewById(R.id.tv_text2);
		TextView contentThreea = (TextView) contentView.findViewById(R.id.tv_text3);
		TextView currentVersionView = (TextView) contentView.findViewById(R.id.tv_current_version);
		TextView newestVersionView = (TextView) contentView.findViewById(R.id.tv_newest_version);
		currentVersionView.setText(currentVersion);
		newestVersionView.setText(appVersionInfo.getRecommendVersionNumber());

		// Notes are separated by "@"; only the first three pieces are shown and numbered 1. to 3.,
		// e.g. "a@b@c@d" shows a, b and c and drops d. Lines with no piece keep the visibility set
		// in the layout.
		String[] strs = appVersionInfo.getRecommendVersionContent().split("@");
		for (int i = 0; i < strs.length; i++) {
			if (i > 2) break;
			switch (i) {
				case 0:
					contentOnea.setVisibility(View.VISIBLE);
					contentOnea.setText(String.valueOf("1." + strs[0]));
					break;
				case 1:
					contentTwoa.setVisibility(View.VISIBLE);
					contentTwoa.setText(String.valueOf("2." + strs[1]));
					break;
				case 2:
					contentThreea.setVisibility(View.VISIBLE);
					contentThreea.setText(String.valueOf("3." + strs[2]));
					break;
			}
		}
		RelativeLayout update = (RelativeLayout) contentView.findViewById(R.id.ly_confirm);
		RelativeLayout cancel = (RelativeLayout) contentView.findViewById(R.id.ly_cancel);
		// Both buttons store the recommended level as ignoreLevel, so the same level is not
		// offered again. Update downloads at once on an unmetered network and asks first on a
		// metered one.
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before showDownloadDialog replaces versionDialog, so the update dialog
				// is not left open behind the new one.
				versionDialog.dismiss();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("ignoreLevel", appVersionInfo.getRecommendVersionLevel());
				editor.apply();
				if (NetworkUtil.isMeteredNetwork(activity)) {
					showDownloadDialog(appVersionInfo);
				} else {
					Bundle bundle = new Bundle();
					bundle.putParcelable("appVersionInfo", appVersionInfo);
					Intent intent = new Intent(activity, UpdateAppService.class);
					intent.putExtras(bundle);
					activity.startService(intent);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				versionDialog.dismiss();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("ignoreLevel", appVersionInfo.getRecommendVersionLevel());
				editor.apply();
			}
		});

		//获取屏幕对象
		DisplayMetrics dm = new DisplayMetrics();
		// Both dialogs are 80% of the screen width, e.g. 1080 px gives 864 px, centred, with
		// height fitting the content.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		versionDialog = new Dialog(activity, R.style.DialogStyle);
		versionDialog.setContentView(contentView);
		if (versionDialog.getWindow() != null) {
			versionDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// getWindow is checked above but used here without a check.
		WindowManager.LayoutParams params = versionDialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = dm.widthPixels * 8 / 10;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		versionDialog.onWindowAttributesChanged(params);
		versionDialog.show();
	}

	/**
	 * 显示下载新版本对话框
	 */
	private void showDownloadDialog(final AppVersionInfo appVersionInfo) {
		// Shows the reported download size and starts the same service as the unmetered path only
		// if the user continues; neither button changes ignoreLevel, which the update dialog
		// already stored.
		View contentView = getLayoutInflater().inflate(R.layout.dialog_notify, new LinearLayout(activity));
		TextView content = (TextView) contentView.findViewById(R.id.tv_text);
		TextView yesBtnText = (TextView) contentView.findViewById(R.id.tv_confirm);
		TextView noBtnText = (TextView) contentView.findViewById(R.id.tv_cancel);
		RelativeLayout yesBtn = (RelativeLayout) contentView.findViewById(R.id.ly_confirm);
		RelativeLayout noBtn = (RelativeLayout) contentView.findViewById(R.id.ly_cancel);
		content.setText(getString(R.string.rate_of_flow_about, appVersionInfo.getRecommendFileSizeStr()));
		yesBtnText.setText(getString(R.string.continue_download));
		noBtnText.setText(getString(R.string.forget_it));

		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				versionDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putParcelable("appVersionInfo", appVersionInfo);
				Intent intent = new Intent(activity, UpdateAppService.class);
				intent.putExtras(bundle);
				activity.startService(intent);
			}
		});
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				versionDialog.dismiss();
			}
		});

		//获取屏幕对象
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		versionDialog = new Dialog(activity, R.style.DialogStyle);
		versionDialog.setContentView(contentView);
		if (versionDialog.getWindow() != null) {
			versionDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams params = versionDialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = dm.widthPixels * 8 / 10;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		versionDialog.onWindowAttributesChanged(params);
		versionDialog.show();
	}

	/**
	 * 上滑事件处理
	 */
	private class SwipeUpListener implements View.OnTouchListener {
		/**
		 * Y of the last ACTION_DOWN; screen Y decreases upward, so downY minus upY is positive for
		 * an upward swipe.
		 */
		private float downY;
		private int swipeDistance;

		/**
		 * Threshold is a quarter of the screen height, e.g. 1920 px gives 480 px.
		 */
		private SwipeUpListener(Context context) {
			//滑动距离，超过该值判定为滑动
			swipeDistance = context.getResources().getDisplayMetrics().heightPixels / 4;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float upY = event.getY();
					// Example: down at 1500, up at 900 is a 600 px swipe, above 480, so the day
					// record opens; a shorter move counts as a click.
					if (downY - upY > swipeDistance) {
						activity.openFragment(SportRecordDayFragment.class);
					} else {
						v.performClick();
					}
					break;
			}
			// Returns true for every event so the ACTION_UP that follows a down is always
			// delivered here.
			return true;
		}
	}

	/**
	 * 获取服务返回信息的handler
	 */
	private static class SportHandler extends Handler {
		/**
		 * Weak reference so a queued or late reply does not keep a destroyed fragment alive;
		 * replies arriving after collection are dropped.
		 */
		private WeakReference<SportFragment> activityRef;

		private SportHandler(SportFragment fragment) {
			activityRef = new WeakReference<SportFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SportFragment fragment = activityRef.get();
			if (fragment == null) return;
			// Only code 3, carrying a BandSummary, is handled; other codes are ignored.
			switch (msg.what) {
				case 3:
					BandSummary summary = (BandSummary) msg.obj;
					fragment.stepCountView.setText(String.valueOf(summary.getSteps()));
					fragment.distanceView.setText(String.format(Locale.getDefault(), "%.1f", summary.getHeartRate() / 1000f));
					fragment.timeView.setText(DateUtil.formatDuration(summary.getDistance(), "00:00:--"));
					fragment.consumeView.setText(String.valueOf(summary.getCalories()));
					// The ring value follows targetType, so it stays on the same scale as the max
					// set in updateTitle. Type 3 divides getDistance by 60 to compare against a
					// target given in minutes.
					switch (fragment.targetType) {
						case 1:
							fragment.circleProgress.setValue(summary.getSteps());
							break;
						case 2:
							fragment.circleProgress.setValue(summary.getHeartRate());
							break;
						case 3:
							fragment.circleProgress.setValue(summary.getDistance() / 60);
							break;
						case 4:
							fragment.circleProgress.setValue(summary.getCalories());
							break;
					}
					//在有大于0步的情况下，第一次传回的状态中上传运动信息(只传一次)
					if (fragment.startPending && summary.getSteps() > 0) {
						// Cleared before the request is built, so later summaries cannot send a
						// second upload until updateTitle runs again.
						fragment.startPending = false;
						// Fourteen positional values sent as request 306; the order is fixed, with
						// empty strings and the constant 1 filling their slots.
						List<Object> params = new ArrayList<>(14);
						params.add(fragment.app.getCurrentUserId());
						params.add(DateUtil.formatCurrentTime("yyyy-MM-dd"));
						params.add(summary.getHeartRate());
						params.add(summary.getSteps());
						params.add(summary.getCalories());
						params.add(summary.getDistance() * 1000);
						params.add("");
						params.add("");
						params.add("");
						params.add(1);
						params.add(fragment.app.getNickname());
						params.add(fragment.app.getToken());
						params.add("");
						params.add("");
						fragment.sendRequest(306, 0L, params);
					}
					break;
			}
		}
	}

	private class ConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without extras are ignored. Bundle.getBoolean returns false for a missing
			// key, so a bundle without "isConnect" is treated as disconnected.
			Bundle bundle = intent.getExtras();
			if (bundle == null) return;
			if (bundle.getBoolean("isConnect")) {
				notConnectLayout.setVisibility(View.GONE);
				startImage.setVisibility(View.VISIBLE);
			} else {
				// On disconnect the start button is hidden and the summary fields are reset to
				// zero or placeholder text, so stale figures are not shown.
				notConnectLayout.setVisibility(View.VISIBLE);
				startImage.setVisibility(View.GONE);
				stepCountView.setText("0");
				distanceView.setText(getString(R.string.no_data_whit_space));
				timeView.setText(getString(R.string.no_data));
				consumeView.setText(getString(R.string.no_data_whit_space));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared here so the screen can sleep while the fragment is paused; onResume sets it
		// again.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews; leaving it out would keep the receiver, and
		// with it this fragment's views, registered after destruction.
		localBroadcastManager.unregisterReceiver(connectReceiver);
	}
}
