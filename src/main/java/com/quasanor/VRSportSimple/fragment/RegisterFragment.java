package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.util.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers with a phone number or an e-mail address, its code and a password (request 1). The new
 * user is logged in as after a login and goes on to RegisterResultFragment for the body data.
 */
public class RegisterFragment extends VerifyCodeFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    public String getTitle() {
        return getString(R.string.register);
    }

    @Override
    protected void onConfirm() {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String account = editAccount.getText().toString();
        boolean isEmail = PhoneUtil.isEmail(account);
        SharedPreferences prefs = getSharedPrefs();
        // Request 1: phone, password, e-mail, longitude, latitude, "7", version, brand, model; the
        // slot of the other kind of account stays empty.
        List<Object> params = new ArrayList<>(9);
        params.add(isEmail ? "" : account);
        params.add(editPwd.getText().toString());
        params.add(isEmail ? account : "");
        params.add(prefs.getString("longitude", ""));
        params.add(prefs.getString("latitude", ""));
        params.add("7");
        params.add(version);
        params.add(TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND);
        params.add(TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
        requestRefresh(1, params);
    }

    @Override
    protected void onSuccess(Message msg) {
        super.onSuccess(msg);
        if (msg.what == 1) {
            UserInfo userInfo = (UserInfo) ((ApiResponse) msg.obj).getMessage();
            // RegisterResultFragment sends its request 21 with the application's user id.
            ((BaseApplication) activity.getApplication()).setUserId(userInfo.getUserId());
            SharedPreferences.Editor editor = getSharedPrefs().edit();
            editor.putString("userId", userInfo.getUserId());
            editor.putString("nickname", userInfo.getUserNickName());
            editor.putString("headUrl", userInfo.getUserLogo());
            editor.putBoolean("isLogin", true);
            editor.apply();
            activity.openFragment(RegisterResultFragment.class);
        }
    }
}
