/*
 * Runs the sign-in screen: phone or email with a password, third-party sign-in through ShareSDK,
 * and links to the register and reset-password screens. initViews starts a location lookup when a
 * location provider is on and permission is held, or asks for permission, and
 * onRequestPermissionsResult repeats the lookup once access is granted. The coordinates are kept
 * in fields and in preferences, and every login request sends them. Password login is request 2
 * and third-party login is request 3. onSuccess stores the returned profile in preferences and in
 * the application, then opens HomeFragment; onFailure and the sign-in callbacks clear the
 * isLoggingIn guard and dismiss the shared dialog.
 */
package com.quasanor.VRSportSimple.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.util.LocationUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.util.PermissionUtil;
import com.quasanor.VRSportSimple.util.PhoneUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 登录界面
*/
public class LoginFragment extends BaseFragment implements View.OnClickListener{

    private EditText editName;
    private EditText editPwd;
    /**
     * Starts from the values saved by an earlier lookup (empty if none) and is replaced when
     * requestLocation gets a result; sent with every login request.
     */
    private String longitude;
    private String latitude;
    private SharedPreferences prefs;
    /**
     * Set before a login request or sign-in call is started, so repeated taps do nothing until a
     * reply, error or cancel clears it.
     */
    private boolean isLoggingIn;
    /**
     * Holds whichever dialog was shown last, either the permission dialog or the progress dialog;
     * each dismiss call acts on that latest one.
     */
    private Dialog loadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        editName = (EditText) findViewById2(R.id.edit_text_name);
        editPwd = (EditText) findViewById2(R.id.edit_text_pwd);
        TextView resetPwd = (TextView) findViewById2(R.id.tv_reset_pwd);
        TextView login = (TextView) findViewById2(R.id.img_login);
        TextView register = (TextView) findViewById2(R.id.btn_register);
        ImageView wechat = (ImageView) findViewById2(R.id.img_weChat);
        ImageView qq = (ImageView) findViewById2(R.id.img_qq);
        ImageView facebook = (ImageView) findViewById2(R.id.img_facebook);
        resetPwd.setOnClickListener(this);
        login.setOnClickListener(this);
        register.setOnClickListener(this);
        wechat.setOnClickListener(this);
        qq.setOnClickListener(this);
        facebook.setOnClickListener(this);

        prefs = getSharedPrefs();
        longitude = prefs.getString("longitude", "");
        latitude = prefs.getString("latitude", "");

