/*
 * Shows one party's details: row 0 is a header with the initiator's avatar, gender and age, the
 * party's name, logo, labels, times, location, introduction and enrolled count. After it comes one
 * row per member in memberList. No rows appear until setGroupParty has been called and the adapter
 * refreshed. The introduction-area listener is attached when the header holder is built, so it
 * must be set before then.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class GroupPartyDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BaseActivity activity;
    private List<UserInfo> memberList;
    /**
     * Null until setGroupParty; while null getItemCount is 0, so the header never binds without a
     * party.
     */
    private GroupParty groupParty;
    /**
     * Read once, when the header holder is constructed.
     */
    private View.OnClickListener partyIntroduceClickListener;

    public GroupPartyDetailAdapter(BaseActivity activity, List<UserInfo> memberList) {
        this.memberList = memberList;
        this.activity = activity;
    }

    /**
     * The header plus one row per member. Four members give 5 rows; an empty member list gives the
     * header alone.
     */
    @Override
    public int getItemCount() {
        return groupParty == null ? 0 : memberList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        if (i == 0)
            return new PartyDetailHeadViewHolder(inflater.inflate(R.layout.item_group_party_detail_head, viewGroup, false));
        else
            return new MemberViewHolder(inflater.inflate(R.layout.item_group_party_detail_default, viewGroup, false));
    }

    /**
     * Chooses the layout by position, matching getItemViewType: position 0 is the header, later
     * positions are members.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
        if (i == 0) {
            PartyDetailHeadViewHolder holder = (PartyDetailHeadViewHolder) x;

            holder.tvAge.setText(groupParty.getInitiatorAge());
            holder.tvNickname.setText(groupParty.getInitiatorName());
            holder.tvPartyName.setText(groupParty.getPartyName());
            holder.tvPartyIntroduce.setText(groupParty.getPartyIntroduce());
            // Both strings come from format resources that take the enrolled count or the location
            // as an argument.
            holder.tvEnrollNumber.setText(activity.getString(R.string.enroll_with_number, groupParty.getHasJoinNum()));
            holder.tvPartyLocation.setText(activity.getString(R.string.party_location_with_string, groupParty.getPartyLocation()));

            activity.loadImage("http://www.sport.example/app" + groupParty.getInitiatorLogo(), holder.imgHead);
            activity.loadImage("http://www.sport.example/app" + groupParty.getPartyLogo(), holder.imgPartyLogo);

            // The localized prefix becomes part of the pattern string itself, and that whole
            // pattern is what DateUtil.formatDate receives.
            String startFormat = activity.getString(R.string.start_time_colon) + "yyyy.MM.dd HH:mm";
            String endFormat = activity.getString(R.string.end_time_colon) + "yyyy.MM.dd HH:mm";
            holder.tvPartyStartTime.setText(DateUtil.formatDate(groupParty.getPartyStartTime().getTimeMillis(), startFormat));
            holder.tvPartyEndTime.setText(DateUtil.formatDate(groupParty.getPartyEndTime().getTimeMillis(), endFormat));

            List<String> labelList = groupParty.getLabelList();
            // The cases fall through: three labels set icons 3, 2 and 1; two labels set 2 and 1;
            // one label sets 1.
            switch (labelList.size()) {
                case 3:
                    setLabelImage(labelList.get(2), holder.imgPartyLabel3);
                case 2:
                    setLabelImage(labelList.get(1), holder.imgPartyLabel2);
                case 1:
                    setLabelImage(labelList.get(0), holder.imgPartyLabel1);
            }

            // Also falls through. One label clears icons 2 and 3 and two labels clear icon 3; zero
            // or three labels clear nothing here.
            switch (labelList.size()) {
                case 1:
                    holder.imgPartyLabel2.setImageDrawable(null);
                case 2:
                    holder.imgPartyLabel3.setImageDrawable(null);
            }

            // The initiator's gender picks both the icon and the badge background behind age and
            // gender.
            if (groupParty.isInitiatorFemale()) {
                holder.imgSex.setImageResource(R.drawable.personal_gender_female);
                holder.lySexAndAge.setBackgroundResource(R.drawable.shape_personal_female_bg);
            } else {
                holder.imgSex.setImageResource(R.drawable.personal_gender_male);
                holder.lySexAndAge.setBackgroundResource(R.drawable.shape_personal_male_bg);
            }
        } else {
            MemberViewHolder viewHolder = (MemberViewHolder) x;
            // Position i maps to member i-1 because row 0 is the header; position 3 shows
            // memberList.get(2).
            UserInfo userInfo = memberList.get(i - 1);

            viewHolder.tvAge.setText(userInfo.getUserAge());
            viewHolder.tvNickname.setText(userInfo.getUserName());
            activity.loadImage("http://www.sport.example/app" + userInfo.getUserLogo(), viewHolder.imgHead);

            // The value "2" gets the female icon and background; any other value gets the male
            // style.
            if (userInfo.getUserSex().equals("2")) {
                viewHolder.imgSex.setImageResource(R.drawable.personal_gender_female);
                viewHolder.lySexAndAge.setBackgroundResource(R.drawable.shape_personal_female_bg);
            } else {
                viewHolder.imgSex.setImageResource(R.drawable.personal_gender_male);
                viewHolder.lySexAndAge.setBackgroundResource(R.drawable.shape_personal_male_bg);
            }
        }
    }

    /**
     * Does not notify the adapter; the caller must refresh it for the rows to appear.
     */
    public void setGroupParty(GroupParty groupParty) {
        this.groupParty = groupParty;
    }

    /**
     * Takes effect only for a header holder created after this call; an existing header keeps the
     * listener it was given.
     */
    public void setOnPartyIntroduceClickListener(View.OnClickListener listener) {
        partyIntroduceClickListener = listener;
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

    private class PartyDetailHeadViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgPartyLogo;
        private ImageView imgPartyLabel1;
        private ImageView imgPartyLabel2;
        private ImageView imgPartyLabel3;
        private ImageView imgHead;
        private ImageView imgSex;
        private TextView tvPartyName;
        private TextView tvPartyStartTime;
        private TextView tvPartyEndTime;
        private TextView tvPartyLocation;
        private TextView tvNickname;
        private TextView tvAge;
        private TextView tvPartyIntroduce;
        private TextView tvEnrollNumber;
        private LinearLayout lySexAndAge;

        private PartyDetailHeadViewHolder(View itemView) {
            super(itemView);

            imgPartyLogo = itemView.findViewById(R.id.img_party_logo);
            imgPartyLabel1 = itemView.findViewById(R.id.img_party_label1);
            imgPartyLabel2 = itemView.findViewById(R.id.img_party_label2);
            imgPartyLabel3 = itemView.findViewById(R.id.img_party_label3);
            imgHead = itemView.findViewById(R.id.img_head);
            imgSex = itemView.findViewById(R.id.img_sex);
            tvPartyName = itemView.findViewById(R.id.tv_party_name);
            tvPartyStartTime = itemView.findViewById(R.id.tv_party_start_time);
            tvPartyEndTime = itemView.findViewById(R.id.tv_party_end_time);
            tvPartyLocation = itemView.findViewById(R.id.tv_party_location);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvAge = itemView.findViewById(R.id.tv_age);
            tvPartyIntroduce = itemView.findViewById(R.id.tv_party_introduce);
            tvEnrollNumber = itemView.findViewById(R.id.tv_enroll_number);
            lySexAndAge = itemView.findViewById(R.id.ly_sex_and_age);

            ConstraintLayout cl_party_introduce = itemView.findViewById(R.id.cl_party_introduce);
            // Passes the field's value at construction, so assigning the field later does not
            // reach this holder.
            cl_party_introduce.setOnClickListener(partyIntroduceClickListener);
        }
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgHead;
        private ImageView imgSex;
        private TextView tvNickname;
        private TextView tvAge;
        private LinearLayout lySexAndAge;

        private MemberViewHolder(View itemView) {
            super(itemView);

            imgHead = itemView.findViewById(R.id.img_head);
            imgSex = itemView.findViewById(R.id.img_sex);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvAge = itemView.findViewById(R.id.tv_age);
            lySexAndAge = itemView.findViewById(R.id.ly_sex_and_age);
        }
    }
}
