/*
 * Shows a leaderboard with the first three entries in one podium header row and every later entry
 * in its own row. Row 0 uses the head layout and binds rankings 0 to 2. Each later row p binds
 * rankings.get(p + 2) and shows rank p + 3. Values appear either as step counts or as kilometres,
 * depending on stepMode read at bind time. No sorting is done here, so the list must already be in
 * rank order.
 */
package com.quasanor.VRSportSimple.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;
import java.util.Locale;

public class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private BaseActivity activity;  //上下文

    /**
     * Read on each bind, so a change through setStepMode reaches a row only when it is rebound.
     */
    private boolean stepMode; //是否步数模式，否则为距离模式

    /**
     * Entries in rank order; index 0 is first place.
     */
    private List<RankingInfo> rankings;    //排行榜数据

    public RankingAdapter(BaseActivity activity, List<RankingInfo> rankings){
        this.activity = activity;
        this.rankings = rankings;
    }

    @Override
    public int getItemCount() {
        // With no entries, not even the header row is shown.
        if (rankings.size() == 0)
            return 0;
        // One to three entries fit in the header alone.
        if (rankings.size() < 4)
            return 1;
        // Header plus one row per entry beyond the third: 10 entries give 1 + 7 = 8 rows.
        return rankings.size() - 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the podium header; all later rows use the plain ranking layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0)
            return new TopThreeViewHolder(inflater.inflate(R.layout.item_group_ranking_head, parent, false));
        return new NormalRankingViewHolder(inflater.inflate(R.layout.item_ranking, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0){
            TopThreeViewHolder topHolder = (TopThreeViewHolder) holder;
            RankingInfo info = null;
            // Capped at three because the header has only three podium slots.
            int topCount = rankings.size() > 3 ? 3 : rankings.size();
            // Cases fall through to hide unused podium slots: with 1 entry slots 2 and 3 are
            // hidden, with 2 entries only slot 3, and with 3 entries nothing.
            switch (topCount){
                case 0:
                    topHolder.rankGroup1.setVisibility(View.GONE);
                case 1:
                    topHolder.rankGroup2.setVisibility(View.GONE);
                case 2:
                    topHolder.rankGroup3.setVisibility(View.GONE);
            }
            // Falls through from the lowest present place up to first, so a topCount of 3 fills
            // slots 3, 2 and 1 and a topCount of 2 fills 2 and 1. Each slot is made VISIBLE again
            // because a reused header may have been hidden by an earlier bind with fewer entries.
            switch (topCount){
                case 3:
                    info = rankings.get(2);
                    topHolder.rankGroup3.setVisibility(View.VISIBLE);
                    topHolder.nickname3.setText(info.getUserNickName());
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + info.getUserLogo(), topHolder.head3);
                    // Shared by all three cases below; each case assigns it before reading it.
                    String unit;
                    if (stepMode){
                        // Counts up to 10000 show as whole steps. Above that, the value is divided
                        // by 10000 and shown with two decimals and the larger unit, so 25300
                        // becomes "2.53". The default locale decides the decimal separator.
                        if (info.getStepCount() <= 10000){
                            topHolder.stepCount3.setText(String.valueOf(info.getStepCount()));
                            unit = activity.getString(R.string.step_unit);
                        }else{
                            topHolder.stepCount3.setText(String.format(Locale.getDefault(), "%.2f", info.getStepCount() / 10000f));
                            unit = activity.getString(R.string.step_unit_big);
                        }
                    }else{
                        // Distance mode shows the total kilometres exactly as String.valueOf
                        // renders them; no rounding is done here.
                        topHolder.stepCount3.setText(String.valueOf(info.getTotalKm()));
                        unit = activity.getString(R.string.km_en);
                    }
                    topHolder.stepUnit3.setText(unit);
                case 2:
                    info = rankings.get(1);
                    topHolder.rankGroup2.setVisibility(View.VISIBLE);
                    topHolder.nickname2.setText(info.getUserNickName());
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + info.getUserLogo(), topHolder.head2);
                    if (stepMode){
                        if (info.getStepCount() <= 10000){
                            topHolder.stepCount2.setText(String.valueOf(info.getStepCount()));
                            unit = activity.getString(R.string.step_unit);
                        }else{
                            topHolder.stepCount2.setText(String.format(Locale.getDefault(), "%.2f", info.getStepCount() / 10000f));
                            unit = activity.getString(R.string.step_unit_big);
                        }
                    }else{
                        topHolder.stepCount2.setText(String.valueOf(info.getTotalKm()));
                        unit = activity.getString(R.string.km_en);
                    }
                    topHolder.stepUnit2.setText(unit);
                case 1:
                    info = rankings.get(0);
                    topHolder.rankGroup1.setVisibility(View.VISIBLE);
                    topHolder.nickname1.setText(info.getUserNickName());
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + info.getUserLogo(), topHolder.head1);
                    if (stepMode){
                        if (info.getStepCount() <= 10000){
                            topHolder.stepCount1.setText(String.valueOf(info.getStepCount()));
                            unit = activity.getString(R.string.step_unit);
                        }else{
                            topHolder.stepCount1.setText(String.format(Locale.getDefault(), "%.2f", info.getStepCount() / 10000f));
                            unit = activity.getString(R.string.step_unit_big);
                        }
                    }else{
                        topHolder.stepCount1.setText(String.valueOf(info.getTotalKm()));
                        unit = activity.getString(R.string.km_en);
                    }
                    topHolder.stepUnit1.setText(unit);
            }
        }else {
            NormalRankingViewHolder normalHolder = (NormalRankingViewHolder) holder;
            // Skips the three podium entries, so row 1 reads index 3.
            RankingInfo info = rankings.get(position + 2);
            // The rank shown is one-based and continues after the podium, so row 1 shows 4.
            normalHolder.rankNumber.setText(String.valueOf(position + 3));
            normalHolder.nickname.setText(info.getUserNickName());
            activity.loadImage("http://www.sportapp.example/vrbicycle" + info.getUserLogo(), normalHolder.head);
            String unit;
            if (stepMode){
                if (info.getStepCount() <= 10000){
                    normalHolder.stepCount.setText(String.valueOf(info.getStepCount()));
                    unit = activity.getString(R.string.step_unit);
                }else{
                    normalHolder.stepCount.setText(String.format(Locale.getDefault(), "%.2f", info.getStepCount() / 10000f));
                    unit = activity.getString(R.string.step_unit_big);
                }
            }else{
                normalHolder.stepCount.setText(String.valueOf(info.getTotalKm()));
                unit = activity.getString(R.string.km_en);
            }
            normalHolder.stepUnit.setText(unit);
        }
    }

    /**
     * Does not notify the adapter; the new mode shows once rows are rebound.
     */
    public void setStepMode(boolean stepMode){
        this.stepMode = stepMode;
    }

    /**
     * Holds the three podium slots; each slot's views are shown or hidden together through a
     * ConstraintLayout Group.
     */
    private class TopThreeViewHolder extends RecyclerView.ViewHolder{

        private Group rankGroup1;
        private Group rankGroup2;
        private Group rankGroup3;

        private ImageView head1;
        private ImageView head2;
        private ImageView head3;

        private TextView nickname1;
        private TextView nickname2;
        private TextView nickname3;

        private TextView stepCount1;
        private TextView stepCount2;
        private TextView stepCount3;

        private TextView stepUnit1;
        private TextView stepUnit2;
        private TextView stepUnit3;

        private TopThreeViewHolder(View view) {
            super(view);
            rankGroup1 = (Group) view.findViewById(R.id.group_ranking1);
            rankGroup2 = (Group) view.findViewById(R.id.group_ranking2);
            rankGroup3 = (Group) view.findViewById(R.id.group_ranking3);

            head1 = (ImageView) view.findViewById(R.id.img_head_view1);
            head2 = (ImageView) view.findViewById(R.id.img_head_view2);
            head3 = (ImageView) view.findViewById(R.id.img_head_view3);

            nickname1 = (TextView) view.findViewById(R.id.tv_nickname1);
            nickname2 = (TextView) view.findViewById(R.id.tv_nickname2);
            nickname3 = (TextView) view.findViewById(R.id.tv_nickname3);

            stepCount1 = (TextView) view.findViewById(R.id.tv_ranking_step1);
            stepCount2 = (TextView) view.findViewById(R.id.tv_ranking_step2);
            stepCount3 = (TextView) view.findViewById(R.id.tv_ranking_step3);

            stepUnit1 = (TextView) view.findViewById(R.id.tv_ranking_step_unit1);
            stepUnit2 = (TextView) view.findViewById(R.id.tv_ranking_step_unit2);
            stepUnit3 = (TextView) view.findViewById(R.id.tv_ranking_step_unit3);
        }
    }

    private class NormalRankingViewHolder extends RecyclerView.ViewHolder {

        private TextView rankNumber;
        private ImageView head;
        private TextView nickname;
        private TextView stepCount;
        private TextView stepUnit;

        private NormalRankingViewHolder(View view) {
            super(view);
            // Restyles the shared ranking layout for this list: a white background, and a divider
            // that is hidden but still takes its space.
            view.setBackgroundColor(Color.WHITE);
            view.findViewById(R.id.view_line).setVisibility(View.INVISIBLE);
            head = (ImageView) view.findViewById(R.id.img_head);
            rankNumber = (TextView) view.findViewById(R.id.tv_ranking);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            stepCount = (TextView) view.findViewById(R.id.tv_step_count);
            stepUnit = (TextView) view.findViewById(R.id.tv_step_unit);
        }

    }

}
