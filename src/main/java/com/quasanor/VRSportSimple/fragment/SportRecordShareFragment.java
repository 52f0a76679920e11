/*
 * Shows a shareable card for one record: the avatar and nickname come from shared preferences, and
 * the date, steps, distance, duration and consumption strings come from the arguments set by
 * RunningDetailFragment's share icon. initViews binds the views, sizes the header from the screen
 * width and stores prefs, which updateTitle then reads. The share button captures rootLayout as a
 * bitmap, saves it and opens the one-key share sheet with that file.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.solrolin.framework.BaseFragment;

public class SportRecordShareFragment extends BaseFragment implements View.OnClickListener {
    private ImageView headImage;
    private TextView nicknameText;
    private TextView stepText;
    private TextView timeText;
    private TextView distanceText;
    private TextView consumeText;
    private TextView dateText;
    private ConstraintLayout rootLayout;
    private SharedPreferences prefs;

    @Override
    protected void initViews() {
        setTitleHidden(true);

        rootLayout = (ConstraintLayout) findViewById2(R.id.ly_root);
        stepText = (TextView) findViewById2(R.id.tv_step);
        dateText = (TextView) findViewById2(R.id.tv_date);
        nicknameText = (TextView) findViewById2(R.id.tv_nickname);
        distanceText = (TextView) findViewById2(R.id.tv_distance);
        timeText = (TextView) findViewById2(R.id.tv_time);
        consumeText = (TextView) findViewById2(R.id.tv_consume);
        headImage = (ImageView) findViewById2(R.id.img_head);

        // Example: a 1080 px wide screen gives 1040.1, so the head top margin is 686 and the
        // guideline starts at 769, with both casts truncating.
        double width = getResources().getDisplayMetrics().widthPixels * 678 / 704f;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headImage.getLayoutParams();
        params.topMargin = (int) (width * 0.66);
        headImage.setLayoutParams(params);

        Guideline guideline = (Guideline) findViewById2(R.id.guide_line_top_bg);
        guideline.setGuidelineBegin((int) (width * 0.74));

        ImageView returnImage = (ImageView) findViewById2(R.id.img_back);
        ImageView sharedImage = (ImageView) findViewById2(R.id.img_share);
        returnImage.setOnClickListener(this);
        sharedImage.setOnClickListener(this);

        prefs = getSharedPrefs();
    }

    @Override
    public void updateTitle() {
        // An empty stored value skips loading and leaves the layout's default image; a non-empty
        // one is treated as a path appended to a base address.
        String url = prefs.getString("headUrl", "");
        if (!url.equals("")) {
            url = "http://www.sportapp.example/vrbicycle" + url;
            activity.loadImage(url, headImage);
        }

        String nickname = prefs.getString("nickname", "");
        if (!nickname.equals("")) {
            nicknameText.setText(nickname);
        }

        // Bundle.getString with a default also returns "" when the stored value is null, which
        // happens when the share icon was tapped before data arrived.
        String date = getFragmentArguments().getString("date", "");
        dateText.setText(date);

        String count = getFragmentArguments().getString("stepCount", "");
        stepText.setText(count);

        String distance = getFragmentArguments().getString("distance", "");
        distanceText.setText(distance);

        String duration = getFragmentArguments().getString("duration", "");
        timeText.setText(duration);

        String consume = getFragmentArguments().getString("consume", "");
        consumeText.setText(consume);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sport_record_day_share;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                activity.goBack();
                break;
            case R.id.img_share:
                Bitmap bitmap = ScreenshotUtil.captureView(rootLayout);
                String path = BitmapUtil.saveBitmap(activity, bitmap);
                // When saving fails and returns null, no share sheet is opened.
                if (null != path) {
                    OnekeyShare oks = new OnekeyShare();
                    oks.setImagePath(path);

                    // 启动分享GUI
                    oks.show(activity);
                }
                break;
        }
    }
}
