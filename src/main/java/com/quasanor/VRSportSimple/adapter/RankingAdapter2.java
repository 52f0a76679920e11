/*
 * Shows a ranking of users in a RecyclerView, one row per RankingInfo, in list order.
 * onCreateViewHolder inflates the ranking row layout into a RankingViewHolder. onBindViewHolder
 * casts the holder back and fills it through bindRankingItem. The first three rows get a crown
 * image instead of a rank number, and step counts above ten thousand are shown scaled down with
 * the larger step unit. The list is kept by reference, so its size and order at bind time decide
 * what is drawn.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;
import java.util.Locale;

public class RankingAdapter2 extends RecyclerView.Adapter {

    private BaseActivity activity;
    private List<RankingInfo> rankings;

    public RankingAdapter2(BaseActivity activity, List<RankingInfo> rankings) {
        this.activity = activity;
        this.rankings = rankings;
    }

    @Override
    public int getItemCount() {
        return rankings.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRankingItem((RankingViewHolder) holder, position);
    }

    /**
     * Fills one row. Both branches set the visibility of both the crown and the rank text, because
     * a recycled holder keeps whatever an earlier row left in it.
     */
    public void bindRankingItem(RankingViewHolder holder, int position) {
        RankingInfo ranking = rankings.get(position);

        // Positions 0 to 2 take crowns. INVISIBLE rather than GONE keeps the rank text's space, so
        // crowned and numbered rows line up the same way.
        if (position < 3) {
            holder.rankingText.setVisibility(View.INVISIBLE);
            holder.crownImage.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    holder.crownImage.setImageResource(R.drawable.ranking_tag_crown_1);
                    break;
                case 1:
                    holder.crownImage.setImageResource(R.drawable.ranking_tag_crown_2);
                    break;
                case 2:
                    holder.crownImage.setImageResource(R.drawable.ranking_tag_crown_3);
                    break;
            }
        } else {
            holder.rankingText.setVisibility(View.VISIBLE);
            holder.crownImage.setVisibility(View.INVISIBLE);
            // The rank comes from the position, not from the record. For example, position 5 shows
            // "6".
            holder.rankingText.setText(String.valueOf(position + 1));
        }

        // The record's avatar path is appended to a fixed server prefix, and the activity loads
        // the result into the head image.
        activity.loadImage("http://www.sportapp.example/vrbicycle" + ranking.getUserLogo(), holder.headImage);
        holder.nicknameText.setText(ranking.getUserNickName());

        // The comparison is strict. 10000 steps shows "10000" with step_unit. 25340 steps gives
        // 25340 / 10000F = 2.534 and shows "2.53" with step_unit_big, using the default locale's
        // decimal separator.
        if (ranking.getStepCount() > 10000) {
            float day5 = ranking.getStepCount() / 10000F;
            holder.stepCountText.setText(String.format(Locale.getDefault(), "%.2f", day5));
            holder.stepUnitText.setText(activity.getString(R.string.step_unit_big));
        } else {
            holder.stepCountText.setText(String.valueOf(ranking.getStepCount()));
            holder.stepUnitText.setText(activity.getString(R.string.step_unit));
        }
    }

    public RankingViewHolder createRankingViewHolder(ViewGroup parent, int viewType) {
        View tieredItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false);
        return new RankingViewHolder(tieredItem);
    }

    class RankingViewHolder extends RecyclerView.ViewHolder {

        private ImageView headImage;
        private ImageView crownImage;
        private TextView rankingText;
        private TextView stepCountText;
        private TextView stepUnitText;
        private TextView nicknameText;

        private RankingViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.img_head);
            crownImage = (ImageView) itemView.findViewById(R.id.img_crown);
            rankingText = (TextView) itemView.findViewById(R.id.tv_ranking);
            stepCountText = (TextView) itemView.findViewById(R.id.tv_step_count);
            stepUnitText = (TextView) itemView.findViewById(R.id.tv_step_unit);
            nicknameText = (TextView) itemView.findViewById(R.id.tv_nickname);
        }
    }
}
