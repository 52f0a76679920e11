/*
 * Feeds a RecyclerView that shows one user's profile header followed by that user's posts.
 * Position 0 is always the header, bound from userInfo, and every later position p shows
 * dynamics.get(p - 1), so the list has one more row than there are posts. Each post row sizes
 * itself from the screen width read in the constructor and shows up to three thumbnails. Taps on a
 * post row go to the like listener, the share listener, the image viewer or the detail fragment,
 * the last two through the hosting BaseActivity. The adapter keeps the list reference it is given,
 * so changes to that list show only after the adapter is notified.
 */
package com.quasanor.VRSportSimple.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.quasanor.VRSportSimple.fragment.DynamicDetailFragment;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.util.List;

/**
 * @描述 个人动态适配器
 */

public class DynamicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Posts in display order; row p of the list reads index p - 1 because row 0 is the header.
     */
    private List<DynamicInfo> dynamics;

    /**
     * Profile data for the header; while it is null the header row is left unbound.
     */
    private UserInfo userInfo;

    /**
     * Receives taps on a post's like area, with the post's index in dynamics rather than the
     * adapter position.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Attached to a post's share area only when that row's holder is created, so it must be set
     * before rows are built to reach every row.
     */
    private View.OnClickListener footerClickListener;

    private BaseActivity activity; //上下文

    /**
     * Screen width in pixels, read once; the header, row, thumbnail and icon sizes are all scaled
     * from it.
     */
    private int screenWidth;

    public DynamicAdapter(BaseActivity activity, List<DynamicInfo> dynamics){
        this.dynamics = dynamics;
        this.activity = activity;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        // One extra row for the profile header, so an empty post list still shows the header.
        return dynamics.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header at position 0; every other position is a post row of type 1.
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflates with attachToRoot false because RecyclerView adds the view to the parent
        // itself.
        return viewType == 0 ? new ProfileHeaderViewHolder(inflater.inflate(R.layout.item_my_dynamic_head, parent, false))
                             : new DynamicViewHolder(inflater.inflate(R.layout.item_my_dynamic_default, parent, false));
    }

    public void setFooterClickListener(View.OnClickListener footerClickListener){
        this.footerClickListener = footerClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // 用户信息未加载时头部保持空白
        if (position == 0 && userInfo == null)
            return;
        // Nickname, age and signature are set only when non-empty, so an empty value leaves the
        // view's current text in place.
        if (position == 0 && userInfo != null) {
            ProfileHeaderViewHolder headerHolder = (ProfileHeaderViewHolder) holder;
            activity.loadImage(userInfo.getUserLogo(), headerHolder.head);
            if (!TextUtils.isEmpty(userInfo.getUserNickName()))
                headerHolder.nickname.setText(userInfo.getUserNickName());
            // Sex code "1" picks the male icon and background; any other value, including null,
            // picks the female pair.
            if (userInfo.getUserSex() != null && userInfo.getUserSex().equals("1")) {
                headerHolder.sexIcon.setImageResource(R.drawable.personal_gender_male);
                headerHolder.sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_male_bg);
            } else {
                headerHolder.sexIcon.setImageResource(R.drawable.personal_gender_female);
                headerHolder.sexAgeLayout.setBackgroundResource(R.drawable.shape_personal_female_bg);
            }
            if (!TextUtils.isEmpty(userInfo.getUserAge()))
                headerHolder.age.setText(userInfo.getUserAge());
            if (!TextUtils.isEmpty(userInfo.getUserSignature()))
                headerHolder.signature.setText(userInfo.getUserSignature());
        } else {
            DynamicViewHolder viewHolder = (DynamicViewHolder) holder;
            // Shifts by one to skip the header row.
            DynamicInfo info = dynamics.get(position - 1);
            // Date and time come from the same timestamp in two formats; a post at 14:05 on the
            // third day of the third month shows "3/3" and "14:05".
            viewHolder.date.setText(DateUtil.formatDate(info.getCreateDate().getTimeMillis(), "M/d"));
            viewHolder.time.setText(DateUtil.formatDate(info.getCreateDate().getTimeMillis(), "HH:mm"));
            viewHolder.content.setText(info.getDynamicContent());
            viewHolder.commentCount.setText(String.valueOf(info.getCommentNum()));
            viewHolder.likeCount.setText(String.valueOf(info.getClickLikeNum()));
            // Cases fall through: 0 images hides all three thumbnails, 1 hides the second and
            // third, and 2 hides only the third. A count of 3 or more matches no case and hides
            // nothing.
            switch (info.getImgCount()){
                case 0:
                    viewHolder.image1.setVisibility(View.INVISIBLE);
                case 1:
                    viewHolder.image2.setVisibility(View.INVISIBLE);
                case 2:
                    viewHolder.image3.setVisibility(View.INVISIBLE);
            }
            List<String> imgList = info.getImgUrlList();
            // Also falls through, from the highest present thumbnail down to the first. With 2
            // images it enters at case 2 and loads indices 1 and 0; 3 or more enter at default and
            // load indices 2, 1 and 0. Each loaded thumbnail is set VISIBLE again because a
            // recycled holder may still be hidden from an earlier bind. A count of 0 returns
            // before imgList is read, and each image path is appended to a fixed server prefix.
            switch (info.getImgCount()){
                case 0:
                    return;
                default:
                    viewHolder.image3.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + imgList.get(2), viewHolder.image3);
                case 2:
                    viewHolder.image2.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + imgList.get(1), viewHolder.image2);
                case 1:
                    viewHolder.image1.setVisibility(View.VISIBLE);
                    activity.loadImage("http://www.sportapp.example/vrbicycle" + imgList.get(0), viewHolder.image1);
            }
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Does not notify the adapter; the header shows the new data the next time position 0 is
     * bound.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Holder for the profile header; its height is fixed once, at construction, from the screen
     * width.
     */
    private class ProfileHeaderViewHolder extends RecyclerView.ViewHolder{

        private ImageView head;
        private ImageView sexIcon;
        private TextView nickname;
        private TextView age;
        private TextView signature;
        private LinearLayout sexAgeLayout;
        private RelativeLayout parentLayout;

        private ProfileHeaderViewHolder(View view) {
            super(view);
            head = (ImageView) view.findViewById(R.id.img_head);
            sexIcon = (ImageView) view.findViewById(R.id.img_sex);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            age = (TextView) view.findViewById(R.id.tv_age);
            signature = (TextView) view.findViewById(R.id.tv_signature);
            sexAgeLayout = (LinearLayout) view.findViewById(R.id.ly_sex_and_age);
            parentLayout = (RelativeLayout) view.findViewById(R.id.ly_parent);
            ViewGroup.LayoutParams params = parentLayout.getLayoutParams();
            // Keeps a 720:346 width-to-height ratio; on a 1080-pixel-wide screen the header is
            // 1080 * 346 / 720 = 519 pixels tall.
            params.height = (int) (screenWidth * 346 / 720.0f);
            parentLayout.setLayoutParams(params);
        }

    }

    /**
     * Holder for a post row. Sizes and click handlers are set once here and reused across binds,
     * and the handlers look up the post when the tap happens.
     */
    private class DynamicViewHolder extends RecyclerView.ViewHolder {

        private TextView date;
        private TextView time;
        private TextView content;
        private TextView commentCount;
        private TextView likeCount;

        private ImageView image1;
        private ImageView image2;
        private ImageView image3;

        private ImageView calendarIcon;

        private LinearLayout likeLayout;
        private LinearLayout shareLayout;

        private RelativeLayout contentLayout;

        private DynamicViewHolder(View view){
            super(view);
            date = (TextView) view.findViewById(R.id.tv_date);
            time = (TextView) view.findViewById(R.id.tv_time);
            content = (TextView) view.findViewById(R.id.tv_content);
            commentCount = (TextView) view.findViewById(R.id.tv_comment);
            likeCount = (TextView) view.findViewById(R.id.tv_like);
            image1 = (ImageView) view.findViewById(R.id.img_one);
            image2 = (ImageView) view.findViewById(R.id.img_two);
            image3 = (ImageView) view.findViewById(R.id.img_three);
            calendarIcon = (ImageView) view.findViewById(R.id.img_calendar);
            likeLayout = (LinearLayout) view.findViewById(R.id.ly_like);
            shareLayout = (LinearLayout) view.findViewById(R.id.ly_share);
            contentLayout = (RelativeLayout) view.findViewById(R.id.ly_content);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Row height keeps a 526:238 ratio to screen width: 1080 * 238 / 526 = 488.6,
            // truncated to 488 pixels.
            params.height = (int) (screenWidth * 238 / 526.0f);
            view.setLayoutParams(params);
            // Each thumbnail is 23% of the screen width with a 120:92 shape; for 1080 pixels that
            // is 248 wide by 190 tall.
            int imageWidth = (int) (screenWidth * 0.23f);
            int imageHeight = (int) (imageWidth * 92 / 120.0f);
            params = image1.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            image1.setLayoutParams(params);
            params = image2.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            image2.setLayoutParams(params);
            params = image3.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            image3.setLayoutParams(params);
            // The calendar icon is a square 7.6% of the screen width, for example 82 pixels on a
            // 1080-pixel screen.
            int calendarWidth = (int) (screenWidth * 0.076f);
            params = calendarIcon.getLayoutParams();
            params.width = calendarWidth;
            params.height = calendarWidth;
            calendarIcon.setLayoutParams(params);
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtracts one so the listener gets the index into dynamics. The position is
                    // read at tap time, so it follows any move made after binding.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(view, getAdapterPosition() - 1);
                }
            });
            // Checked only once, so a footer listener set after this holder exists never reaches
            // it.
            if (footerClickListener != null)
                shareLayout.setOnClickListener(footerClickListener);
            image1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the viewer only when the thumbnail is actually shown, so slots hidden
                    // for missing images do nothing.
                    if (view.isShown()) {
                        openImage(getOuterAdapter().dynamics.get(getAdapterPosition() - 1), 0);
                    }
                }
            });
            image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isShown()) {
                        openImage(getOuterAdapter().dynamics.get(getAdapterPosition() - 1), 1);
                    }
                }
            });
            image3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isShown()) {
                        openImage(getOuterAdapter().dynamics.get(getAdapterPosition() - 1), 2);
                    }
                }
            });
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with this row's post passed as a Parcelable and
                    // flagged by hasDynamicInfo.
                    Bundle data = new Bundle();
                    data.putBoolean("hasDynamicInfo", true);
                    data.putParcelable("dynamic", dynamics.get(getAdapterPosition() - 1));
                    activity.openFragment(DynamicDetailFragment.class, data);
                }
            });
        }

        /**
         * Opens the image viewer over all of this dynamic's URLs, starting at a 0-based index.
         */
        private void openImage(DynamicInfo info, int index){
            // The viewer gets the post's whole URL list plus the tapped index, so tapping the
            // second thumbnail opens at index 1; isAbsolute is passed as false alongside them.
            Bundle data = new Bundle();
            data.putInt("index", index);
            data.putBoolean("isAbsolute", false);
            data.putStringArrayList("urlList", info.getImgUrlList());
            activity.openFragment(CheckImgFragment.class, data);
        }

        /**
         * Gives the anonymous click listeners a handle on the enclosing adapter's post list.
         */
        final DynamicAdapter getOuterAdapter(){
            return DynamicAdapter.this;
        }

    }

}
