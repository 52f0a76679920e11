/*
 * Shows a sign-in ranking in a RecyclerView, one row per SignlistInfo. onCreateViewHolder inflates
 * item_ranking_find into a RankingFindViewHolder, and onBindViewHolder passes it to bindSignItem.
 * The top three positions get crown backgrounds. Other rows show the rank number stored in the
 * record. Every filled row also shows a fixed day label, the record's total, a gender icon, the
 * avatar and the nickname.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.SignlistInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class RankingFindAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;
    private List<SignlistInfo> signs;

    public RankingFindAdapter(BaseActivity activity, List<SignlistInfo> signs) {
        this.activity = activity;
        this.signs = signs;
    }

    @Override
    public int getItemCount() {
        return signs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankingFindViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSignItem((RankingFindViewHolder) holder, position);
    }

    /**
     * Binds one row. Nothing is written when the list is empty or the element is null, so the
     * holder then keeps the content of whichever row it last showed.
     */
    public void bindSignItem(RankingFindViewHolder holder, int position) {

        if (signs != null && signs.size() > 0) {
            //获取数据
            SignlistInfo signlist = signs.get(position);

            if (signlist != null) {

                //名次 前3名是皇冠
                if (position < 3) {
                    // GONE collapses the rank text so the crown takes its place. The else branch
                    // reverses both settings, which matters because holders are reused between top
                    // and lower rows.
                    holder.rankingNumberText.setVisibility(View.GONE);
                    holder.crownImage.setVisibility(View.VISIBLE);

                    switch (position) {
                        case 0:
                            holder.crownImage.setBackground(activity.getResources().getDrawable(R.drawable.ranking_tag_crown_1));
                            break;
                        case 1:
                            holder.crownImage.setBackground(activity.getResources().getDrawable(R.drawable.ranking_tag_crown_2));
                            break;
                        case 2:
                            holder.crownImage.setBackground(activity.getResources().getDrawable(R.drawable.ranking_tag_crown_3));
                            break;
                    }
                } else {
                    holder.rankingNumberText.setVisibility(View.VISIBLE);
                    holder.crownImage.setVisibility(View.GONE);
                    // Below the top three, the number is the record's own rank rather than
                    // position + 1, so the shown rank follows the data even if it differs from the
                    // row's place in the list.
                    holder.rankingNumberText.setText("" + signlist.getRank()); //名次
                }

                // Every row gets the same fixed label, padded with leading spaces. The day and
                // total views are forced visible each time, so no earlier state carries over.
                holder.typeNameText.setText("      天");
                holder.dayText.setVisibility(View.VISIBLE);  //天数
                holder.totalDistanceText.setVisibility(View.VISIBLE);  //总公里
                holder.totalDistanceText.setText("" + signlist.getTotal()); //总公里

                //性别gender
                if (signlist.getUserSex().equals("1")) {
                    holder.sexIcon.setBackground(activity.getResources().getDrawable(R.drawable.ranking_tag_male));
                } else if (signlist.getUserSex().equals("2")) {
                    holder.sexIcon.setBackground(activity.getResources().getDrawable(R.drawable.ranking_tag_female));
                } else {
                    holder.sexIcon.setBackground(null);
                }
                //头像
                activity.loadImage("http://www.sportapp.example/vrbicycle" + signlist.getUserLogo(), holder.headImage);//获取图片
                holder.nameText.setText(signlist.getUserNickname()); //昵称

            }
        }

    }

    public RankingFindViewHolder createRankingFindViewHolder(ViewGroup parent, int viewType) {
        View tieredItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_find, parent, false);
        return new RankingFindViewHolder(tieredItem);
    }

    /**
     * Caches the row's child views, looked up once per inflated row, so binding does no view
     * searches.
     */
    class RankingFindViewHolder extends RecyclerView.ViewHolder {

        private ImageView headImage;
        private ImageView crownImage;//皇冠
        private ImageView sexIcon;  //性别
        private TextView nameText;   //昵称
        private TextView typeNameText;
        private TextView totalDistanceText;//总公里数
        private TextView dayText;//天数
        private TextView rankingNumberText;//名次

        private RankingFindViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.img_head_view);
            crownImage = (ImageView) itemView.findViewById(R.id.iv_ranking);//皇冠
            sexIcon = (ImageView) itemView.findViewById(R.id.iv_sex);//性别
            nameText = (TextView) itemView.findViewById(R.id.tv_name);//昵称
            typeNameText = (TextView) itemView.findViewById(R.id.tv_type_name);
            totalDistanceText = (TextView) itemView.findViewById(R.id.tv_total_distance);//总公里数
            rankingNumberText = (TextView) itemView.findViewById(R.id.tv_ranking_number);//名次
            dayText = (TextView) itemView.findViewById(R.id.tv_day);//天数

        }
    }
}
