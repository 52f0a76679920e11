/*
 * Shows a workout record's stats next to the user's avatar and nickname, and shares a screenshot
 * of the page through the OnekeyShare panel. initViews binds the views and click listeners.
 * updateTitle fills the views from SharedPreferences and the "recordInfo" argument, and stores the
 * "isFromRecord" flag that both the back key and the back button route on.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.solrolin.framework.BaseFragment;

import java.util.Locale;

public class ShareRecordFragment extends BaseFragment implements View.OnClickListener {

	private ImageView  backButton;
	private ImageView shareButton;
	private ImageView headImage;
	private TextView nicknameView;
	private TextView dateView;
	private TextView kmView;
	private TextView timeView;
	private TextView stepView;
	private TextView speedView;
	private TextView calorieView;
	private RelativeLayout rootLayout;
	private SharedPreferences prefs;

	/**
	 * Defaults to true, so back returns to the previous screen until updateTitle reads the
	 * argument.
	 */
	private boolean isFromRecord=true;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_shared;
	}

	@Override
	protected int getBackgroundColor() {
		return 0xfff7f7f7;
	}

	@Override
	protected void initViews() {
		setTitleHidden(true);
		prefs = getSharedPrefs();
		rootLayout = (RelativeLayout) findViewById2(R.id.rl_main);
		backButton = (ImageView) findViewById2(R.id.img_back);
		backButton.setOnClickListener(this);
		shareButton = (ImageView) findViewById2(R.id.img_shared);
		shareButton.setOnClickListener(this);
		headImage = (ImageView) findViewById2(R.id.img_headview);
		nicknameView = (TextView) findViewById2(R.id.tv_name);
		dateView = (TextView) findViewById2(R.id.tv_date);
		kmView = (TextView) findViewById2(R.id.tv_running_km);
		timeView = (TextView) findViewById2(R.id.tv_running_time);
		stepView = (TextView) findViewById2(R.id.tv_running_step);
		speedView = (TextView) findViewById2(R.id.tv_running_speed);
		calorieView = (TextView) findViewById2(R.id.tv_running_calorie);
	}

	@Override
	public void onSuccess(Message msg) {

	}

	/**
	 * Consumes the back key: it goes back when the page was opened from a record and otherwise
	 * opens RunTypeChooseFragment, the same as the back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isFromRecord){
				activity.goBack();
			}else{
				activity.openFragment(RunTypeChooseFragment.class);
			}
			return true;
		}
		return false;
	}

	@Override
	public void updateTitle() {
		// The avatar is loaded only when a relative path is stored; that path is appended to a
		// fixed media base address.
		String headUrl = prefs.getString("headUrl", "");
		String nickname = prefs.getString("nickname", "");
		nicknameView.setText(nickname);
		if (!headUrl.equals("")) {
			activity.loadImage("http://www.sports-app.example/media" + headUrl,
					headImage);
		}

		Bundle args = getFragmentArguments();
		// The flag is read before the null check; without a record, the stat views keep their
		// earlier text.
		isFromRecord = args.getBoolean("isFromRecord");
		SportRecordSingle info = args.getParcelable("recordInfo");
		if (info == null) {
			return;
		}
				
		stepView.setText(String.valueOf(info.getStepCount()));
		// Distance is divided by 1000 and shown with two decimals in the default locale, so 12500
		// shows as 12.50.
		kmView.setText(String.format(Locale.getDefault(), "%.2f",
				info.getDistance() / 1000f));
		calorieView.setText(String.valueOf(info.getConsume()));
		speedView.setText(ByteUtil2.formatSpeed(info.getSpeed()));
		timeView.setText(ByteUtil2.formatDuration(info.getSportTime()));
		dateView.setText(ByteUtil2.formatDate(info.getStartDate().getTimeMillis()));
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_back:
				if (isFromRecord){
					activity.goBack();
				}else{
					activity.openFragment(RunTypeChooseFragment.class);
				}
				break;
            case R.id.img_shared:
                // Saves a screenshot of rootLayout and hands the returned path to the share panel.
                String path = ScreenshotUtil.saveScreenshot(activity, rootLayout);
				OnekeyShare oks = new OnekeyShare();
				oks.setImagePath(path);
				oks.show(activity);
                break;
            default:
                break;
		}
	}

}
