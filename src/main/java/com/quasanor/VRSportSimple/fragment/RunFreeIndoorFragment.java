/*
 * Shows a start button for an indoor run; a click opens RunningFragment with isIndoor true and
 * runType 1, the same runType the outdoor free-run screen sends.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

/**
 * 室内跑步-自由跑步
 */
public class RunFreeIndoorFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected void initViews() {
        setTitleHidden(true);
        ImageView startButton = (ImageView) findViewById2(R.id.img_start);
        startButton.setOnClickListener(this);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_free_indoor;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff7f7f7;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_start:
                // Only the indoor flag and run type are passed; unlike the challenge screen, no
                // targetType or targetNum is sent.
                Bundle trainData = new Bundle();
                trainData.putBoolean("isIndoor", true);
                trainData.putInt("runType", 1);
                activity.openFragment(RunningFragment.class, trainData);
                break;
        }
    }
}
