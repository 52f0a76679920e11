/*
 * Lists group parties, one row each, showing name, time, location, joined count, logo, up to three
 * label icons and a state badge. With inMyParties false, every row uses the default type and the
 * badge follows joinType. With it true, getItemViewType picks types that decide whether a row's
 * holder shows a title bar (under-way or history) and a revise/delete bar, and the badge follows
 * hasFinish. finishedPosition carries state between getItemViewType calls so only one finished row
 * gets the history title; resetFinishedPosition clears it. Row, revise and delete taps go to three
 * optional listeners with the row's adapter position.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class GroupPartyAdapter extends RecyclerView.Adapter {
    private final int viewTypeDefault = 0;          // 不是我的活动
    private final int viewTypeOwner = 1;            // 我创建的，修改、删除队伍
    private final int viewTypeMember = 2;           // 我参与的，只有title
    private final int viewTypeOwnerHead = 3;        // 我创建的，修改、删除队伍，有title
    private final int viewTypeFinished = 4;         // 已结束的

    private BaseActivity activity;
    private OnItemClickListener itemClickListener;
    private OnItemClickListener reviseClickListener;
    private OnItemClickListener deleteClickListener;
    private List<GroupParty> partyList;
    // 已结束的活动
    private int finishedPosition = -1;
    /**
     * Chooses between the two modes: typed rows with hasFinish badges, or plain rows with joinType
     * badges.
     */
    private boolean inMyParties;

    /**
     * Compared with each party's initiator id to find parties this user created. A null id never
     * equals a string, so no row gets the revise bar.
     */
    private String userId;

    public GroupPartyAdapter(BaseActivity activity, List<GroupParty> partyList) {
        this.partyList = partyList;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return partyList.size();
    }

    /**
     * Example in my-parties mode, with rows [mine running, other running, finished, finished]:
     * types are 3, 0, 4, 0, provided finishedPosition was -1 at the start.
     */
    @Override
    public int getItemViewType(int position) {
        if (!inMyParties)
            return viewTypeDefault;

        GroupParty groupParty = partyList.get(position);

        // The first row always carries a title bar: history if finished, otherwise under-way, with
        // the revise bar only if this user created it.
        if (position == 0) { // 我参与的第一个
            if (groupParty.hasFinish()) {  // 已经结束
                finishedPosition = 0;
                return viewTypeFinished;
            }

            // 查看是否为我创建
            if (groupParty.getInitiatorUserId().equals(userId))
                return viewTypeOwnerHead;
            else
                return viewTypeMember;
        } else {
            if (groupParty.hasFinish()) {  // 已结束
                // The first finished row typed claims the history title; asking again for that
                // position returns the same type.
                if (finishedPosition == -1) {
                    finishedPosition = position;
                    return viewTypeFinished;
                }

                if (finishedPosition == position) {
                    return viewTypeFinished;
                }

                // Any other finished row is plain, with no title and no revise bar.
                return viewTypeDefault;
            } else if (groupParty.getInitiatorUserId().equals(userId))
                return viewTypeOwner;

            // 0 equals viewTypeDefault: an unfinished party someone else created.
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPartyViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
        bindParty((PartyViewHolder) x, i);
    }

    /**
     * Fills only the views every row type shares; the title and revise bars were fixed by type
     * when the holder was created.
     */
    public void bindParty(PartyViewHolder holder, int position) {
        GroupParty groupParty = partyList.get(position);

        holder.tvPartyName.setText(groupParty.getPartyName());
        holder.tvTime.setText(groupParty.getStartAndEndTime());
        holder.tvLocation.setText(groupParty.getPartyLocation());
        holder.tvPeopleNum.setText(groupParty.getHasJoinNum() + activity.getString(R.string.person));

        activity.loadImage("http://www.sport.example/app" + groupParty.getPartyLogo(), holder.imgPartyLogo);

        List<String> labelList = groupParty.getLabelList();
        // The cases fall through: three labels set icons 3, 2 and 1; two labels set 2 and 1; one
        // label sets 1.
        switch (labelList.size()) {
            case 3:
                setLabelImage(labelList.get(2), holder.imgPartyLabel3);
            case 2:
                setLabelImage(labelList.get(1), holder.imgPartyLabel2);
            case 1:
                setLabelImage(labelList.get(0), holder.imgPartyLabel1);
        }

        // This also falls through. With no label, all three views are cleared; with one, views 2
        // and 3; with two, only view 3. It removes labels left on a recycled holder that last
        // showed a party with more labels.
        switch (labelList.size()) {
            case 0:
                holder.imgPartyLabel1.setImageDrawable(null);
            case 1:
                holder.imgPartyLabel2.setImageDrawable(null);
            case 2:
                holder.imgPartyLabel3.setImageDrawable(null);
        }

        // In my-parties mode the badge depends only on hasFinish, and the return skips the
        // joinType switch below.
        if (inMyParties) {
            // 已结束
            if (groupParty.hasFinish()) {
                holder.tvPartyState.setTextColor(0xFF999999);
                holder.tvPartyState.setText(activity.getString(R.string.has_end));
                holder.tvPartyState.setBackgroundResource(R.drawable.shape_stroke_corners_gray);
                return;
            }

            holder.tvPartyState.setTextColor(0xFFF39221);
            holder.tvPartyState.setBackgroundResource(R.drawable.shape_stroke_corners_orange);
            holder.tvPartyState.setText(activity.getString(R.string.has_enroll));

            return;
        }


        // joinType 0 shows not-enrolled and 1 shows enrolled, both orange; any other value gets
        // the gray ended style.
        switch (groupParty.getJoinType()) {
            case 0:
                holder.tvPartyState.setTextColor(0xFFF39221);
                holder.tvPartyState.setBackgroundResource(R.drawable.shape_stroke_corners_orange);
                holder.tvPartyState.setText(activity.getString(R.string.no_enroll));
                break;
            case 1:
                holder.tvPartyState.setTextColor(0xFFF39221);
                holder.tvPartyState.setBackgroundResource(R.drawable.shape_stroke_corners_orange);
                holder.tvPartyState.setText(activity.getString(R.string.has_enroll));
                break;
            default:
                holder.tvPartyState.setTextColor(0xFF999999);
                holder.tvPartyState.setText(activity.getString(R.string.has_end));
                holder.tvPartyState.setBackgroundResource(R.drawable.shape_stroke_corners_gray);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setInMyParties(boolean inMyParties) {
        this.inMyParties = inMyParties;
    }

    public void setOnReviseClickListener(OnItemClickListener reviseClickListener) {
        this.reviseClickListener = reviseClickListener;
    }

    /**
     * The view type goes into the holder so title and revise visibility are set once. RecyclerView
     * reuses a holder only for rows of the same type, so this stays right across rebinds.
     */
    public PartyViewHolder createPartyViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        return new PartyViewHolder(i, inflater.inflate(R.layout.item_group_party, viewGroup, false));
    }

    /**
     * Maps the six known label texts to icons. Any other text returns early and leaves the view's
     * current image in place.
     */
    private void setLabelImage(String label, ImageView imageView) {
        int resId;

        switch (label) {
            case "体育运动":
                resId = R.drawable.group_party_label_sport;
                break;
            case "休闲娱乐":
                resId = R.drawable.group_party_label_entertain;
                break;
            case "爱心公益":
                resId = R.drawable.group_party_label_commonweal;
                break;
            case "户外活动":
                resId = R.drawable.group_party_label_outdoor;
                break;
            case "学习提升":
                resId = R.drawable.group_party_label_study;
                break;
            case "其他活动":
                resId = R.drawable.group_party_label_other;
                break;
            default:
                return;
        }

        imageView.setImageResource(resId);
    }

    public void setOnDeleteClickListener(OnItemClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    /**
     * Call before the list is reloaded or reordered so the next typing pass picks the history row
     * again; otherwise the old position keeps the history type.
     */
    public void resetFinishedPosition() {
        finishedPosition = -1;
    }

    class PartyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgPartyLogo;
        private ImageView imgPartyLabel1;
        private ImageView imgPartyLabel2;
        private ImageView imgPartyLabel3;
        private TextView tvPartyName;
        private TextView tvPartyState;
        private TextView tvTime;
        private TextView tvLocation;
        private TextView tvPeopleNum;

        /**
         * The view-type fields are final with constant initialisers, which lets them serve as case
         * labels. Sections are only ever made visible here; for the default type they keep the
         * visibility the layout gives them.
         */
        private PartyViewHolder(int type, View itemView) {
            super(itemView);

            imgPartyLogo = itemView.findViewById(R.id.img_party_logo);
            imgPartyLabel1 = itemView.findViewById(R.id.img_party_label1);
            imgPartyLabel2 = itemView.findViewById(R.id.img_party_label2);
            imgPartyLabel3 = itemView.findViewById(R.id.img_party_label3);
            tvPartyName = itemView.findViewById(R.id.tv_party_name);
            tvPartyState = itemView.findViewById(R.id.tv_party_state);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvPeopleNum = itemView.findViewById(R.id.tv_people_num);

            ConstraintLayout cl_title = itemView.findViewById(R.id.cl_title);
            ConstraintLayout cl_revise = itemView.findViewById(R.id.cl_revise);
            TextView tv_title = itemView.findViewById(R.id.tv_title);

            switch (type) {
                case viewTypeOwner:
                    cl_revise.setVisibility(View.VISIBLE);
                    break;
                case viewTypeMember:
                    cl_title.setVisibility(View.VISIBLE);
                    tv_title.setText(activity.getString(R.string.under_way_party));
                    break;
                case viewTypeOwnerHead:
                    cl_title.setVisibility(View.VISIBLE);
                    tv_title.setText(activity.getString(R.string.under_way_party));
                    cl_revise.setVisibility(View.VISIBLE);
                    break;
                case viewTypeFinished:
                    cl_title.setVisibility(View.VISIBLE);
                    tv_title.setText(activity.getString(R.string.history_party));
                    break;
                default:
                    break;
            }

            TextView tv_revise = itemView.findViewById(R.id.tv_revise);
            TextView tv_delete = itemView.findViewById(R.id.tv_delete);

            itemView.setOnClickListener(this);
            tv_revise.setOnClickListener(this);
            tv_delete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Revise and delete taps go to their own listeners and return, so they never also
            // trigger the row click. A missing listener makes the tap do nothing.
            switch (v.getId()) {
                case R.id.tv_revise:
                    if (reviseClickListener == null)
                        return;

                    reviseClickListener.onItemClick(v, getAdapterPosition());
                    return;
                case R.id.tv_delete:
                    if (deleteClickListener == null)
                        return;

                    deleteClickListener.onItemClick(v, getAdapterPosition());
                    return;
            }

            // Any other clicked view, which is the row itself, reaches the item listener with the
            // current adapter position.
            if (itemClickListener == null)
                return;

            itemClickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
