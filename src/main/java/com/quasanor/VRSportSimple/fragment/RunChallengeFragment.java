/*
 * Lets the user pick one of four challenge targets (steps, distance, time, calories), shows their
 * best results on tiles, and opens RunningFragment with runType 3 and the chosen target.
 * updateTitle shows the outdoor GPS level read from the static
 * RunFreeOutdoorFragment.gpsSignalLevel, then requests 311 for the current user; onSuccess fills
 * the tiles and sets targetValue for the current type. Tile highlighting works on the
 * previousType/targetType pair: updateSelectedItem clears the previous tile and highlights the
 * target, and every caller must then copy targetType into previousType. Types are 1 steps, 2
 * distance, 3 time, 4 calories.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.BestRunningInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 挑战跑步
 */
public class RunChallengeFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout gpsSignalLayout;
    private TextView gpsSignalText;
    private ImageView gpsSignalImage;

    private ImageView bestStepBg;
    private ImageView bestDistanceBg;
    private ImageView bestTimeBg;
    private ImageView bestConsumeBg;
    private ImageView bestStepTag;
    private ImageView bestDistanceTag;
    private ImageView bestTimeTag;
    private ImageView bestConsumeTag;
    private TextView bestStepText;
    private TextView bestDistanceText;
    private TextView bestTimeText;
    private TextView bestConsumeText;

    /**
     * Selected target type, 1 to 4 as set by the tile clicks; read from shared preferences when
     * the views are built.
     */
    private int targetType;
    /**
     * Number sent as targetNum, in the unit of targetType: steps, the distance tile's value,
     * seconds or calories. It stays 0 until 311 answers or a tile is clicked, and start then
     * substitutes a fallback.
     */
    private int targetValue;

    private BaseApplication baseApplication;
    /**
     * The best values as the tiles show them (zeros replaced by defaults); 0 until 311 answers,
     * so offline a tile gives a 0 target.
     */
    private int bestStepCount, bestCal, bestTime;
    private double bestKm;

    /**
     * Tile currently highlighted, so updateSelectedItem knows which one to clear.
     */
    private int previousType;

    @Override
    protected void initViews() {
        setTitleHidden(true);
        gpsSignalLayout = (LinearLayout) findViewById2(R.id.ll_gps_signal);
        gpsSignalText = (TextView) findViewById2(R.id.tv_gps_signal);
        gpsSignalImage = (ImageView) findViewById2(R.id.img_gps_signal);

        this.bestStepBg = (ImageView) findViewById2(R.id.img_bg_best_step);
        this.bestDistanceBg = (ImageView) findViewById2(R.id.img_bg_best_distance);
        this.bestTimeBg = (ImageView) findViewById2(R.id.img_bg_best_time);
        this.bestConsumeBg = (ImageView) findViewById2(R.id.img_bg_best_consume);
        this.bestStepTag = (ImageView) findViewById2(R.id.img_tag_best_step);
        this.bestDistanceTag = (ImageView) findViewById2(R.id.img_tag_best_distance);
        this.bestTimeTag = (ImageView) findViewById2(R.id.img_tag_best_time);
        this.bestConsumeTag = (ImageView) findViewById2(R.id.img_tag_best_consume);
        this.bestStepText = (TextView) findViewById2(R.id.tv_best_step);
        this.bestDistanceText = (TextView) findViewById2(R.id.tv_best_distance);
        this.bestTimeText = (TextView) findViewById2(R.id.tv_best_time);
        this.bestConsumeText = (TextView) findViewById2(R.id.tv_best_consume);
        this.bestStepBg.setOnClickListener(this);
        this.bestDistanceBg.setOnClickListener(this);
        this.bestTimeBg.setOnClickListener(this);
        this.bestConsumeBg.setOnClickListener(this);

        ImageView startButton = (ImageView) findViewById2(R.id.img_start);
        startButton.setOnClickListener(this);

        baseApplication = (BaseApplication) activity.getApplication();

        // Setting previousType to 1 first makes updateSelectedItem clear the step tile before
        // highlighting the stored type; if the stored type is 1, the second pass highlights the
        // step tile again.
        previousType = 1;
        // The key defaults to 2, so a first launch preselects the distance tile.
        targetType = getSharedPrefs().getInt("targetType", 2);
        updateSelectedItem();
        previousType = targetType;
    }

    @Override
    public void updateTitle() {
        // Indoor runs have no GPS, so the indicator is hidden; INVISIBLE keeps its space in the
        // layout.
        if (getFragmentArguments().getBoolean("isIndoor")) {
            gpsSignalLayout.setVisibility(View.INVISIBLE);
        } else {
            gpsSignalLayout.setVisibility(View.VISIBLE);
            // Mirrors the outdoor screen's levels: 0 (no fix since its last updateTitle) and 3
            // (radius above 20) show describe_1, 1 (radius up to 10) shows describe_3, 2 shows
            // describe_2. Any other value leaves the indicator as it was.
            switch (RunFreeOutdoorFragment.gpsSignalLevel) {
                case 0:
                case 3:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_1));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_1);
                    break;

                case 1:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_3));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_3);
                    break;

                case 2:
                    gpsSignalText.setText(getString(R.string.gps_signal_describe_2));
                    gpsSignalImage.setImageResource(R.drawable.tag_gps_signal_2);
                    break;

                default:
                    break;
            }
        }
        // Without network the tiles keep whatever they showed before and targetValue is unchanged.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            List<Object> params = new ArrayList<>(1);
            params.add(baseApplication.getCurrentUserId());
            requestData(311, params);
        } else {
            showToast(getString(R.string.please_connect_network));
        }
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 311:
                // The response body is cast to BestRunningInfo; a null body updates nothing.
                BestRunningInfo info = (BestRunningInfo) ((ApiResponse) msg.obj).getMessage();
                if (info != null) {
                    // Zero means no record, so defaults replace it: 5000 steps, 300 cal,
                    // 15*60*1000 = 900000 ms and 5000 for distance. The distance tile then reads
                    // "5000.0m" because bestKm is a double.
                    bestStepCount = info.getRunStepCount() == 0 ? 5 * 1000 :
                            info.getRunStepCount();
                    bestCal = info.getRunCal() == 0 ? 300 : info.getRunCal();
                    bestTime = info.getRunTime() == 0 ? 15 * 60 * 1000 : info.getRunTime();
                    bestKm = info.getRunKm() == 0 ? 5 * 1000 : info.getRunKm();
                    bestStepText.setText(String.valueOf(bestStepCount + getString(R.string.step_unit)));
                    bestConsumeText.setText(String.valueOf(bestCal + "cal"));
                    // Milliseconds are cut to whole seconds before formatting, e.g. 900000 gives
                    // 900.
                    bestTimeText.setText(DateUtil.formatDuration(bestTime / 1000, "00:00:00"));
                    bestDistanceText.setText(String.valueOf(bestKm + "m"));
                    // Only the current type's target is refreshed; other types get theirs when
                    // their tile is clicked. An unknown type leaves targetValue as it was.
                    switch (targetType) {
                        case 1:
                            targetValue = (int) bestStepCount;
                            break;

                        case 2:
                            targetValue = (int) bestKm;
                            break;

                        case 3:
                            targetValue = bestTime / 1000;
                            break;

                        case 4:
                            targetValue = bestCal;
                            break;
                    }
                }

                break;
        }
    }

    @Override
    protected void onFailure(Message msg) {
        // A failed 311 changes nothing: tiles and targetValue keep earlier values, or 0 if no
        // reply ever arrived.
        switch (msg.what) {
            case 311:
                break;
        }

    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_challenge;
    }

    @Override
    protected int getBackgroundColor() {
        // Opaque light grey in ARGB.
        return 0xfff7f7f7;
    }

    /**
     * Two passes: the first clears the tile of previousType, the second highlights the tile of
     * targetType, so when both are equal the tile ends highlighted. Values outside 1 to 4 skip a
     * pass. This method does not update previousType; callers do that afterwards.
     */
    public void updateSelectedItem() {
        switch (previousType) {
            case 2:
                bestDistanceTag.setVisibility(View.INVISIBLE);
                bestDistanceBg.setImageResource(R.drawable.run_challenge_bg_item_no_select);
                break;

            case 4:
                bestConsumeTag.setVisibility(View.INVISIBLE);
                bestConsumeBg.setImageResource(R.drawable.run_challenge_bg_item_no_select);
                break;

            case 3:
                bestTimeTag.setVisibility(View.INVISIBLE);
                bestTimeBg.setImageResource(R.drawable.run_challenge_bg_item_no_select);
                break;

            case 1:
                bestStepTag.setVisibility(View.INVISIBLE);
                bestStepBg.setImageResource(R.drawable.run_challenge_bg_item_no_select);
                break;
        }

        switch (targetType) {
            case 2:
                bestDistanceTag.setVisibility(View.VISIBLE);
                bestDistanceBg.setImageResource(R.drawable.run_challenge_bg_item_select);
                break;

            case 4:
                bestConsumeTag.setVisibility(View.VISIBLE);
                bestConsumeBg.setImageResource(R.drawable.run_challenge_bg_item_select);
                break;

            case 3:
                bestTimeTag.setVisibility(View.VISIBLE);
                bestTimeBg.setImageResource(R.drawable.run_challenge_bg_item_select);
                break;

            case 1:
                bestStepTag.setVisibility(View.VISIBLE);
                bestStepBg.setImageResource(R.drawable.run_challenge_bg_item_select);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_bg_best_step: {
                // Each tile follows the same order: set targetType, repaint, record it as
                // previousType, then take the cached best value, which is 0 before 311 has
                // answered.
                targetType = 1;
                updateSelectedItem();
                previousType = targetType;
                targetValue = bestStepCount;
                break;
            }

            case R.id.img_bg_best_consume: {
                targetType = 4;
                updateSelectedItem();
                previousType = targetType;
                targetValue = bestCal;
                break;
            }

            case R.id.img_bg_best_time: {
                targetType = 3;
                updateSelectedItem();
                previousType = targetType;
                // Milliseconds become whole seconds, e.g. 90500 gives 90.
                targetValue = bestTime / 1000;
                break;
            }

            case R.id.img_bg_best_distance: {
                targetType = 2;
                updateSelectedItem();
                previousType = targetType;
                // runKm holds metres (309 sends metres; the tile shows them as m).
                targetValue = (int) bestKm;
                break;
            }

            case R.id.img_start: {
                // Packs the run settings for RunningFragment; isIndoor is passed on from this
                // fragment's own arguments.
                Bundle trainData = new Bundle();
                trainData.putBoolean("isIndoor", getFragmentArguments().getBoolean("isIndoor"));
                trainData.putInt("runType", 3);
                trainData.putInt("targetType", targetType);
                // A 0 target gets a fallback: 1000 for steps or distance, 15*60 = 900 seconds for
                // time, 100 for calories. The fallback is written into targetValue, so it stays
                // until the next tile click or 311 reply.
                if (targetValue == 0) {
                    switch (targetType) {
                        case 1:
                        case 2:
                            targetValue = 1000;
                            break;

                        case 3:
                            targetValue = 15 * 60;
                            break;

                        case 4:
                            targetValue = 100;
                            break;
                    }
                }
                trainData.putInt("targetNum", targetValue);
                activity.openFragment(RunningFragment.class, trainData);
                break;
            }
        }
    }
}
