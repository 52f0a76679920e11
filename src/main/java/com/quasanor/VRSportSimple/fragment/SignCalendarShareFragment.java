/*
 * Shows a shareable sign-in card for today and shares a screenshot of it. initViews binds the
 * views and reads the shared preferences, and updateTitle then fills them from those preferences
 * and from a SignInfo passed as the "signInfo" fragment argument, so initViews must run first. The
 * back button leaves the screen, while the share button captures the card layout to an image file
 * and hands its path to the OnekeyShare dialog. onSuccess does nothing, as no request is made
 * here.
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
import com.quasanor.VRSportSimple.httpbean.SignInfo;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.haibin.calendarview.CalendarView;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;

public class SignCalendarShareFragment extends BaseFragment implements View.OnClickListener {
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
    /**
     * Source of the nickname and avatar path read in updateTitle; assigned in initViews.
     */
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
        // The layout captured when sharing; anything outside it is left out of the image.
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
        CalendarView calendarView = new CalendarView(activity);
        // Day of the month from the calendar widget, matched against each checked day below; only
        // the day number is compared, not the month or year.
        int curDay = calendarView.getCurDay();
        String headUrl = prefs.getString("headUrl","");

        String nickname = prefs.getString("nickname","");
        nicknameText.setText(nickname);
        // With no stored avatar path, the head image keeps its layout default and no image load is
        // started.
        if (!headUrl.equals("")){
            activity.loadImage("http://www.server.example/vrbicycle"+headUrl,headImage);
        }
        // May be null when the argument is absent; the total, message, day, time and date then
        // keep their layout defaults.
        SignInfo signInfo = (SignInfo) getFragmentArguments().getSerializable("signInfo");
        if (signInfo != null) {
            accumulateText.setText(String.valueOf(signInfo.getTotal()));
            ArrayList<SignDetialInfo> checkedDay = signInfo.getCheckedDay();
            if (checkedDay != null && checkedDay.size() > 0) {
                for (SignDetialInfo info : checkedDay) {
                    // There is no break, so if several entries share today's day the last one
                    // wins, and if none match the four fields stay unset. For example, with curDay
                    // 12 and entries for days 3 and 12, the card is filled from the day-12 entry.
                    if (curDay == info.getDay()) {
                        contentText.setText(info.getMessage());
                        dayText.setText(String.valueOf(curDay));
                        // Time and date are both formatted from the same creation timestamp, so
                        // the two fields describe one moment.
                        timeText.setText(ByteUtil2.formatTime(info.getCreateDate().getTimeMillis()));
                        dateText.setText(ByteUtil2.formatDate(info.getCreateDate().getTimeMillis()));
                    }

                }
            }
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
