/*
 * Honor level screen showing the user's avatar and nickname from shared preferences, plus a growth
 * progress bar and a tier crown and badge. initViews fills in the profile part once and looks up
 * the level views. updateTitle later reads the level and growth figures from the fragment
 * arguments, so it relies on initViews having run first.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

public class HonorLevelFragment extends BaseFragment {
    private ImageView crownView, levelBadgeView;
    private TextView growthText;
    private ProgressBar levelProgress;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_honor_level;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff5f5f5;
    }

    @Override
    public String getTitle() {
        return getString(R.string.honor_level);
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        ImageView headImageView = findViewById2(R.id.img_head);
        TextView nicknameText = findViewById2(R.id.tv_nickname);
        // The preferences file is named after the package; avatar and nickname are shown only when
        // both stored values are non-empty.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String headUrl = preferences.getString("headUrl", "");
        String nickname = preferences.getString("nickname", "");
        if (!headUrl.equals("") && !nickname.equals("")) {
            activity.loadImage("http://www.vrserver.example/vrbicycle" + headUrl, headImageView);
            nicknameText.setText(nickname);
        }
        crownView = findViewById2(R.id.img_crown);
        levelBadgeView = findViewById2(R.id.img_level);
        growthText = findViewById2(R.id.tv_growth);
        levelProgress = findViewById2(R.id.progress_bar_level);
    }

    @Override
    public void updateTitle() {
        // Missing arguments fall back to level 1 and a growth of 1 out of 10.
        int levelId = getFragmentArguments().getInt("levelId", 1);
        int currentGrowth = getFragmentArguments().getInt("currentGrowth", 1);
        int neededGrowth = getFragmentArguments().getInt("growthCount", 10);
        // E.g. 30 of 50 shows "(30/50)" and fills the bar to 60%.
        String progressText = "(" + currentGrowth + "/" + neededGrowth + ")";
        growthText.setText(progressText);
        levelProgress.setMax(neededGrowth);
        levelProgress.setProgress(currentGrowth);
        // Tiers by level: 5 or below is bronze, 6-10 silver, 11-15 gold, 16-20 diamonds and above
        // 20 master; e.g. level 16 gets the diamonds crown and badge.
        if (levelId > 20) {
            crownView.setImageResource(R.drawable.personal_crown_master);
            levelBadgeView.setImageResource(R.drawable.personal_btn_master);
        } else if (levelId > 15) {
            crownView.setImageResource(R.drawable.personal_crown_diamonds);
            levelBadgeView.setImageResource(R.drawable.personal_btn_diamonds);
        } else if (levelId > 10) {
            crownView.setImageResource(R.drawable.personal_crown_gold);
            levelBadgeView.setImageResource(R.drawable.personal_btn_gold);
        } else if (levelId > 5) {
            crownView.setImageResource(R.drawable.personal_crown_silver);
            levelBadgeView.setImageResource(R.drawable.personal_btn_silver);
        } else {
            crownView.setImageResource(R.drawable.personal_crown_bronze);
            levelBadgeView.setImageResource(R.drawable.personal_btn_bronze);
        }
    }
}
