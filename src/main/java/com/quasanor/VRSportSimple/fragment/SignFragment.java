/*
 * Daily check-in page: a month calendar marks the days the user checked in, shows the selected
 * day's note and time, and lets the user check in today. updateTitle resets the page to today and
 * requests that month's records (request 122). onSuccess answers 122 by rebuilding the marked days
 * and the detail panel, and answers a submitted check-in (request 121) by reloading the current
 * month. Picking a date only refreshes the detail panel from records already loaded, while the
 * left and right buttons request records again. While isShared is true, each 122 response also
 * opens SignCalendarShareFragment with the loaded month.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.SignDetialInfo;
import com.quasanor.VRSportSimple.httpbean.SignInfo;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SignFragment extends BaseFragment implements View.OnClickListener,
		CalendarView.OnDateSelectedListener {

	private ImageView noSignIcon;
	private ImageView signedIcon;
	private ImageView unsignedIcon;
	private CalendarView calendarView;
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	
	private RelativeLayout checkInLayout;
	private TextView yearMonthView;
	private TextView totalSignView;
	private TextView constantView;
	private TextView signContentView ;
	private TextView currentDateView;
	private TextView signDateView;
	
	//签到时间显示
	private LinearLayout  timeLayout;
	private TextView signTimeView;
	private SharedPreferences prefs;
	/**
	 * Record of the selected day, or null when that day has none; the detail tap targets open a
	 * share page only when it is set.
	 */
	private SignDetialInfo selectDetialInfo;
	
	/**
	 * Total check-in count from the last 122 response, passed on to the detail share page.
	 */
	private int total_sign;
	/**
	 * Set true by the dialog's share button; set false by its plain check-in button and by
	 * updateTitle.
	 */
	private boolean isShared;
	private Dialog signdDialog;
	
	/**
	 * Date last picked on the calendar or set to today; selectDay decides which record the detail
	 * panel shows.
	 */
	private int selectYear,selectMonth,selectDay;
	/**
	 * Month passed to the last loadSignData call, used to stamp the days of the next 122 response.
	 */
	private int loadYear,loadMonth;

	private ArrayList<Calendar> calendars;
	/**
	 * Records of the loaded month; emptied when a new month is requested and refilled from each
	 * 122 response.
	 */
	private ArrayList<SignDetialInfo> mSignDetialInfos = new ArrayList<>();


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_sign;
	}

	@Override
	protected void initViews() {
		setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.goBack();
			}
		});
		prefs = getSharedPrefs();
		noSignIcon = (ImageView) findViewById2(R.id.img_sign_state);
		totalSignView = (TextView) findViewById2(R.id.tv_total_sign);
		signContentView = (TextView) findViewById2(R.id.tv_sgin_context);
		constantView = (TextView) findViewById2(R.id.tv_constant);
		signedIcon = (ImageView) findViewById2(R.id.img_sign_yqd);
		unsignedIcon = (ImageView) findViewById2(R.id.img_sign_wqd);
		unsignedIcon.setOnClickListener(this);
		signedIcon.setOnClickListener(this);
		signContentView.setOnClickListener(this);
		currentDateView = (TextView) findViewById2(R.id.tv_cury_date);
		signDateView = (TextView) findViewById2(R.id.tv_sign_date);
		signTimeView = (TextView) findViewById2(R.id.tv_sign_time);
		
		leftLayout = (LinearLayout) findViewById2(R.id.ll_left);
		rightLayout = (LinearLayout) findViewById2(R.id.ll_right);
		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
		
		checkInLayout = (RelativeLayout) findViewById2(R.id.rl_ydk);
		checkInLayout.setOnClickListener(this);
		
		timeLayout = (LinearLayout) findViewById2(R.id.ll_time);			
		yearMonthView = (TextView) findViewById2(R.id.tv_yearandmonth);
		calendarView = (CalendarView) findViewById2(R.id.calendarView);
		calendarView.setOnDateSelectedListener(this);
	}

	@Override
	protected void onSuccess(Message msg) {
		switch (msg.what) {
		// sign-in submitted
		case 121:
			// A non-null response switches the header to the checked-in icon; today's month is
			// then reloaded so the calendar shows the new mark.
			if (((ApiResponse) msg.obj) != null) {
				signedIcon.setVisibility(View.VISIBLE);
				unsignedIcon.setVisibility(View.GONE);
			}
			selectYear =  calendarView.getCurYear();
			selectMonth = calendarView.getCurMonth();
			loadSignData( selectYear,selectMonth);

			break;
		// sign records of the month loaded
		case 122:
			SignInfo mSignInfo = (SignInfo) ((ApiResponse) msg.obj).getMessage();
			if (mSignInfo != null) {
				total_sign = mSignInfo.getTotal();
				totalSignView.setText(String.valueOf(mSignInfo.getTotal()));
				constantView.setText(String.valueOf(mSignInfo.getConstant()));
				calendars = new ArrayList<Calendar>();
				// Days arrive without year or month and are stamped with loadYear/loadMonth,
				// the month last requested. mSignDetialInfos is cleared here as well, so it holds
				// only this response.
				mSignDetialInfos.clear();
				ArrayList<SignDetialInfo>  checkedDay = mSignInfo.getCheckedDay();
				if (checkedDay != null){				
					for (SignDetialInfo info : checkedDay){
						mSignDetialInfos.add(info);
						calendars.add(createCalendar(loadYear, loadMonth, info.getDay()));					
					} 
				}
				calendarView.setSchemeDate(calendars);
				// Re-shows the detail panel for selectDay against the new records.
				updateSignDetail(selectDay);

				// Applies only when the current month is selected. The loop shows the checked-in
				// icon and stops at a record for today, showing the unchecked icon for each
				// earlier non-matching record; with no records, the icons keep their state.
				if (selectYear == calendarView.getCurYear() && selectMonth == calendarView.getCurMonth()){
					for (SignDetialInfo info : mSignDetialInfos) {
						if (calendarView.getCurDay() == info.getDay()){
							signedIcon.setVisibility(View.VISIBLE);
							unsignedIcon.setVisibility(View.GONE);					
							break;
						}else{
							signedIcon.setVisibility(View.GONE);
							unsignedIcon.setVisibility(View.VISIBLE);
						}
					}
				}

				if (isShared) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("signInfo", mSignInfo);
					activity.openFragment(SignCalendarShareFragment.class, bundle);
				}
			}
			break;
		}
	}

	/**
	 * Builds a calendar day to mark, with only year, month and day set.
	 */
	private Calendar createCalendar(int year, int month, int day){
		Calendar calendar = new Calendar();
		calendar.setYear(year);
		calendar.setMonth(month);
		calendar.setDay(day);
		return calendar;
	}

	/**
	 * Looks the day up by day of month only, among the loaded records. A match fills the note,
	 * date and time and sets selectDetialInfo; no match clears it and resets the panel to the
	 * default text and empty date and time.
	 */
	private void updateSignDetail(int day){
		if (mSignDetialInfos != null){
			for (SignDetialInfo info : mSignDetialInfos){
				if (day == info.getDay()){
					selectDetialInfo = info;
					noSignIcon.setVisibility(View.GONE);
					timeLayout.setVisibility(View.VISIBLE);
					signContentView.setText(info.getMessage());
					signDateView.setText(ByteUtil2.formatDate(info.getCreateDate().getTimeMillis()));
					signTimeView.setText(ByteUtil2.formatTime(info.getCreateDate().getTimeMillis()));
					checkInLayout.setBackgroundResource(R.drawable.kuang_sign1);
					return;
				}
			}
			selectDetialInfo = null;
			timeLayout.setVisibility(View.GONE);
			noSignIcon.setVisibility(View.VISIBLE);
			noSignIcon.setImageResource(R.drawable.wdk_icon);
			checkInLayout.setBackgroundResource(R.drawable.kuang_sign2);
			signContentView.setText(activity.getString(R.string.sign_context_defult));
			signDateView.setText("");
			signTimeView.setText("");
		}		
	}
	@Override
	public void onDateSelected(Calendar calendar, boolean isClick) {
		yearMonthView.setText(calendar.getYear()+"/"+calendar.getMonth());
		
		selectYear = calendar.getYear();
		selectMonth = calendar.getMonth();
		selectDay =  calendar.getDay();
		
		updateSignDetail(selectDay);
	}

	@Override
	public void updateTitle() {
		super.updateTitle();
		isShared = false;
		signedIcon.setVisibility(View.GONE);
		unsignedIcon.setVisibility(View.VISIBLE);
		calendarView.a();
		calendarView.b();
		yearMonthView.setText(calendarView.getCurYear()+"/"+calendarView.getCurMonth());
		selectYear = calendarView.getCurYear();
		selectMonth = calendarView.getCurMonth();
		selectDay =  calendarView.getCurDay();
		currentDateView.setText(ByteUtil2.formatDate(System.currentTimeMillis()));
		loadSignData( calendarView.getCurYear(),calendarView.getCurMonth());
		
	}

	@Override
	protected String getTitle() {
		return "打卡";
	}

	@Override
	public int getBackgroundResId() {
		return R.color.white;
	}

	/**
	 * Both dialog buttons dismiss it and submit request 121 with the user id and the typed note,
	 * or the default note when the field is empty. The share button also sets isShared, so the
	 * reload after check-in opens the calendar share page.
	 */
	public void showSignDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_sign,
				new LinearLayout(activity));
		ImageView sharedButton = (ImageView) layout
				.findViewById(R.id.img_sign_shared);
		ImageView signButton = (ImageView) layout.findViewById(R.id.img_qd_sign);
		final EditText sign_context = (EditText) layout
				.findViewById(R.id.ed_sign_context);
		signButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signdDialog.dismiss();
				isShared = false;
				List<Object> msg = new ArrayList<Object>();
				msg.add(prefs.getString("userId", ""));
				msg.add(!TextUtils.isEmpty(sign_context.getText().toString()) ? sign_context.getText().toString():activity.getString(R.string.sign_context));
				requestData(121, msg);
			}
		});
		sharedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signdDialog.dismiss();
				isShared = true;
				List<Object> msg = new ArrayList<Object>();
				msg.add(prefs.getString("userId", ""));
				msg.add(!TextUtils.isEmpty(sign_context.getText().toString()) ? sign_context.getText().toString():activity.getString(R.string.sign_context));
				requestData(121, msg);
			}
		});
		sign_context.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sign_context.setHint("");
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		signdDialog = new Dialog(activity, R.style.DialogStyle);
		signdDialog.setContentView(layout);
		if (signdDialog.getWindow() != null) {
			signdDialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams lp = signdDialog.getWindow()
				.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Sized from the display at 85% of its width and 43% of its height, e.g. 1080 x 1920 gives
		// 918 x 825.
		lp.width = dm.widthPixels * 85 / 100;
		lp.height = dm.heightPixels * 43 / 100;
		signdDialog.onWindowAttributesChanged(lp);
		signdDialog.setCanceledOnTouchOutside(false);
		signdDialog.show();
	}

	/**
	 * Empties the old records and remembers the month so the response days can be stamped. It then
	 * sends request 122 with the user id, year and month; months below 10 go as zero-padded
	 * strings (3 becomes "03") and the rest as integers.
	 */
	private    void loadSignData(int year, int month){
		mSignDetialInfos.clear();
		loadYear = year;
		loadMonth = month;
		List<Object> msg = new ArrayList<Object>();
		msg.add(prefs.getString("userId", ""));
		msg.add(year);
		if (month < 10){
			msg.add("0"+month);
		}else {
			msg.add(month);
		}
		requestData(122, msg);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_sign_wqd:
			showSignDialog();
			break;
		case R.id.ll_left:
			// After the calendar call, records are requested for the month held in selectYear and
			// selectMonth at that point.
			calendarView.d();			
			loadSignData(selectYear,selectMonth);
			break;
		case R.id.ll_right:
			calendarView.c();
			loadSignData(selectYear,selectMonth);
			break;
		// Both the check-in frame and the note text open the detail share page, and only when the
		// selected day has a record.
		case R.id.rl_ydk:
		case R.id.tv_sgin_context:
			if (selectDetialInfo != null){
				Bundle infoBundle = new Bundle();
				infoBundle.putSerializable("signDetialInfo", selectDetialInfo);
				infoBundle.putInt("accumulate_sign", total_sign);
				activity.openFragment(SignDetailShareFragment.class, infoBundle);
			}
			break;
		default:
			break;
		}
	}
	
}
