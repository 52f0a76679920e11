/*
 * Shows a sign-in card for one given record and shares a screenshot of it. initViews binds the
 * views and reads the shared preferences. updateTitle then fills the nickname and avatar from the
 * preferences, the total from the "accumulate_sign" int argument, and the rest from the
 * "signDetialInfo" argument, so it needs initViews to have run first. Unlike the calendar variant,
 * the record is shown as given and is not matched against today's day. The share button saves a
 * screenshot of the card layout and passes its path to OnekeyShare.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SignDetialInfo;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.solrolin.framework.BaseFragment;

public class SignDetailShareFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout contentLayout;
    private ImageView shareButton;
    private ImageView backButton;
    private ImageView headImage;
    private TextView nicknameText;
    private TextView contentText;
    private TextView accumulateText;
    private TextView dayText;
    private TextView timeText;
    private TextView dateText;
    private SharedPreferences prefs;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_shared;
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        prefs = getSharedPrefs();
        contentLayout = (RelativeLayout) findViewById2(R.id.rl_main);
        shareButton = (ImageView) findViewById2(R.id.img_sign_shared);
        backButton = (ImageView) findViewById2(R.id.img_back);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        headImage = (ImageView) findViewById2(R.id.img_headview);
        nicknameText = (TextView) findViewById2(R.id.tv_nickname);
        accumulateText = (TextView) findViewById2(R.id.tv_accumulate_sign);
        dayText = (TextView) findViewById2(R.id.tv_day);
        timeText = (TextView) findViewById2(R.id.tv_time);
        dateText = (TextView) findViewById2(R.id.tv_date);
        contentText = (TextView) findViewById2(R.id.tv_sgin_context);

    }

    @Override
    protected void onSuccess(Message msg) {

    }

    @Override
    public void updateTitle() {

        String headUrl = prefs.getString("headUrl","");

        String nickname = prefs.getString("nickname","");
        nicknameText.setText(nickname);
        // With no stored avatar path, the head image keeps its layout default and no image load is
        // started.
        if (!headUrl.equals("")){
            activity.loadImage("http://www.server.example/vrbicycle"+headUrl,headImage);
        }
        // getInt returns 0 for a missing key, so the total then reads "0" rather than staying
        // blank.
        int accumulate_sign = getFragmentArguments().getInt("accumulate_sign");
        accumulateText.setText(String.valueOf(accumulate_sign));
        // Null when the argument is absent; the message, day, time and date then keep their layout
        // defaults, while the nickname and total are still set.
        SignDetialInfo signDetialInfo = (SignDetialInfo) getFragmentArguments().getSerializable("signDetialInfo");
        if (signDetialInfo != null) {
            contentText.setText(signDetialInfo.getMessage());
            // The day shown is the record's own day, not the current one.
            dayText.setText(String.valueOf(signDetialInfo.getDay()));
            timeText.setText(ByteUtil2.formatTime(signDetialInfo.getCreateDate().getTimeMillis()));
            dateText.setText(ByteUtil2.formatDate(signDetialInfo.getCreateDate().getTimeMillis()));
        }
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                activity.goBack();
                break;
            case R.id.img_sign_shared:
                //截图分享
                String imagePath = ScreenshotUtil.saveScreenshot(activity,contentLayout);
                //分享
                OnekeyShare oks = new OnekeyShare();
                oks.setImagePath(imagePath);
                oks.show(activity);

                break;

        }
    }

}