        // The network provider is checked first and needs coarse permission; GPS is tried only
        // when the network provider is off and needs fine permission; with both off, no lookup
        // runs and the stored coordinates stay.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//NETWORK定位
            Log.i("LoginFragment", "The network provider is enable");
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                requestLocation();
            }else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.i("LoginFragment", "This need some explain");
                } else {
                    // Request code 200 marks the coarse-location request and 100 the fine-location
                    // request, as seen again in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }
        } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//GPS定位
            Log.i("LoginFragment", "The GPS has open");
            if(ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                requestLocation();
            }else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.i("LoginFragment", "This need some explain");
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset_pwd:
                Bundle bundle = new Bundle();
                bundle.putString("from", "login");
                activity.openFragment(ResetPasswordFragment.class, bundle);
                break;

            case R.id.img_login:
                // Fine location is required here even when only coarse access was asked for at
                // startup, so a user with only coarse access sees the settings dialog.
                if(!PermissionUtil.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)){
                    showPermissionDialog(1);
                    return;
                }
                String name = editName.getText().toString();
                String pwd = editPwd.getText().toString();
                // An empty password is rejected, and so is one of 51 or more characters; exactly
                // 50 characters passes.
                if (pwd.equals("")) {
                    showToast(getString(R.string.password_empty));
                    return;
                }

                if (pwd.length() > 50) {
                    showToast(getString(R.string.password_too_long));
                    return;
                }

                boolean networkState = NetworkUtil.isNetworkAvailable(activity);
                if (!networkState) {
                    showToast(getString(R.string.please_connect_network));
                    return;
                }

                // Checked after validation, so a second tap while a request is pending still shows
                // validation toasts but sends nothing.
                if(isLoggingIn){
                    Log.w("LoginFragment", "The login button may be has clicked!");
                    return;
                }

                // If the package lookup fails, the version is sent as an empty string.
                String version = "";
                PackageManager packageManager = activity.getPackageManager();
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                    version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (PhoneUtil.isEmail(name)) {
                    isLoggingIn = true;
                    showProgressDialog(getString(R.string.login_ing));
                    List<Object> params = new ArrayList<>(9);
                    params.add("");
                    params.add(pwd);
                    params.add(longitude);
                    params.add(latitude);
                    params.add(name);
                    params.add("7");
                    params.add(version);//软件版本号
                    // Build brand and model are sent as empty strings when unset, never as null.
                    params.add(TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND);
                    params.add(TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
                    requestRefresh(2, params);

                } else if (name.length() != 11) {
                    showToast(getString(R.string.phone_number_length_error));
                } else if (!PhoneUtil.isPhoneNumber(name)) {
                    showToast(getString(R.string.phone_number_error));
                } else {
                    isLoggingIn = true;
                    showProgressDialog(getString(R.string.login_ing));
                    List<Object> params = new ArrayList<>(9);
                    params.add(name);
                    params.add(pwd);
                    params.add(longitude);
                    params.add(latitude);
                    params.add("");
                    params.add("7");
                    params.add(version);//软件版本号
                    params.add(TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND);
                    params.add(TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
                    requestRefresh(2, params);
                }
                break;

            case R.id.btn_register:
                activity.openFragment(RegisterFragment.class);
                break;

            case R.id.img_weChat:
                if (isLoggingIn){
                    return;
                }
                isLoggingIn = true;
                showProgressDialog(getString(R.string.login_ing));
                // The guard and progress dialog are set before the platform call; onComplete sends
                // request 3, which clears them through onSuccess or onFailure, and onError and
                // onCancel clear them directly.
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        String version = "";
                        PackageManager packageManager = activity.getPackageManager();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                            version = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        List<Object> params = new ArrayList<>(13);
                        // The unionid from the returned map goes in the first slot, with an empty
                        // second slot and type "1"; the QQ branch uses the reverse layout.
                        params.add(hashMap.get("unionid"));
                        params.add("");
                        params.add("1");
                        params.add(platform.getDb().getUserName());
                        params.add(platform.getDb().getUserIcon());
                        // A null gender or "m" is sent as "1"; any other value is sent as "2".
                        params.add(platform.getDb().getUserGender() == null || platform.getDb().getUserGender().equals("m") ? "1" : "2");
                        params.add("");
                        params.add(longitude);
                        params.add(latitude);
                        params.add("7");
                        params.add(version);//软件版本号
                        params.add(TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND);
                        params.add(TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
                        requestRefresh(3, params);
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        throwable.printStackTrace();
                        isLoggingIn = false;
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        isLoggingIn = false;
                        loadingDialog.dismiss();
                    }
                });
                wechat.showUser(null);
                break;

            case R.id.img_qq:
                if (isLoggingIn){
                    return;
                }
                isLoggingIn = true;
                showProgressDialog(getString(R.string.login_ing));
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        String version = "";
                        PackageManager packageManager = activity.getPackageManager();
                        try {
                            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                            version = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        List<Object> params = new ArrayList<>(13);
                        params.add("");
                        // The platform's user id goes in the second slot, with an empty first slot
                        // and type "2".
                        params.add(platform.getDb().getUserId());
                        params.add("2");
                        params.add(platform.getDb().getUserName());
                        params.add(platform.getDb().getUserIcon());
                        params.add(platform.getDb().getUserGender() == null || platform.getDb().getUserGender().equals("m") ? "1" : "2");
                        params.add("");
                        params.add(longitude);
                        params.add(latitude);
                        params.add("7");
                        params.add(version);//软件版本号
                        params.add(TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND);
                        params.add(TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
                        requestRefresh(3, params);
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        throwable.printStackTrace();
                        isLoggingIn = false;
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        isLoggingIn = false;
                        loadingDialog.dismiss();

                    }
                });
                qq.showUser(null);
                break;

            case R.id.img_facebook:
                if (isLoggingIn) {
                    return;
                }
                isLoggingIn = true;
                showProgressDialog(getString(R.string.login_ing));
                Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
                facebook.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

                        System.out.println("sharedSDK " + "HashMap<String, Object> : ");
                        for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
                            System.out.println("sharedSDK " + entry.getKey() + " : " + entry.getValue());
                        }

                        PlatformDb db = platform.getDb();
                        System.out.println("sharedSDK " + "platform.getDb() : ");
                        // 只输出用户 ID，不输出包含令牌的完整数据
                        System.out.println("sharedSDK " + db.getUserId());
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        throwable.printStackTrace();
                        isLoggingIn = false;
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        isLoggingIn = false;
                        loadingDialog.dismiss();

                    }
                });
                facebook.showUser(null);
                break;

            default:
                break;
        }
    }
    /**
     * type 1 fills the location texts, 2 the camera texts and 3 the storage texts; any other value
     * keeps the layout's own text. The new dialog replaces loadingDialog.
     */
    private void showPermissionDialog(int type) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_permission, new LinearLayout(activity));
        TextView title=(TextView)dialogView.findViewById(R.id.tv_prompt);
        TextView prompt=(TextView)dialogView.findViewById(R.id.tv_title);
        TextView gosetting=(TextView)dialogView.findViewById(R.id.tv_gosetting);
        if(type == 1) {
            prompt.setText(R.string.open_phone_location_permission);
            title.setText(R.string.location_permission);
        }else if(type == 2) {
            prompt.setText(R.string.camera);
            title.setText(R.string.camera_permission);
        }else if(type == 3) {
            prompt.setText(R.string.readandwrite);
            title.setText(R.string.readandwrite_permission);
        }
        // Dismisses this dialog and opens the system settings page for the app, where the
        // permission can be granted by hand.
        gosetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingDialog.dismiss();
                PermissionUtil.openAppSettings(activity);
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        loadingDialog = new Dialog(activity, R.style.DialogStyle);
        loadingDialog.setContentView(dialogView);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The dialog takes 80% of the screen width, e.g. 1080 px gives 864 px.
        params.width = dm.widthPixels * 8 / 10;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        loadingDialog.onWindowAttributesChanged(params);
        loadingDialog.show();
    }


    /**
     * Replaces loadingDialog with a small centered dialog showing the given text.
     */
    private void showProgressDialog(String text){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView content = (TextView) dialogView.findViewById(R.id.tv_content);
        content.setText(text);

        loadingDialog = new Dialog(activity, R.style.DialogStyle);
        loadingDialog.setContentView(dialogView);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = loadingDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        loadingDialog.onWindowAttributesChanged(params);
        // Outside touches are ignored, so the dialog stays until one of the reply or callback
        // paths dismisses it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                requestLocation();
            }
        }else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                requestLocation();
            }
        }
    }

    /**
     * Each call builds a new LocationUtil; a result updates the fields used by the next login and
     * saves the position and place names to preferences for other screens.
     */
    private void requestLocation() {
        LocationUtil localUtil = new LocationUtil(activity);
        localUtil.startLocation(new LocationUtil.LocationCallback() {
            @Override
            public void onLocationReceived(LocationUtil.LocationResult locationResult) {
                longitude = String.valueOf(locationResult.getLongitude());
                latitude = String.valueOf(locationResult.getLatitude());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("longitude", locationResult.getLongitude());
                editor.putString("latitude", locationResult.getLatitude());
                editor.putString("province", locationResult.getProvince());
                editor.putString("city", locationResult.getCity());
                editor.putString("district", locationResult.getDistrict());
                editor.apply();
            }

            @Override
            public void onLocationFailed() {
                // On failure the earlier stored coordinates stay in use.
                Log.w("LoginFragment", "Location util get location fail!");
            }
        });
    }

    @Override
    public void updateTitle() {
        // Clears both inputs each time the screen's title is refreshed, so fields from an earlier
        // visit are not shown again.
        editName.setText("");
        editPwd.setText("");
    }

    @Override
    public String getTitle() {
        return getString(R.string.login);
    }

    @Override
    public void onSuccess(Message msg) {
        // 判断登录请求接口，保存数据到本地
        SharedPreferences.Editor editor;
        ApiResponse response;
        UserInfo userInfo;
        switch (msg.what) {
            case 2: // 手机号或邮箱登录
                if((response = (ApiResponse)msg.obj) != null){
                    userInfo = (UserInfo)response.getMessage();
                    ((BaseApplication)activity.getApplication()).setUserId(((UserInfo)response.getMessage()).getUserId());
                    editor = prefs.edit();
                    editor.putString("userId", userInfo.getUserId());
                    editor.putString("nickname", userInfo.getUserNickName());
                    editor.putString("headUrl", userInfo.getUserLogo());
                    editor.putString("sex", userInfo.getUserSex());
                    editor.putString("age", userInfo.getUserAge());
                    editor.putString("birthday", userInfo.getUserBirthDay());
                    editor.putString("signature", userInfo.getUserSignature());
                    editor.putString("levelName", userInfo.getLevelName());
                    editor.putFloat("heightFloat", userInfo.getUserHeight());
                    editor.putFloat("weightFloat", userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth",userInfo.getUserGrowthValue());
                    // The stored total is current growth plus the points still needed, e.g. 120 +
                    // 80 gives 200.
                    editor.putInt("countGrowth",userInfo.getUserGrowthValue()+userInfo.getNextLevelExp());
                    editor.putBoolean("isLogin", true);
                    editor.apply();
                } else {
                    return;
                }
                break;
            case 3: // 第三方登录
                if((response = (ApiResponse)msg.obj) != null){
                    userInfo = (UserInfo)response.getMessage();
                    ((BaseApplication)activity.getApplication()).setUserId(userInfo.getUserId());
                    editor = prefs.edit();
                    editor.putString("userId",userInfo.getUserId() );
                    editor.putString("nickname", userInfo.getUserNickName());
                    editor.putString("headUrl", userInfo.getUserLogo());
                    editor.putString("sex", userInfo.getUserSex());
                    editor.putString("age", userInfo.getUserAge());
                    editor.putString("birthday", userInfo.getUserBirthDay());
                    editor.putString("signature", userInfo.getUserSignature());
                    editor.putString("levelName", userInfo.getLevelName());
                    editor.putFloat("heightFloat", userInfo.getUserHeight());
                    editor.putFloat("weightFloat", userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth",userInfo.getUserGrowthValue());
                    editor.putInt("countGrowth",userInfo.getUserGrowthValue()+userInfo.getNextLevelExp());
                    editor.putBoolean("isLogin", true);
                    editor.apply();
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // Shared steps for both login types: clear the guard, close the progress dialog, then move
        // to HomeFragment.
        showToast(getString(R.string.login_success));
        isLoggingIn = false;
        loadingDialog.dismiss();
        // Set before openFragment so the value is already in place when HomeFragment opens.
        HomeFragment.pendingTab = 2;
        activity.openFragment(HomeFragment.class);
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 2:
            case 3:
                isLoggingIn = false;
                loadingDialog.dismiss();
        }
    }
}
