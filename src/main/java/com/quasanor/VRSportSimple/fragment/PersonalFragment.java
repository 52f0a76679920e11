/*
 * Personal center screen that shows the signed-in user's profile, level and growth progress, and
 * connected device battery, and links to the account and sport screens. initViews sets up the
 * views, sizes the header from the screen width, fills in level data from SharedPreferences when
 * offline, and registers the two device broadcast receivers. updateTitle refreshes the profile
 * from SharedPreferences and, when online, requests data with code 22; onSuccess handles that
 * response, caches it back into SharedPreferences and redraws. The dialog field is shared by the
 * logout and growth dialogs. onClick dismisses it or opens other screens, and onDestroy
 * unregisters the receivers.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.group.GroupDetailFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupListFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupPartyFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.util.SensorServiceManager;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set outside this class; updateTitle shows it in the growth dialog when
     * hasPendingGrowthMessage is true.
     */
    public static String pendingGrowthMessage;
    /**
     * Cleared by updateTitle before the dialog is shown, so each pending message is shown once.
     */
    public static boolean hasPendingGrowthMessage;

    private SharedPreferences preferences;
    private RelativeLayout sensorLayout;
    private TextView todayRidingText;
    private TextView totalRidingText;
    private TextView nicknameText;
    private TextView ageText;
    private ImageView headImage;
    private ImageView sexImage;
    private LinearLayout sexAgeLayout;
    private BaseApplication app;
    private UserInfo userInfo;
    /**
     * levelId, currentGrowth and growthCount come either from cached preferences (offline, in
     * initViews) or from the code 22 response. They are passed to HonorLevelFragment and stay 0
     * until one of those paths runs.
     */
    private int levelId;
    private int currentGrowth;
    private int growthCount;
    private TextView growthText;
    /**
     * Tag for the log line written when a location permission rationale should be shown.
     */
    private final String logTag = "PersonalFragment";
    private ProgressBar levelProgressBar;
    private ImageView levelImage;
    private BandBatteryReceiver bandReceiver;
    private SensorReceiver sensorReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView sensorNameText;
    private TextView bandNameText;
    private TextView scaleNameText;
    private TextView sensorPercentText;
    private TextView bandPercentText;
    private TextView scalePercentText;
    private ImageView sensorBatteryImage;
    private ImageView bandBatteryImage;
    private ImageView scaleBatteryImage;
    private SensorServiceManager deviceManager;
    private ImageView crownImage;
    /**
     * Holds whichever dialog was built last; the ly_cancel and ly_confirm cases in onClick dismiss
     * it.
     */
    private Dialog dialog;
    /**
     * Must match the check in onRequestPermissionsResult, or a granted permission will not open
     * the sensor screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Builds the logout confirmation. Confirm disconnects the device, clears the cached user data,
     * flags the group screens for reload and opens LoginFragment; cancel goes through onClick,
     * which dismisses the shared dialog field.
     */
    private void showExitDialog() {
        LinearLayout layout = new LinearLayout(activity);
        // With a root passed, inflate attaches the layout to the wrapper and returns the wrapper,
        // so the lookups below search inside it.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notify, layout);

        TextView actionText = (TextView) view.findViewById(R.id.tv_text);
        RelativeLayout confirmLayout = (RelativeLayout) view.findViewById(R.id.ly_confirm);
        RelativeLayout cancelLayout = (RelativeLayout) view.findViewById(R.id.ly_cancel);
        actionText.setText(getString(R.string.confirm_exit));
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = Message.obtain();
                //断开设备连接
                msg.what = -3;
                try {
                    // The messenger can be null while no service is bound; the message is sent
                    // only if it exists, and a RemoteException is just printed, so logout still
                    // goes ahead.
                    if (deviceManager.getMessenger()!=null){
                        deviceManager.getMessenger().send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Resets the profile keys to empty values. countGrowth goes back to 100, the same
                // default that initViews reads when offline, and isLogin becomes false.
                SharedPreferences.Editor editor=preferences.edit();
                editor.putString("userId","");
                editor.putString("nickname","");
                editor.putString("headUrl","");
                editor.putString("sex","");
                editor.putString("age","");
                editor.putString("birthday","");
                editor.putString("signature","");
                editor.putFloat("heightFloat",0f);
                editor.putFloat("weightFloat",0f);
                editor.putInt("levelId",0);
                editor.putInt("currentGrowth",0);
                editor.putInt("countGrowth",100);
                editor.putInt("noReadMessageCount",0);
                editor.putBoolean("hasNoReadMessage",false);
                editor.putBoolean("isLogin",false);
                editor.putBoolean("hasSetAlias",false);
                // apply writes in the background, so the values are already changed in memory when
                // LoginFragment opens.
                editor.apply();
                dialog.dismiss();
                //设置数据刷新标识
                GroupListFragment.needReload=true;
                GroupDetailFragment.forceRefresh=true;
                GroupPartyFragment.forceRefresh=true;

                activity.openFragment(LoginFragment. class);
            }
        });
        // Cancel has no listener of its own; the ly_cancel case in onClick dismisses the dialog
        // through the shared field.
        cancelLayout.setOnClickListener(this);

        //获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if(dialog.getWindow()!=null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Dialog takes 80% of the screen width; for example, 1080 px gives 864 px.
        lp.width = screenWidth * 8 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applies the changed gravity and size to the dialog window before it is shown.
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }

    @Override
    protected void initViews() {
        // The right-side title action opens the logout confirmation.
        setRightText(getString(R.string.cancellation), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
        // Preferences, application, device manager and broadcast manager are cached here because
        // the receivers, updateTitle, onSuccess and onClick all read them later.
        preferences = getSharedPrefs();
        app = (BaseApplication) getApplicationInstance();
        deviceManager=SensorServiceManager.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        nicknameText = (TextView) findViewById2(R.id.tv_nickname);
        ageText = (TextView) findViewById2(R.id.tv_age);
        growthText = (TextView) findViewById2(R.id.tv_growth);
        todayRidingText = (TextView) findViewById2(R.id.tv_today_riding);
        totalRidingText = (TextView) findViewById2(R.id.tv_total_riding);
        sensorNameText = (TextView) findViewById2(R.id.tv_sensor_name);
        bandNameText = (TextView) findViewById2(R.id.tv_band_name);
        scaleNameText = (TextView) findViewById2(R.id.tv_scale_name);
        sensorPercentText = (TextView) findViewById2(R.id.tv_sensor_percent);
        bandPercentText = (TextView) findViewById2(R.id.tv_band_percent);
        scalePercentText = (TextView) findViewById2(R.id.tv_scale_percent);

        headImage = (ImageView) findViewById2(R.id.img_head);
        sexImage = (ImageView) findViewById2(R.id.img_sex);
        crownImage = (ImageView) findViewById2(R.id.img_crown);
        levelImage = (ImageView) findViewById2(R.id.img_level);
        sensorBatteryImage = (ImageView) findViewById2(R.id.img_sensor_battery);
        bandBatteryImage = (ImageView) findViewById2(R.id.img_band_battery);
        scaleBatteryImage = (ImageView) findViewById2(R.id.img_scale_battery);
        sexAgeLayout = (LinearLayout) findViewById2(R.id.ly_sex_and_age);

        sensorLayout = (RelativeLayout) findViewById2(R.id.ly_sensor);
        levelProgressBar = (ProgressBar) findViewById2(R.id.progress_bar_level);

        // Every tappable row uses this fragment as its listener, and onClick sorts them by view
        // id.
        sensorLayout.setOnClickListener(this);
        LinearLayout addDeviceLayout = (LinearLayout) findViewById2(R.id.ly_add_device);
        RelativeLayout headLayout = (RelativeLayout) findViewById2(R.id.ly_head);
        RelativeLayout personalLayout = (RelativeLayout) findViewById2(R.id.ly_personal_info);
        RelativeLayout runningStepLayout=(RelativeLayout) findViewById2(R.id.ly_running_step);

        RelativeLayout honorLevelLayout = (RelativeLayout) findViewById2(R.id.ly_honor_level);
        RelativeLayout shoppingLayout = (RelativeLayout) findViewById2(R.id.ly_shopping);
        RelativeLayout revisePwdLayout = (RelativeLayout) findViewById2(R.id.ly_revise_pwd);
        RelativeLayout revisePhoneLayout = (RelativeLayout) findViewById2(R.id.ly_revise_phone);
        RelativeLayout reviseEmailLayout = (RelativeLayout) findViewById2(R.id.ly_revise_email);
        RelativeLayout feedbackLayout = (RelativeLayout) findViewById2(R.id.ly_feedback);
        RelativeLayout aboutLayout = (RelativeLayout) findViewById2(R.id.ly_about);
        RelativeLayout runningRecordLayout = (RelativeLayout) findViewById2(R.id.ly_running_record);
        RelativeLayout sportRankingLayout = (RelativeLayout) findViewById2(R.id.ly_sport_ranking);
        RelativeLayout myDynamicLayout = (RelativeLayout) findViewById2(R.id.ly_my_dynamic);
        RelativeLayout signLayout=(RelativeLayout) findViewById2(R.id.ly_sgin);
        RelativeLayout signRankingLayout=(RelativeLayout) findViewById2(R.id.ly_sgin_ranking);
        RelativeLayout setTargetLayout = (RelativeLayout) findViewById2(R.id.ly_settarget);

        personalLayout.setOnClickListener(this);
        runningStepLayout.setOnClickListener(this);
        runningRecordLayout.setOnClickListener(this);
        honorLevelLayout.setOnClickListener(this);
        shoppingLayout.setOnClickListener(this);

        addDeviceLayout.setOnClickListener(this);
        revisePwdLayout.setOnClickListener(this);
        revisePhoneLayout.setOnClickListener(this);
        reviseEmailLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        sportRankingLayout.setOnClickListener(this);
        myDynamicLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        signRankingLayout.setOnClickListener(this);
        setTargetLayout.setOnClickListener(this);
        //设置head高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams params = headLayout.getLayoutParams();
        params.width = screenWidth;
        params.height = (int) (screenWidth * 5 / 6f);
        headLayout.setLayoutParams(params);
        //设置head区域头像宽高
        int imageSideLength = (int) (screenWidth * 0.2f);
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) headImage.getLayoutParams();
        imageParams.width = imageSideLength;
        imageParams.height = imageSideLength;
        //头像顶部边距
        imageParams.topMargin = (int) (screenWidth / 4f - imageSideLength / 2);
        headImage.setLayoutParams(imageParams);
        //皇冠图标位置
        RelativeLayout.LayoutParams crownParams = (RelativeLayout.LayoutParams) crownImage.getLayoutParams();
        // Crown bottom margin for 1080 px is 1080·7/12 + 108 = 630 + 108 = 738, which sets it
        // relative to the avatar.
        crownParams.bottomMargin = (int) (screenWidth * 7 / 12f + imageSideLength / 2);
        crownImage.setLayoutParams(crownParams);


        // Offline, updateTitle sends no request, so the level card uses the values the last
        // onSuccess cached. With nothing cached, the defaults are level 0 and progress (0/100).
        if (!NetworkUtil.isNetworkAvailable(activity)){
            levelId=preferences.getInt("levelId",0);
            currentGrowth=preferences.getInt("currentGrowth",0);
            // The chained assignment also fills growthCount, which the honor level screen receives
            // in onClick.
            int countGrowth=growthCount=preferences.getInt("countGrowth",100);
            // This local variable shadows the TextView field, so the next statement has to use
            // this.growthText.
            String growthText="("+currentGrowth+"/"+countGrowth+")";
            //等级经验文字
            this.growthText.setText(growthText);
            //等级经验进度条
            levelProgressBar.setMax(countGrowth);
            // The max is set first because ProgressBar clamps progress to its current max.
            levelProgressBar.setProgress(currentGrowth);

            //当前等级为大神
            if (levelId > 20) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_master);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_master);
                //当前等级为钻石
            } else if (levelId > 15) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_diamonds);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_diamonds);
                //当前等级为金牌
            } else if (levelId > 10) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_gold);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_gold);
                //当前等级为银牌
            } else if (levelId > 5) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_silver);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_silver);
                //当前等级为铜牌
            } else {
                // Tiers: above 20 master, 16–20 diamonds, 11–15 gold, 6–10 silver; 5 and below,
                // including the default 0, is bronze. For example, levelId 16 shows diamonds.
                crownImage.setImageResource(R.drawable.personal_crown_bronze);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_bronze);
            }
        }

        //注册手环连接广播接收器
        bandReceiver = new BandBatteryReceiver();
        // Registered through the activity, so it receives normal broadcasts with this action;
        // onDestroy unregisters it the same way.
        activity.registerReceiver(bandReceiver,
                new IntentFilter("com.quasanor.VRSportSimple.action.BandConnect"));
        //注册传感器连接广播接收器
        sensorReceiver = new SensorReceiver();
        // Registered through LocalBroadcastManager, so only in-process local broadcasts reach it;
        // onDestroy unregisters it there.
        localBroadcastManager.registerReceiver(sensorReceiver,
                new IntentFilter("com.quasanor.VRSportSimple.action.SensorConnect"));

    }

    /**
     * Shows or hides the sensor row from a connection broadcast. It updates the name and battery
     * only when isConnect is true.
     */
    private class SensorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            // A broadcast without extras is ignored, and the row keeps its current state.
            if (bundle==null) return;
            // A missing battery value defaults to −1, which makes updateBattery hide the icon and
            // percent. A missing isConnect reads as false and hides the row.
            int battery=bundle.getInt("battery",-1);
            boolean isConnect=bundle.getBoolean("isConnect");
            String btName=bundle.getString("btName");
            if (isConnect){
                sensorLayout.setVisibility(View.VISIBLE);
                sensorNameText.setText(btName);
                updateBattery(sensorBatteryImage,sensorPercentText,battery);
            }else sensorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the band battery only when the broadcast reports a connection; a disconnect leaves
     * the last shown battery in place.
     */
    private class BandBatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            if (bundle==null) return;
            int battery=bundle.getInt("battery",-1);
            boolean isConnect=bundle.getBoolean("isConnect");
            bundle.getString("btName");
            if (isConnect){
                updateBattery(bandBatteryImage,bandPercentText,battery);
            }
        }
    }

    /**
     * Handles only result code 22, the request updateTitle sends with the current user ID. Any
     * other code is ignored.
     */
    @Override
    public void onSuccess(Message msg) {
        if (msg.what == 22){
            // The response message is expected to hold a UserInfo; both the field and the logo
            // read depend on that cast.
            ApiResponse response = (ApiResponse) msg.obj;
            userInfo = (UserInfo) response.getMessage();
            String headUrl = ((UserInfo) response.getMessage()).getUserLogo();
            // Caches the profile so updateTitle, the offline path in initViews and the
            // dynamic-list fallback in onClick can use it without a response.
            SharedPreferences.Editor editor=preferences.edit();
            editor.putString("nickname",userInfo.getUserNickName());
            editor.putString("headUrl",headUrl);
            editor.putString("sex",userInfo.getUserSex());
            editor.putString("age",userInfo.getUserAge());
            editor.putString("birthday",userInfo.getUserBirthDay());
            editor.putString("signature",userInfo.getUserSignature());
            editor.putString("levelName",userInfo.getLevelName());
            editor.putFloat("heightFloat",userInfo.getUserHeight());
            editor.putFloat("weightFloat",userInfo.getUserWeight());
            editor.putInt("levelId",userInfo.getLevelId());
            editor.putInt("currentGrowth",userInfo.getUserGrowthValue());
            // The total for the next level is the current growth plus the experience still needed;
            // for example, 350 + 150 = 500.
            editor.putInt("countGrowth",userInfo.getUserGrowthValue()+userInfo.getNextLevelExp());
            editor.apply();

            // The logo value is a relative path, so it is put after the fixed server base before
            // loading.
            activity.loadImage("http://www.sports-host.example/vrbicycle"+headUrl,headImage);
            nicknameText.setText(userInfo.getUserNickName());

            todayRidingText.setText(userInfo.getToday());
            totalRidingText.setText(userInfo.getTotal());
            ageText.setText(userInfo.getUserAge());
            //性别标签颜色背景
            if (userInfo.getUserSex()!=null&&userInfo.getUserSex().equals("2")){
                sexImage.setImageResource(R.drawable.personal_gender_female);
                sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_female_bg);
            }else {
                sexImage.setImageResource(R.drawable.personal_gender_male);
                sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_male_bg);
            }

            //等级经验数据
            levelId =userInfo.getLevelId();
            currentGrowth =userInfo.getUserGrowthValue();
            growthCount =userInfo.getUserGrowthValue()+userInfo.getNextLevelExp();
            String growthText="("+userInfo.getUserGrowthValue()+"/"+ growthCount +")";
            //等级经验文字
            this.growthText.setText(growthText);
            //等级经验进度条
            levelProgressBar.setMax(growthCount);
            levelProgressBar.setProgress(userInfo.getUserGrowthValue());

            //当前等级为大神
            if (levelId > 20) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_master);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_master);
                //当前等级为钻石
            } else if (levelId > 15) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_diamonds);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_diamonds);
                //当前等级为金牌
            } else if (levelId > 10) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_gold);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_gold);
                //当前等级为银牌
            } else if (levelId > 5) {
                //设置皇冠图标
                crownImage.setImageResource(R.drawable.personal_crown_silver);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_silver);
                //当前等级为铜牌
            } else {
                // Same tiers as in initViews: levelId 5 or less, including 0, shows bronze.
                crownImage.setImageResource(R.drawable.personal_crown_bronze);
                //设置级别图标
                levelImage.setImageResource(R.drawable.personal_btn_bronze);
            }
        }
    }



    /**
     * Picks one of eleven icons in ten-point bands, with each lower bound excluded. For example,
     * 95 gives battery100, 55 gives battery60, 10 gives battery10 and 0 or less gives battery0.
     * The percent text turns the low color at 20 and below. Negative levels hide both views with
     * INVISIBLE, so the layout keeps their space.
     */
    private void updateBattery(ImageView imageView, TextView textView, final int level) {
        int res = level > 90 ? R.drawable.battery100
                : level > 80 ? R.drawable.battery90
                : level > 70 ? R.drawable.battery80
                : level > 60 ? R.drawable.battery70
                : level > 50 ? R.drawable.battery60
                : level > 40 ? R.drawable.battery50
                : level > 30 ? R.drawable.battery40
                : level > 20 ? R.drawable.battery30
                : level > 10 ? R.drawable.battery20
                : level > 0 ? R.drawable.battery10
                : R.drawable.battery0;
        //电池电量图标
        imageView.setImageResource(res);
        //电池电量文字
        textView.setText(String.valueOf(level + "%"));
        //电池电量20%及以下文字换用低电量颜色
        textView.setTextColor(
                ContextCompat.getColor(activity,
                        level > 20 ?R.color.battery_level_normal :
                                R.color.battery_level_less));
        //默认电池电量 -1
        int visibility=level >= 0 ? View.VISIBLE:View.INVISIBLE;
        // With the default −1 the text still becomes "-1%", but it is hidden.
        imageView.setVisibility(visibility);
        textView.setVisibility(visibility);
    }


    /**
     * 显示完善个人资料的成长值对话框
     */
    public void showGrowthDialog(String message) {

        LinearLayout layout = new LinearLayout(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_growth, layout);

        // The view ids are looked up inside the inflated wrapper, the same way as in the logout
        // dialog.
        ImageView mode_image = view.findViewById(R.id.img_tag);
        TextView mode_text = view.findViewById(R.id.tv_action);
        TextView mode_text_grow = view.findViewById(R.id.tv_number);
        View mode_layout = view.findViewById(R.id.ly_confirm);
        mode_image.setImageResource(R.drawable.growth_edit);
        mode_text.setText(getString(R.string.complete_personal_data));
        mode_text_grow.setText(message);

        // Confirm goes to the ly_confirm case in onClick, which dismisses whatever the dialog
        // field currently holds.
        mode_layout.setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Replaces the shared dialog field, so any dialog stored there before can no longer be
        // reached through it.
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);

        if(dialog.getWindow()!=null){
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        //设置窗口的大小
        android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // Width 80% and height 40% of the screen; for example, 1080×1920 gives 864×768.
        lp.width = dm.widthPixels * 8 / 10;
        lp.height = dm.heightPixels * 4/ 10;
        dialog.onWindowAttributesChanged(lp);
        // Tapping outside the window also closes this dialog, unlike the logout dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Runs each time the title is refreshed. It redraws the profile from SharedPreferences, where
     * an empty string leaves the current text or image. It sets the sensor row from the device
     * manager, starts the online refresh and shows any pending growth message.
     */
    @Override
    public void updateTitle() {

        super.updateTitle();

        String headUrl = preferences.getString("headUrl", "");
        String nickname = preferences.getString("nickname", "");
        if (!headUrl.equals("")) {
            activity.loadImage("http://www.sports-host.example/vrbicycle" + headUrl, headImage);
        }
        if (!nickname.equals("")) {
            nicknameText.setText(nickname);
        }
        String sex = preferences.getString("sex", "");
        String age = preferences.getString("age", "");
        //性别标签性别
        if (sex.equals("2")) {
            sexImage.setImageResource(R.drawable.personal_gender_female);
            sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_female_bg);
        } else {
            sexImage.setImageResource(R.drawable.personal_gender_male);
            sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_male_bg);
        }
        //年龄
        if (!age.equals(""))
            ageText.setText(age);

        //检测传感器是否已连接
        if (deviceManager.isConnected()) {
            sensorLayout.setVisibility(View.VISIBLE);
            sensorNameText.setText(preferences.getString("BTDeviceName", ""));
            //获取传感器电量
            int device = app.getTabIndex();
            updateBattery(sensorBatteryImage, sensorPercentText, device);

        } else {
            sensorLayout.setVisibility(View.GONE);
        }

        // The request only starts here; its result arrives in onSuccess with code 22, which
        // redraws the same views with server data.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            List<Object> list = new ArrayList<>(1);
            list.add(app.getCurrentUserId());
            requestData(22, list);
        }

        if (hasPendingGrowthMessage){
            // The flag is cleared before the dialog is built, so a later refresh does not show the
            // same message again.
            hasPendingGrowthMessage=false;
            showGrowthDialog(pendingGrowthMessage);
        }

    }

    @Override
    public String getTitle() {
        return getString(R.string.personal);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal;
    }

    @Override
    protected int getBackgroundColor() {
        //white smoke
        return 0xFFF5F5F5;
    }


    /**
     * One handler serves every row and both dialogs. A bundle marked from=personal is built on
     * each click, but only some cases pass it on.
     */
    @Override
    public void onClick(View v)  {
        Bundle bundle=new Bundle();
        bundle.putString("from", "personal");
        int viewId=v.getId();
        switch (viewId){
            // Both dialog buttons come here. Cancel belongs to the logout dialog and confirm to
            // the growth dialog, because the logout confirm has its own listener.
            case R.id.ly_cancel:
            case R.id.ly_confirm:
                dialog.dismiss();
                break;
            // Passes the current level data. Values stay 0 if neither the offline cache nor a
            // response has filled them.
            case R.id.ly_honor_level:
                bundle.putInt("levelId", levelId);
                bundle.putInt("currentGrowth", currentGrowth);
                bundle.putInt("growthCount", growthCount);
                activity.openFragment(HonorLevelFragment. class, bundle);
                break;

            case R.id.ly_shopping:

                // Opens a fixed shop page in whatever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://shop.m.taobao.com/shop/shop_index.htm?shop_id=000000000");
                intent.setData(content_url);
                startActivity(intent);
                break;

            case R.id.ly_personal_info:
                activity.openFragment(PersonInfoFragment. class);
                break;
            case R.id.ly_revise_pwd:
                activity.openFragment(ResetPasswordFragment. class, bundle);
                break;
            case R.id.ly_revise_phone:
                bundle.putString("target", "phone");
                activity.openFragment(ReviseContactFragment. class, bundle);
                break;
            case R.id.ly_revise_email:
                bundle.putString("target", "email");
                activity.openFragment(ReviseContactFragment. class, bundle);
                break;
            case R.id.ly_feedback:
                activity.openFragment(FeedbackFragment. class, bundle);
                break;
            case R.id.ly_about:
                activity.openFragment(AboutFragment. class, bundle);
                break;
            case R.id.ly_running_record:
                activity.openFragment(RunningRecordFragment. class);
                break;
            case R.id.ly_running_step:
                activity.openFragment(SportRecordDayFragment. class);
                break;
            case R.id.ly_sport_ranking:
                HomeFragment.pendingTab = 0;
                activity.openFragment(HomeFragment.class);
                break;
            case R.id.ly_my_dynamic:
                // Before any response arrives, a UserInfo is built from the cached preferences
                // with the full logo address.
                if(userInfo == null) {
                    userInfo = new UserInfo();
                    userInfo.setUserNickName(preferences.getString("nickname", ""));
                    userInfo.setUserSex(preferences.getString("sex", ""));
                    userInfo.setUserAge(preferences.getString("age", ""));
                    userInfo.setUserLogo("http://www.sports-host.example/vrbicycle"+preferences.getString("headUrl", ""));
                    userInfo.setUserSignature(preferences.getString("signature", ""));
                }else if (userInfo.getUserLogo() == null || !userInfo.getUserLogo().startsWith("http://www.sports-host.example/vrbicycle")) {
                    userInfo.setUserLogo("http://www.sports-host.example/vrbicycle"+userInfo.getUserLogo());
                }
                bundle.putParcelable("userInfo",userInfo);
                bundle.putString("userId",app.getCurrentUserId());
                activity.openFragment(DynamicListFragment.class,bundle);
                break;
            case R.id.ly_add_device:
                //判断权限
                if (ContextCompat.checkSelfPermission(activity,android.Manifest.
                        permission.ACCESS_COARSE_LOCATION)==
                        PackageManager.PERMISSION_GRANTED){
                   activity.openFragment(SensorConnectFragment.class);
                }else {
                    //权限请求
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,android.Manifest.
                            permission.ACCESS_COARSE_LOCATION)){
                        // Both branches make the same request; the rationale branch only adds a
                        // log line.
                        Log.i(logTag,"This need some explain");
                        requestPermissions(new
                                String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_CODE);
                    }else {
                        //注册请求回调
                        requestPermissions(new
                                String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_CODE);
                    }
                }
                break;
            case R.id.ly_settarget:
                //运动目标设置
                activity.openFragment(TargetSettingFragment.class);
                break;
            case R.id.ly_sgin:
                //签到
                activity.openFragment(SignFragment.class);
                break;
            case R.id.ly_sgin_ranking:
                //签到排名
                activity.openFragment(SignRankingFragment.class);
                break;
            // The connected sensor row opens the same connection screen without a permission
            // check.
            case R.id.ly_sensor:
                activity.openFragment(SensorConnectFragment.class);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in initViews, each through the same manager it was
        // registered with.
        activity.unregisterReceiver(bandReceiver);
        localBroadcastManager.unregisterReceiver(sensorReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored. Only a grant of
        // the first requested permission opens the sensor screen.
        if (requestCode==PERMISSION_REQUEST_CODE&&grantResults.length>0){
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
                activity.openFragment(SensorConnectFragment.class);
            }
        }
    }
}
