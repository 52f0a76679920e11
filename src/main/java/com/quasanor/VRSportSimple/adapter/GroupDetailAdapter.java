/*
 * Shows a group's detail page as one RecyclerView list with up to six kinds of rows: a header with
 * the group's basic data, a strip of member avatars, the latest notice, the current party, a
 * top-three ranking block and then one row for each lower-ranked user. Callers feed data through
 * the setters, and which rows exist depends on which of those fields are non-null. getItemViewType
 * maps each position to a row kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it from the stored fields. Tapping a row opens a fragment through the
 * activity, with the current group info passed in a Bundle.
 */
package com.quasanor.VRSportSimple.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.group.GroupDynamicFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupIntroFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupMemberFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupPartyFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupQrCodeFragment;
import com.quasanor.VRSportSimple.fragment.group.PlacardListFragment;
import com.quasanor.VRSportSimple.fragment.group.RankingFragment;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupMember;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.solrolin.framework.BaseActivity;

import java.util.List;
import java.util.Locale;

/**
 * Row layout is fixed by position: 0 group data, 1 members, 2 notice, 3 party, 4 top-three head,
 * and 5 onward the ranking entries from fourth place down.
 */
public class GroupDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids are bytes but are widened to int where RecyclerView needs them; each must stay
     * distinct and match the cases in onCreateViewHolder and onBindViewHolder.
     */
    private final byte TYPE_BASE_DATA = 0;
    private final byte TYPE_MEMBER = 1;
    private final byte TYPE_PLACARD = 2;
    private final byte TYPE_PARTY = 3;
    private final byte TYPE_RANKING_HEAD = 4;
    private final byte TYPE_RANKING_ITEM = 5;

    /**
     * Used to load strings and images, to size the avatar margins from the screen width, and to
     * open the fragments that row clicks lead to.
     */
    private BaseActivity activity;
    private GroupInfo groupInfo;
    private GroupParty groupParty;
    private GroupPlacard groupPlacard;
    private List<GroupMember> groupMembers;
    private List<RankingInfo> rankingList;
    /**
     * When true, ranking rows show step counts; when false they show total kilometres from the
     * same RankingInfo objects.
     */
    private boolean stepCountMode;

    /**
     * Starts with every data field null, so getItemCount returns 0 until setGroupInfo is called.
     */
    public GroupDetailAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Counts rows in stages, so data must arrive in order: no group info gives 0 rows, group info
     * without members gives only the header (1), members without a ranking list give rows 0 to 3
     * (4), and a ranking list adds the head row plus one row for each entry beyond the third. For
     * example, 10 ranking entries give 10 - 3 + 5 = 12 rows, while 0 to 3 entries give exactly 5.
     */
    @Override
    public int getItemCount() {
        if (groupInfo == null) {
            return 0;
        }
        if (groupMembers == null) {
            return 1;
        }
        if (rankingList == null) {
            return 4;
        }
        if (rankingList.size() > 3) {
            return rankingList.size() - 3 + 5;
        }
        return 5;
    }

    /**
     * The type depends only on the position, never on the data, so every position from 5 upward is
     * a ranking item.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return TYPE_BASE_DATA;
            case 1:
                return TYPE_MEMBER;
            case 2:
                return TYPE_PLACARD;
            case 3:
                return TYPE_PARTY;
            case 4:
                return TYPE_RANKING_HEAD;
            default:
                return TYPE_RANKING_ITEM;
        }
    }

    /**
     * The type passed in comes from getItemViewType; every layout is inflated without attaching it
     * to the parent, as RecyclerView requires.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case TYPE_BASE_DATA:
                return new BaseDataViewHolder(inflater.inflate(R.layout.item_group_detail_base_data, parent, false));
            case TYPE_MEMBER:
                return new MemberViewHolder(inflater.inflate(R.layout.item_group_detail_member, parent, false));
            case TYPE_PLACARD:
                return new PlacardViewHolder(inflater.inflate(R.layout.item_group_detail_placard, parent, false));
            case TYPE_PARTY:
                return new PartyViewHolder(inflater.inflate(R.layout.item_group_detail_party, parent, false));
            case TYPE_RANKING_HEAD:
                return new TopThreeViewHolder(inflater.inflate(R.layout.item_group_detail_ranking_head, parent, false));
            default:
                return new RankingItemViewHolder(inflater.inflate(R.layout.item_ranking, parent, false));
        }
    }

    /**
     * Reads the adapter's fields at bind time, so the setters must have filled whatever data the
     * rows at the current item count need. For example, binding row 1 uses groupMembers and row 4
     * uses rankingList, and both are non-null whenever getItemCount includes those rows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_BASE_DATA:
                BaseDataViewHolder baseDataViewHolder = (BaseDataViewHolder) holder;
                baseDataViewHolder.groupNameText.setText(groupInfo.getGroupName());
                baseDataViewHolder.introduceText.setText(groupInfo.getGroupIntroduce());
                // The distance_with_address format string takes the distance first and the group
                // location second.
                baseDataViewHolder.locationText.setText(activity.getString(R.string.distance_with_address, groupInfo.getDistance(), groupInfo.getGroupLocation()));
                // Logo fields hold a path that is appended to a fixed server base before the
                // activity loads it into the view. The same prefix is used for every image in this
                // adapter.
                activity.loadImage("http://www.app.example/vrbicycle" + groupInfo.getGroupLogo(), baseDataViewHolder.logoImage);
                break;
            case TYPE_MEMBER:
                MemberViewHolder memberViewHolder = (MemberViewHolder) holder;
                // The member count is joined with the localised suffix before String.valueOf, so
                // 12 members with the suffix "人" display as "12人".
                memberViewHolder.memberCountText.setText(String.valueOf(groupInfo.getGroupMemberNum() + activity.getString(R.string.person)));
                // Falls through on purpose to hide every avatar slot from index size onward: 3
                // members hide slots 4 to 7, 0 members hide all seven, and 7 or more hide none.
                // Recycled holders need this so that slots from an earlier, larger list don't
                // remain.
                switch (groupMembers.size()) {
                    case 0:
                        memberViewHolder.headImage1.setVisibility(View.INVISIBLE);
                    case 1:
                        memberViewHolder.headImage2.setVisibility(View.INVISIBLE);
                    case 2:
                        memberViewHolder.headImage3.setVisibility(View.INVISIBLE);
                    case 3:
                        memberViewHolder.headImage4.setVisibility(View.INVISIBLE);
                    case 4:
                        memberViewHolder.headImage5.setVisibility(View.INVISIBLE);
                    case 5:
                        memberViewHolder.headImage6.setVisibility(View.INVISIBLE);
                    case 6:
                        memberViewHolder.headImage7.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                // Falls through downward so that with n members (capped at 7), slots n down to 2
                // are made visible and loaded from members n-1 down to 1. For example, 4 members
                // fill slots 4, 3 and 2, then drop out of the switch to load slot 1.
                switch (Math.min(groupMembers.size(), 7)) {
                    // With exactly one member there is nothing to fill in slots 2 to 7, so the
                    // switch breaks straight to loading the first avatar.
                    case 1:
                        break;
                    case 7:
                        memberViewHolder.headImage7.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(6).getUserLogo(), memberViewHolder.headImage7);
                    case 6:
                        memberViewHolder.headImage6.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(5).getUserLogo(), memberViewHolder.headImage6);
                    case 5:
                        memberViewHolder.headImage5.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(4).getUserLogo(), memberViewHolder.headImage5);
                    case 4:
                        memberViewHolder.headImage4.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(3).getUserLogo(), memberViewHolder.headImage4);
                    case 3:
                        memberViewHolder.headImage3.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(2).getUserLogo(), memberViewHolder.headImage3);
                    case 2:
                        memberViewHolder.headImage2.setVisibility(View.VISIBLE);
                        activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(1).getUserLogo(), memberViewHolder.headImage2);
                        break;
                    // Reached only when there are no members; the first slot has already been
                    // hidden and no image is loaded.
                    default:
                        return;
                }
                // The first avatar is loaded after the switch, so every non-empty member list
                // reaches this line.
                activity.loadImage("http://www.app.example/vrbicycle" + groupMembers.get(0).getUserLogo(), memberViewHolder.headImage1);
                break;
            case TYPE_PARTY:
                PartyViewHolder partyViewHolder = (PartyViewHolder) holder;
                // Without a party the whole party block collapses and binding stops. A later bind
                // with a party makes it visible again, which matters because holders are recycled.
                if (groupParty == null) {
                    partyViewHolder.partyLayout.setVisibility(View.GONE);
                    return;
                } else {
                    partyViewHolder.partyLayout.setVisibility(View.VISIBLE);
                }
                partyViewHolder.nameText.setText(groupParty.getPartyName());
                partyViewHolder.timeText.setText(groupParty.getStartAndEndTime());
                partyViewHolder.locationText.setText(groupParty.getPartyLocation());
                partyViewHolder.peopleNumText.setText(String.valueOf(groupParty.getHasJoinNum() + activity.getString(R.string.person)));
                activity.loadImage("http://www.app.example/vrbicycle" + groupParty.getPartyLogo(), partyViewHolder.logoImage);

                //设置标签
                List<String> labelList = groupParty.getLabelList();
                // Clears leftover label images from a recycled holder, falling through: 1 label
                // clears slots 2 and 3, and 2 labels clear only slot 3.
                switch (labelList.size()) {
                    case 1:
                        partyViewHolder.label2Image.setImageDrawable(null);
                    case 2:
                        partyViewHolder.label3Image.setImageDrawable(null);
                        break;
                    default:
                        break;
                }
                // Falls through from the highest filled slot down, so 3 labels fill slots 3, 2 and
                // 1 and a single label fills only slot 1. Lists with 0 or more than 3 labels
                // change no label image.
                switch (labelList.size()) {
                    case 3:
                        setLabelImage(labelList.get(2), partyViewHolder.label3Image);
                    case 2:
                        setLabelImage(labelList.get(1), partyViewHolder.label2Image);
                    case 1:
                        setLabelImage(labelList.get(0), partyViewHolder.label1Image);
                        break;
                    default:
                        break;
                }

                //设置报名状态
                switch (groupParty.getJoinType()) {
                    // Join type 0 and 1 share the same text colour and outlined background and
                    // differ only in text; any other value, including negatives, is shown as ended
                    // with a grey style.
                    case 0:
                        partyViewHolder.stateText.setText(activity.getString(R.string.no_enroll));
                        partyViewHolder.stateText.setTextColor(0xfff39221);
                        partyViewHolder.stateText.setBackgroundResource(R.drawable.shape_stroke_corners_orange);
                        break;
                    case 1:
                        partyViewHolder.stateText.setText(activity.getString(R.string.has_enroll));
                        partyViewHolder.stateText.setTextColor(0xfff39221);
                        partyViewHolder.stateText.setBackgroundResource(R.drawable.shape_stroke_corners_orange);
                        break;
                    default:
                        partyViewHolder.stateText.setText(activity.getString(R.string.has_end));
                        partyViewHolder.stateText.setTextColor(0xff999999);
                        partyViewHolder.stateText.setBackgroundResource(R.drawable.shape_stroke_corners_gray);
                        break;
                }
                break;
            case TYPE_PLACARD:
                PlacardViewHolder placardViewHolder = (PlacardViewHolder) holder;
                // With no notice the text collapses and binding stops. A bound notice makes the
                // text visible again for recycled holders.
                if (groupPlacard == null) {
                    placardViewHolder.placardText.setVisibility(View.GONE);
                    return;
                } else {
                    placardViewHolder.placardText.setVisibility(View.VISIBLE);
                }
                placardViewHolder.placardText.setText(groupPlacard.getPlacardContent());
                break;
            case TYPE_RANKING_HEAD:
                TopThreeViewHolder topThreeViewHolder = (TopThreeViewHolder) holder;
                // Caps the number of podium slots at 3; entries after the third appear in the item
                // rows instead.
                int rankingCount = rankingList.size() > 3 ? 3 : rankingList.size();
                {
                    RankingInfo rankingInfo;
                    // Falls through to hide the slots above rankingCount: 0 hides all three, 1
                    // hides slots 2 and 3, and 2 hides slot 3. A count of 3 matches no case and
                    // hides nothing.
                    switch (rankingCount) {
                        case 0:
                            topThreeViewHolder.group1.setVisibility(View.GONE);
                            topThreeViewHolder.headImage1.setVisibility(View.GONE);
                            topThreeViewHolder.backgroundImage1.setVisibility(View.GONE);
                            topThreeViewHolder.nickname1.setVisibility(View.GONE);
                            topThreeViewHolder.stepCount1.setVisibility(View.GONE);
                            topThreeViewHolder.stepUnit1.setVisibility(View.GONE);
                        case 1:
                            topThreeViewHolder.group2.setVisibility(View.GONE);
                            topThreeViewHolder.headImage2.setVisibility(View.GONE);
                            topThreeViewHolder.backgroundImage2.setVisibility(View.GONE);
                            topThreeViewHolder.nickname2.setVisibility(View.GONE);
                            topThreeViewHolder.stepCount2.setVisibility(View.GONE);
                            topThreeViewHolder.stepUnit2.setVisibility(View.GONE);
                        case 2:
                            topThreeViewHolder.group3.setVisibility(View.GONE);
                            topThreeViewHolder.headImage3.setVisibility(View.GONE);
                            topThreeViewHolder.backgroundImage3.setVisibility(View.GONE);
                            topThreeViewHolder.nickname3.setVisibility(View.GONE);
                            topThreeViewHolder.stepCount3.setVisibility(View.GONE);
                            topThreeViewHolder.stepUnit3.setVisibility(View.GONE);
                    }
                    // Falls through from the highest filled podium slot down to slot 1, and slot N
                    // takes list index N-1. Each filled slot sets its Group visible again after an
                    // earlier bind with fewer entries may have hidden it.
                    switch (rankingCount) {
                        case 3:
                            rankingInfo = rankingList.get(2);
                            topThreeViewHolder.group3.setVisibility(View.VISIBLE);
                            topThreeViewHolder.nickname3.setText(rankingInfo.getUserNickName());
                            activity.loadImage("http://www.app.example/vrbicycle" + rankingInfo.getUserLogo(), topThreeViewHolder.headImage3);
                            // Steps above 10000 are shown divided by 10000 with two decimals and
                            // the large step unit. For example, 12345 steps become "1.23" and
                            // 10000 itself stays "10000" with the plain unit. The default locale
                            // decides the decimal separator.
                            if (stepCountMode) {
                                if (rankingInfo.getStepCount() > 10000) {
                                    topThreeViewHolder.stepCount3.setText(String.format(Locale.getDefault(), "%.2f", (float) rankingInfo.getStepCount() / 10000));
                                    topThreeViewHolder.stepUnit3.setText(activity.getString(R.string.step_unit_big));
                                } else {
                                    topThreeViewHolder.stepCount3.setText(String.valueOf(rankingInfo.getStepCount()));
                                    topThreeViewHolder.stepUnit3.setText(activity.getString(R.string.step_unit));
                                }
                            } else {
                                topThreeViewHolder.stepCount3.setText(String.valueOf(rankingInfo.getTotalKm()));
                                topThreeViewHolder.stepUnit3.setText(activity.getString(R.string.km_en));
                            }
                        case 2:
                            rankingInfo = rankingList.get(1);
                            topThreeViewHolder.group2.setVisibility(View.VISIBLE);
                            topThreeViewHolder.nickname2.setText(rankingInfo.getUserNickName());
                            activity.loadImage("http://www.app.example/vrbicycle" + rankingInfo.getUserLogo(), topThreeViewHolder.headImage2);
                            if (stepCountMode) {
                                if (rankingInfo.getStepCount() > 10000) {
                                    topThreeViewHolder.stepCount2.setText(String.format(Locale.getDefault(), "%.2f", (float) rankingInfo.getStepCount() / 10000));
                                    topThreeViewHolder.stepUnit2.setText(activity.getString(R.string.step_unit_big));
                                } else {
                                    topThreeViewHolder.stepCount2.setText(String.valueOf(rankingInfo.getStepCount()));
                                    topThreeViewHolder.stepUnit2.setText(activity.getString(R.string.step_unit));
                                }
                            } else {
                                topThreeViewHolder.stepCount2.setText(String.valueOf(rankingInfo.getTotalKm()));
                                topThreeViewHolder.stepUnit2.setText(activity.getString(R.string.km_en));
                            }
                        case 1:
                            rankingInfo = rankingList.get(0);
                            topThreeViewHolder.group1.setVisibility(View.VISIBLE);
                            topThreeViewHolder.nickname1.setText(rankingInfo.getUserNickName());
                            activity.loadImage("http://www.app.example/vrbicycle" + rankingInfo.getUserLogo(), topThreeViewHolder.headImage1);
                            if (stepCountMode) {
                                if (rankingInfo.getStepCount() > 10000) {
                                    topThreeViewHolder.stepCount1.setText(String.format(Locale.getDefault(), "%.2f", (float) rankingInfo.getStepCount() / 10000));
                                    topThreeViewHolder.stepUnit1.setText(activity.getString(R.string.step_unit_big));
                                } else {
                                    topThreeViewHolder.stepCount1.setText(String.valueOf(rankingInfo.getStepCount()));
                                    topThreeViewHolder.stepUnit1.setText(activity.getString(R.string.step_unit));
                                }
                            } else {
                                topThreeViewHolder.stepCount1.setText(String.valueOf(rankingInfo.getTotalKm()));
                                topThreeViewHolder.stepUnit1.setText(activity.getString(R.string.km_en));
                            }
                    }
                }
                break;
            default:
                RankingItemViewHolder rankingItemViewHolder = (RankingItemViewHolder) holder;
                // Position 5 is the fourth-ranked user, so the list index is position - 2 (5 → 3)
                // and the displayed rank is position - 1 (5 → 4), which runs on from the three
                // podium entries.
                RankingInfo rankingInfo = rankingList.get(position - 2);

                // Rank is derived from the position, so rankingList must already be sorted best
                // first.
                rankingItemViewHolder.rankingText.setText(String.valueOf(position - 1));
                rankingItemViewHolder.nicknameText.setText(rankingInfo.getUserNickName());
                activity.loadImage("http://www.app.example/vrbicycle" + rankingInfo.getUserLogo(), rankingItemViewHolder.headImage);
                if (stepCountMode) {
                    if (rankingInfo.getStepCount() > 10000) {
                        rankingItemViewHolder.stepCountText.setText(String.format(Locale.getDefault(), "%.2f", (float) rankingInfo.getStepCount() / 10000));
                        rankingItemViewHolder.stepUnitText.setText(activity.getString(R.string.step_unit_big));
                    } else {
                        rankingItemViewHolder.stepCountText.setText(String.valueOf(rankingInfo.getStepCount()));
                        rankingItemViewHolder.stepUnitText.setText(activity.getString(R.string.step_unit));
                    }
                } else {
                    rankingItemViewHolder.stepCountText.setText(String.valueOf(rankingInfo.getTotalKm()));
                    rankingItemViewHolder.stepUnitText.setText(activity.getString(R.string.km_en));
                }
        }
    }

    /**
     * 设置标签图片
     *
     * @param label 标签名
     * @param image view
     */
    private void setLabelImage(String label, ImageView image) {
        // Maps each known party label text to its badge drawable. A label not in the list leaves
        // the image view's current drawable unchanged.
        switch (label) {
            case "户外活动":
                image.setImageResource(R.drawable.group_party_label_outdoor);
                break;
            case "体育运动":
                image.setImageResource(R.drawable.group_party_label_sport);
                break;
            case "休闲娱乐":
                image.setImageResource(R.drawable.group_party_label_entertain);
                break;
            case "学习提升":
                image.setImageResource(R.drawable.group_party_label_study);
                break;
            case "爱心公益":
                image.setImageResource(R.drawable.group_party_label_commonweal);
                break;
            case "其他活动":
                image.setImageResource(R.drawable.group_party_label_other);
                break;
        }
    }

    /**
     * None of the setters refresh the list; callers set the fields and then have to notify the
     * adapter so getItemCount and the bound rows pick up the change.
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public void setGroupParty(GroupParty groupParty) {
        this.groupParty = groupParty;
    }

    public void setGroupPlacard(GroupPlacard groupPlacard) {
        this.groupPlacard = groupPlacard;
    }

    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setStepCountMode(boolean stepCountMode) {
        this.stepCountMode = stepCountMode;
    }

    public void setRankingList(List<RankingInfo> rankingList) {
        this.rankingList = rankingList;
    }

    /**
     * Header row with logo, name, introduction and distance; tapping the QR icon or the rest of
     * the row opens different group screens.
     */
    private class BaseDataViewHolder extends RecyclerView.ViewHolder {
        private ImageView logoImage;
        private TextView groupNameText;
        private TextView introduceText;
        private TextView locationText;

        private BaseDataViewHolder(View view) {
            super(view);
            logoImage = view.findViewById(R.id.img_group_logo);
            groupNameText = view.findViewById(R.id.tv_group_name);
            introduceText = view.findViewById(R.id.tv_group_introduce);
            locationText = view.findViewById(R.id.tv_group_location);

            // The listener reads the groupInfo field when clicked, not when the holder is built,
            // so a later setGroupInfo is what the QR screen receives.
            view.findViewById(R.id.img_qr_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupInfo", groupInfo);
                    activity.openFragment(GroupQrCodeFragment.class, bundle);
                }
            });

            // Tapping anywhere else on the header opens the group introduction with the same group
            // info.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupInfo", groupInfo);
                    activity.openFragment(GroupIntroFragment.class, bundle);
                }
            });
        }
    }

    /**
     * Holds the seven avatar slots that onBindViewHolder shows or hides according to the member
     * list size.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView memberCountText;
        private ImageView headImage1;
        private ImageView headImage2;
        private ImageView headImage3;
        private ImageView headImage4;
        private ImageView headImage5;
        private ImageView headImage6;
        private ImageView headImage7;

        private MemberViewHolder(View view) {
            super(view);
            memberCountText = view.findViewById(R.id.tv_member_count);
            headImage1 = view.findViewById(R.id.img_head_view1);
            headImage2 = view.findViewById(R.id.img_head_view2);
            headImage3 = view.findViewById(R.id.img_head_view3);
            headImage4 = view.findViewById(R.id.img_head_view4);
            headImage5 = view.findViewById(R.id.img_head_view5);
            headImage6 = view.findViewById(R.id.img_head_view6);
            headImage7 = view.findViewById(R.id.img_head_view7);

            // Opens the member list in plain viewing mode, with both flags false, for the group
            // current at click time.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupInfo", groupInfo);
                    bundle.putBoolean("isSetting", false);
                    bundle.putBoolean("isGiveLeader", false);
                    activity.openFragment(GroupMemberFragment.class, bundle);
                }
            };

            //适配屏幕
            int marginEnd = (int) (activity.getScreenWidth() * 0.1);
            // Each avatar gets an end margin of one tenth of the screen width, for example 108 px
            // on a 1080 px screen. The cast assumes every avatar sits directly in a
            // ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) headImage1.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage1.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage2.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage2.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage3.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage3.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage4.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage4.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage5.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage5.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage6.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage6.setLayoutParams(layoutParams);

            layoutParams = (ConstraintLayout.LayoutParams) headImage7.getLayoutParams();
            layoutParams.setMarginEnd(marginEnd);
            headImage7.setLayoutParams(layoutParams);

            view.setOnClickListener(listener);
        }
    }

    /**
     * Notice row; a tap opens the notice list and marks the group detail page as the source.
     */
    private class PlacardViewHolder extends RecyclerView.ViewHolder {
        private TextView placardText;

        private PlacardViewHolder(View view) {
            super(view);
            placardText = view.findViewById(R.id.tv_group_placard);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "groupDetail");
                    bundle.putParcelable("groupInfo", groupInfo);
                    activity.openFragment(PlacardListFragment.class, bundle);
                }
            });
        }
    }

    /**
     * Party row with logo, status badge, time, place, joined count and up to three label badges.
     */
    private class PartyViewHolder extends RecyclerView.ViewHolder {
        private View partyLayout;
        private ImageView logoImage;
        private TextView nameText;
        private TextView stateText;
        private TextView timeText;
        private TextView locationText;
        private TextView peopleNumText;
        private ImageView label1Image;
        private ImageView label2Image;
        private ImageView label3Image;

        private PartyViewHolder(View view) {
            super(view);
            partyLayout = view.findViewById(R.id.ly_party);
            logoImage = view.findViewById(R.id.img_party_logo);
            label1Image = view.findViewById(R.id.img_party_label1);
            label2Image = view.findViewById(R.id.img_party_label2);
            label3Image = view.findViewById(R.id.img_party_label3);
            nameText = view.findViewById(R.id.tv_party_name);
            stateText = view.findViewById(R.id.tv_party_state);
            timeText = view.findViewById(R.id.tv_time);
            locationText = view.findViewById(R.id.tv_location);
            peopleNumText = view.findViewById(R.id.tv_people_num);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "groupDetail");
                    bundle.putParcelable("groupInfo", groupInfo);
                    activity.openFragment(GroupPartyFragment.class, bundle);
                }
            });
        }
    }

    /**
     * Podium block for the first three ranking entries; one click handler serves both the
     * group-activity strip and the ranking area and dispatches on the clicked view's id.
     */
    private class TopThreeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Group group1;
        private ImageView headImage1;
        private ImageView backgroundImage1;
        private TextView nickname1;
        private TextView stepCount1;
        private TextView stepUnit1;
        private Group group2;
        private ImageView headImage2;
        private ImageView backgroundImage2;
        private TextView nickname2;
        private TextView stepCount2;
        private TextView stepUnit2;
        private Group group3;
        private ImageView headImage3;
        private ImageView backgroundImage3;
        private TextView nickname3;
        private TextView stepCount3;
        private TextView stepUnit3;

        private TopThreeViewHolder(View view) {
            super(view);
            group1 = view.findViewById(R.id.group_ranking1);
            group2 = view.findViewById(R.id.group_ranking2);
            group3 = view.findViewById(R.id.group_ranking3);
            headImage1 = view.findViewById(R.id.img_head_view1);
            headImage2 = view.findViewById(R.id.img_head_view2);
            headImage3 = view.findViewById(R.id.img_head_view3);
            backgroundImage1 = view.findViewById(R.id.img_bg_ranking1);
            backgroundImage2 = view.findViewById(R.id.img_bg_ranking2);
            backgroundImage3 = view.findViewById(R.id.img_bg_ranking3);
            nickname1 = view.findViewById(R.id.tv_nickname1);
            nickname2 = view.findViewById(R.id.tv_nickname2);
            nickname3 = view.findViewById(R.id.tv_nickname3);
            stepCount1 = view.findViewById(R.id.tv_ranking_step1);
            stepCount2 = view.findViewById(R.id.tv_ranking_step2);
            stepCount3 = view.findViewById(R.id.tv_ranking_step3);
            stepUnit1 = view.findViewById(R.id.tv_ranking_step_unit1);
            stepUnit2 = view.findViewById(R.id.tv_ranking_step_unit2);
            stepUnit3 = view.findViewById(R.id.tv_ranking_step_unit3);

            RelativeLayout layGroupDynamic = view.findViewById(R.id.ly_group_dynamic);
            ConstraintLayout clRanking = view.findViewById(R.id.cl_ranking);
            layGroupDynamic.setOnClickListener(this);
            clRanking.setOnClickListener(this);
        }

        /**
         * Both targets get the group info current at click time; clicks from any other view id
         * open nothing.
         */
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("groupInfo", groupInfo);
            switch (v.getId()) {
                case R.id.ly_group_dynamic:
                    activity.openFragment(GroupDynamicFragment.class, bundle);
                    break;
                case R.id.cl_ranking:
                    activity.openFragment(RankingFragment.class, bundle);
                    break;
            }
        }
    }

    /**
     * Plain ranking row for entries from fourth place on, built on the shared ranking item layout.
     */
    private class RankingItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView headImage;
        private TextView rankingText;
        private TextView nicknameText;
        private TextView stepCountText;
        private TextView stepUnitText;

        private RankingItemViewHolder(View view) {
            super(view);
            // Gives the reused ranking layout a white background and hides its divider line while
            // keeping its space, to suit this page.
            view.setBackgroundColor(Color.WHITE);
            view.findViewById(R.id.view_line).setVisibility(View.INVISIBLE);

            headImage = view.findViewById(R.id.img_head);
            rankingText = view.findViewById(R.id.tv_ranking);
            nicknameText = view.findViewById(R.id.tv_nickname);
            stepCountText = view.findViewById(R.id.tv_step_count);
            stepUnitText = view.findViewById(R.id.tv_step_unit);
        }
    }

}
