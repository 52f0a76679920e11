/*
 * Shows the detail page of one post in a RecyclerView: row 0 is the post itself with its text,
 * like and comment counts and up to nine images; row 1 is a row of liker avatars, present only
 * when the like list is non-empty; every following row is one comment. The view type of row 0 is
 * the post's image count, so onCreateViewHolder can pick a one-image, two/four-image or nine-grid
 * layout, while 10 marks the like row and 11 a comment row. Until setDynamicInfo is called the
 * list is empty. Holders read the adapter's fields when clicked, so taps always use the current
 * post and lists.
 */
package com.quasanor.VRSportSimple.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.quasanor.VRSportSimple.fragment.ClickLikeListFragment;
import com.quasanor.VRSportSimple.httpbean.dynamic.ClickLikeInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.CommentInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.solrolin.framework.BaseActivity;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Row layout: position 0 is the post, position 1 is the like row when clickLikeList is non-empty,
 * and comments fill the rest. With no likes, comments start at position 1.
 */
public class DynamicDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setDynamicInfo; getItemCount returns 0 while it is null, so no row is bound
     * before it is set.
     */
    private DynamicInfo dynamicInfo;
    /**
     * Fragment that owns the list; used to load images, read strings and colors, and open other
     * fragments.
     */
    private BaseFragment host;

    /**
     * 点赞信息
     *
     * 评论信息
     */
    private ArrayList<ClickLikeInfo> clickLikeList;
    /**
     * Both lists are the caller's own objects, stored without copying, so the caller's later
     * changes show up once the adapter is refreshed.
     */
    private ArrayList<CommentInfo> commentList;

    /**
     * Called from the post row's like area, with the adapter position of that row.
     */
    private OnItemClickListener likeListener;
    /**
     * Called when a comment's reply area is tapped, with the comment row's adapter position.
     */
    private OnItemClickListener commentListener;

    /**
     * 图片最大宽度
     */
    private int maxImageWidth;
    /**
     * 屏幕宽度
     */
    private int screenWidth;
    /**
     * 图片显示区域宽高比
     */
    private float imageRatio;

    /**
     * Works out the sizing used for a single image. Example: a screen width of 1080 px with 20 dp
     * equal to 60 px gives maxImageWidth 1020 and imageRatio 1020 / 1080 ≈ 0.944.
     */
    public DynamicDetailAdapter(BaseFragment baseFragment, ArrayList<ClickLikeInfo> clickLikeList,
                                ArrayList<CommentInfo> commentList) {
        this.host = baseFragment;
        this.clickLikeList = clickLikeList;
        this.commentList = commentList;

        BaseActivity activity = baseFragment.getBaseActivity();
        int margin = com.solrolin.framework.DensityUtil.dpToPx(activity, 20.0F);
        maxImageWidth = activity.getScreenWidth() - margin;
        screenWidth = activity.getScreenWidth();
        // Width-to-height threshold for a single image: images at least this wide relative to
        // their height are fitted to maxImageWidth, and narrower ones to a height of screenWidth.
        imageRatio = (float) maxImageWidth / (float) screenWidth;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 returns the image count (0 to 9) as its type, so each count gets its own
        // holder pool. Position 1 is the like row (10) only when there are likes; otherwise it and
        // every later position is a comment (11).
        switch (position) {
            case 0:
                return dynamicInfo.getImgCount();
            case 1:
                return clickLikeList.size() > 0 ? 10 : 11;
            default:
                return 11;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Turns the type from getItemViewType into a holder; image counts share three layouts.
        switch (viewType) {
            //无图或者一张图
            case 0:
            case 1:
                return new OneImageHolder(inflater.inflate(R.layout.item_dynamic_detail_one, parent, false));

            //两张图或四张图
            case 2:
            case 4:
                return new FourImageHolder(inflater.inflate(R.layout.item_dynamic_detail_two_four, parent, false));

            // Three images and five to nine images all use the nine-slot grid; unused slots are
            // hidden when binding.
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return new NineImageHolder(inflater.inflate(R.layout.item_dynamic_detail_default, parent, false));

            //点赞
            case 10:
                return new ClickLikeHolder(inflater.inflate(R.layout.item_dynamic_detail_clicklike, parent, false));

            //评论
            case 11:
                return new CommentHolder(inflater.inflate(R.layout.item_dynamic_detail_comment, parent, false));
            // Any type not listed above also gets the nine-slot grid.
            default:
                return new NineImageHolder(inflater.inflate(R.layout.item_dynamic_detail_default, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position, so the switch below follows the same row
        // rules as getItemViewType.
        int viewType = getItemViewType(position);
        switch (viewType) {
            // Post row: covers every type other than 10 and 11, that is, image counts 0 to 9.
            default:
                DynamicBaseHolder baseHolder = (DynamicBaseHolder) holder;
                baseHolder.contentText.setText(dynamicInfo.getDynamicContent());
                baseHolder.commentCountText.setText(String.valueOf(dynamicInfo.getCommentNum()));
                baseHolder.likeCountText.setText(String.valueOf(dynamicInfo.getClickLikeNum()));

                // The like count color and icon are set in both branches, so a recycled holder
                // never keeps the other state.
                if (dynamicInfo.hasClickLike()) {
                    baseHolder.likeCountText.setTextColor(androidx.core.content.ContextCompat.getColor(host.getBaseActivity()
                            , R.color.theme_color));
                    baseHolder.likeIcon.setImageResource(R.drawable.dynamic_tag_like_select);
                } else {
                    baseHolder.likeCountText.setTextColor(0xff1a1a1a);
                    baseHolder.likeIcon.setImageResource(R.drawable.dynamic_tag_like_not_select);
                }

                // Hides the slots beyond the image count, using case fall-through. A count of 3
                // hides slots 4 and 5 and then falls into cases 5 to 8, hiding 6, 7, 8 and 9. A
                // count of 8 hides only slot 9. Counts 1, 4 and 9 hide nothing here, and 0 hides
                // the only image.
                switch (dynamicInfo.getImgCount()) {
                    case 0:
                        baseHolder.mainImage.setVisibility(View.GONE);
                        break;

                    case 2:
                        baseHolder.imageView3.setVisibility(View.GONE);
                        baseHolder.imageView4.setVisibility(View.GONE);
                        break;

                    case 3:
                        baseHolder.imageView4.setVisibility(View.GONE);
                        baseHolder.imageView5.setVisibility(View.GONE);

                    case 5:
                        baseHolder.imageView6.setVisibility(View.GONE);

                    case 6:
                        baseHolder.imageView7.setVisibility(View.GONE);

                    case 7:
                        baseHolder.imageView8.setVisibility(View.GONE);

                    case 8:
                        baseHolder.imageView9.setVisibility(View.GONE);
                        break;
                }

                // Entries are paths that get appended to the server base address for loading.
                List<String> imgUrlList = dynamicInfo.getImgUrlList();

                // A single image is sized from its stored width and height rather than drawn in a
                // fixed slot.
                if (dynamicInfo.getImgCount() == 1) {

                    baseHolder.mainImage.setVisibility(View.VISIBLE);
                    DynamicInfo.ImageSize imageSize = dynamicInfo.getImgSizeList().get(0);
                    int imgWidth = imageSize.getWidth();
                    int imgHeight = imageSize.getHeight();
                    ViewGroup.LayoutParams params = baseHolder.mainImage.getLayoutParams();

                    // Example with imageRatio 0.944: an 800×600 image has ratio 1.33, so its width
                    // is 1020 and its height 1020 × 600 / 800 = 765. A 600×1200 image has ratio
                    // 0.5, so its height is 1080 and its width 1080 × 600 / 1200 = 540.
                    float realRatio = (float) imgWidth / imgHeight;
                    if (realRatio >= imageRatio) {
                        params.width = maxImageWidth;
                        params.height = (int) (params.width * imgHeight / (float) imgWidth);
                    } else {
                        params.height = screenWidth;
                        params.width = (int) (params.height * imgWidth / (float) imgHeight);
                    }

                    baseHolder.mainImage.setLayoutParams(params);
                    host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(0), baseHolder.mainImage);
                    // This break leaves the view-type switch, so the multi-image cascade below
                    // never runs for one image.
                    break;
                }

                // Falls through from the image count down to 1, showing slot k and loading the URL
                // at index k−1. For example, a count of 5 loads indices 4, 3, 2, 1 and 0 into
                // slots 5, 4, 3, 2 and mainImage. A count of 0 matches no case, so nothing is
                // loaded.
                switch (dynamicInfo.getImgCount()) {
                    case 9:
                        baseHolder.imageView9.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(8),
                                baseHolder.imageView9);

                    case 8:
                        baseHolder.imageView8.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(7),
                                baseHolder.imageView8);

                    case 7:
                        baseHolder.imageView7.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(6),
                                baseHolder.imageView7);

                    case 6:
                        baseHolder.imageView6.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(5),
                                baseHolder.imageView6);

                    case 5:
                        baseHolder.imageView5.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(4),
                                baseHolder.imageView5);

                    case 4:
                        baseHolder.imageView4.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(3),
                                baseHolder.imageView4);

                    case 3:
                        baseHolder.imageView3.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(2),
                                baseHolder.imageView3);

                    case 2:
                        baseHolder.imageView2.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(1),
                                baseHolder.imageView2);

                    case 1:
                        baseHolder.mainImage.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(0),
                                baseHolder.mainImage);
                }
                break;
            // Like row: it exists only when clickLikeList has at least one entry, so index 0 below
            // is always present.
            case 10:
                ClickLikeHolder clickLikeHolder = (ClickLikeHolder) holder;
                // The number shown is the post's like count, which may differ from the size of the
                // avatar list.
                clickLikeHolder.likeNumText.setText(host.getString(R.string.num_person_like,
                        dynamicInfo.getClickLikeNum()));

                // Hides avatar slots after the list size, by fall-through. A size of 3 hides slots
                // 4 to 9; a size of 9 or more hides none. INVISIBLE keeps each slot's space, so
                // the visible avatars stay in place.
                switch (clickLikeList.size()) {
                    case 1:
                        clickLikeHolder.headView2.setVisibility(View.INVISIBLE);

                    case 2:
                        clickLikeHolder.headView3.setVisibility(View.INVISIBLE);

                    case 3:
                        clickLikeHolder.headView4.setVisibility(View.INVISIBLE);

                    case 4:
                        clickLikeHolder.headView5.setVisibility(View.INVISIBLE);

                    case 5:
                        clickLikeHolder.headView6.setVisibility(View.INVISIBLE);

                    case 6:
                        clickLikeHolder.headView7.setVisibility(View.INVISIBLE);

                    case 7:
                        clickLikeHolder.headView8.setVisibility(View.INVISIBLE);

                    case 8:
                        clickLikeHolder.headView9.setVisibility(View.INVISIBLE);
                }

                // Shows and loads slots 2 and up. The default case comes textually before case 8,
                // so a size of 9 or more starts at slot 9 (index 8) and falls through down to slot
                // 2. Sizes 2 to 8 start at their own slot, and size 1 loads nothing here. Entries
                // past index 8 are never shown.
                switch (clickLikeList.size()) {
                    case 1:
                        break;

                    default:
                        clickLikeHolder.headView9.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(8).getHeadPath(),
                                clickLikeHolder.headView9);

                    case 8:
                        clickLikeHolder.headView8.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(7).getHeadPath(),
                                clickLikeHolder.headView8);

                    case 7:
                        clickLikeHolder.headView7.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(6).getHeadPath(),
                                clickLikeHolder.headView7);

                    case 6:
                        clickLikeHolder.headView6.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(5).getHeadPath(),
                                clickLikeHolder.headView6);

                    case 5:
                        clickLikeHolder.headView5.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(4).getHeadPath(),
                                clickLikeHolder.headView5);

                    case 4:
                        clickLikeHolder.headView4.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(3).getHeadPath(),
                                clickLikeHolder.headView4);

                    case 3:
                        clickLikeHolder.headView3.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(2).getHeadPath(),
                                clickLikeHolder.headView3);

                    case 2:
                        clickLikeHolder.headView2.setVisibility(View.VISIBLE);
                        host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(1).getHeadPath(),
                                clickLikeHolder.headView2);
                        break;
                }
                // The first avatar is loaded for every list size, outside the switch.
                host.loadImage("http://www.server.example/vrbicycle" + clickLikeList.get(0).getHeadPath(),
                        clickLikeHolder.headView1);
                break;
            // The comment index is the position minus the rows above comments: 2 when the like row
            // exists, otherwise 1. For example, with likes, position 2 is comment 0; without
            // likes, position 1 is comment 0.
            case 11:
                CommentHolder commentHolder = (CommentHolder) holder;
                CommentInfo commentInfo = commentList.get(position - (clickLikeList.size() > 0 ?
                        2 : 1));
                commentHolder.contentText.setText(commentInfo.getContent());
                // The creation time in milliseconds is shown as month and day only.
                commentHolder.dateText.setText(com.quasanor.VRSportSimple.util.DateUtil
                        .formatDate(commentInfo.getCreateDate().getTimeMillis(), "MM-dd"));
                // No replies shows the plain reply label; otherwise the label includes the count.
                if (commentInfo.getReplayNum() == 0) {
                    commentHolder.replyCountText.setText(host.getString(R.string.reply));
                } else {
                    commentHolder.replyCountText.setText(host.getString(R.string.reply_count_with_number,
                            commentInfo.getReplayNum()));
                }

                // Comments whose user id equals "561" get an empty distance, the
                // R.string.q_fit_official_reply name in the theme color and the app icon. Every
                // other comment gets its own distance, name, dark text color and loaded avatar.
                // Both branches set all four views because holders are recycled between comments.
                if (commentInfo.getUserId().equals("561")) {
                    commentHolder.distanceText.setText("");
                    commentHolder.nicknameText.setText(host.getString(R.string.q_fit_official_reply));
                    commentHolder.nicknameText.setTextColor(host.getColor(R.color.theme_color));
                    commentHolder.headImage.setImageResource(R.mipmap.ic_launcher);
                } else {
                    commentHolder.distanceText.setText(host.getString(R.string.km_with_brackets,
                            commentInfo.getDistance()));
                    commentHolder.nicknameText.setText(commentInfo.getNickName());
                    commentHolder.nicknameText.setTextColor(0xff1a1a1a);
                    host.loadImage("http://www.server.example/vrbicycle" + commentInfo.getHeadPath(),
                            commentHolder.headImage);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (dynamicInfo == null) {
            return 0;
        }

        // Comments plus the post row, plus the like row when there are likes. For example, 3
        // comments and 5 likes give 5 rows; 3 comments and no likes give 4.
        if (clickLikeList.size() > 0) {
            return commentList.size() + 2;
        } else {
            return commentList.size() + 1;
        }
    }

    public void setLikeListener(OnItemClickListener likeListener) {
        this.likeListener = likeListener;
    }

    /**
     * Only stores the post and does not notify the adapter, so rows appear after the next refresh
     * of the RecyclerView.
     */
    public void setDynamicInfo(DynamicInfo dynamicInfo) {
        this.dynamicInfo = dynamicInfo;
    }

    public void setCommentListener(OnItemClickListener commentListener) {
        this.commentListener = commentListener;
    }

    /**
     * 点赞
     */
    private class ClickLikeHolder extends RecyclerView.ViewHolder {

        /**
         * The avatar slots headView1 to headView9 show at most the first nine likers; moreButton
         * sits after them.
         */
        private TextView likeNumText;
        private ImageView headView1;
        private ImageView headView2;
        private ImageView headView3;
        private ImageView headView4;
        private ImageView headView5;
        private ImageView headView6;
        private ImageView headView7;
        private ImageView headView8;
        private ImageView headView9;
        private ImageView moreButton;

        private ClickLikeHolder(View itemView) {
            super(itemView);
            likeNumText = (TextView) itemView.findViewById(R.id.tv_click_like_num);
            headView1 = (ImageView) itemView.findViewById(R.id.img_head_view1);
            headView2 = (ImageView) itemView.findViewById(R.id.img_head_view2);
            headView3 = (ImageView) itemView.findViewById(R.id.img_head_view3);
            headView4 = (ImageView) itemView.findViewById(R.id.img_head_view4);
            headView5 = (ImageView) itemView.findViewById(R.id.img_head_view5);
            headView6 = (ImageView) itemView.findViewById(R.id.img_head_view6);
            headView7 = (ImageView) itemView.findViewById(R.id.img_head_view7);
            headView8 = (ImageView) itemView.findViewById(R.id.img_head_view8);
            headView9 = (ImageView) itemView.findViewById(R.id.img_head_view9);
            moreButton = (ImageView) itemView.findViewById(R.id.img_more);

            // Each slot after the first, and the more button, gets a start margin of 9% of the
            // screen width. For example, 1080 px gives 97.2, truncated to 97 px.
            double headMargin = host.getScreenWidth() * 0.09;

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) headView2.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView2.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView3.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView3.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView4.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView4.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView5.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView5.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView6.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView6.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView7.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView7.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView8.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView8.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) headView9.
                    getLayoutParams();
            params.setMarginStart((int) headMargin);
            headView9.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) moreButton.getLayoutParams();
            params.setMarginStart((int) headMargin);
            moreButton.setLayoutParams(params);

            // A tap anywhere on the row opens the full like list, passing the whole clickLikeList
            // under the key "clickLikeList".
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("clickLikeList", clickLikeList);
                    host.getBaseActivity().openFragment(ClickLikeListFragment.class, bundle);
                }
            });
        }
    }

    /**
     * Shared by the image-count holders. Subclasses look up only as many image slots as their
     * layout has, so the rest stay null; onBindViewHolder touches only slots within the image
     * count for each layout.
     */
    class DynamicBaseHolder extends RecyclerView.ViewHolder {
        ImageView mainImage;
        ImageView imageView2;
        ImageView imageView3;
        ImageView imageView4;
        ImageView imageView5;
        ImageView imageView6;
        ImageView imageView7;
        ImageView imageView8;
        ImageView imageView9;
        ImageView likeIcon;
        TextView contentText;
        TextView commentCountText;
        TextView likeCountText;
        LinearLayout likeLayout;

        private DynamicBaseHolder(View view) {
            super(view);
            likeIcon = (ImageView) view.findViewById(R.id.img_like);
            contentText = (TextView) view.findViewById(R.id.tv_content);
            commentCountText = (TextView) view.findViewById(R.id.tv_comment);
            likeCountText = (TextView) view.findViewById(R.id.tv_like);
            likeLayout = (LinearLayout) view.findViewById(R.id.ly_like);

            // Reports the holder's current adapter position, which is 0 for the post row.
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (likeListener != null) {
                        likeListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * The image list is read from dynamicInfo when the tap happens, so the viewer opens on the
         * current post's images, starting at this slot's index.
         */
        void bindImageClick(ImageView imageView, final int index) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", index);
                    bundle.putBoolean("isAbsolute", false);
                    bundle.putStringArrayList("urlList", dynamicInfo.getImgUrlList());
                    host.getBaseActivity().openFragment(CheckImgFragment.class, bundle);
                }
            });
        }
    }

    /**
     * 九图
     */
    private class NineImageHolder extends DynamicBaseHolder {

        /**
         * Slot indices 0 to 8 match the URL indices that onBindViewHolder loads into the same
         * slots.
         */
        private NineImageHolder(View view) {
            super(view);
            mainImage = (ImageView) view.findViewById(R.id.image_view1);
            imageView2 = (ImageView) view.findViewById(R.id.image_view2);
            imageView3 = (ImageView) view.findViewById(R.id.image_view3);
            imageView4 = (ImageView) view.findViewById(R.id.image_view4);
            imageView5 = (ImageView) view.findViewById(R.id.image_view5);
            imageView6 = (ImageView) view.findViewById(R.id.image_view6);
            imageView7 = (ImageView) view.findViewById(R.id.image_view7);
            imageView8 = (ImageView) view.findViewById(R.id.image_view8);
            imageView9 = (ImageView) view.findViewById(R.id.image_view9);

            bindImageClick(mainImage, 0);
            bindImageClick(imageView2, 1);
            bindImageClick(imageView3, 2);
            bindImageClick(imageView4, 3);
            bindImageClick(imageView5, 4);
            bindImageClick(imageView6, 5);
            bindImageClick(imageView7, 6);
            bindImageClick(imageView8, 7);
            bindImageClick(imageView9, 8);
        }
    }

    /**
     * 四图
     */
    private class FourImageHolder extends DynamicBaseHolder {

        /**
         * Used for two and four images; for two, slots 3 and 4 are hidden when binding.
         */
        private FourImageHolder(View view) {
            super(view);
            mainImage = (ImageView) view.findViewById(R.id.image_view1);
            imageView2 = (ImageView) view.findViewById(R.id.image_view2);
            imageView3 = (ImageView) view.findViewById(R.id.image_view3);
            imageView4 = (ImageView) view.findViewById(R.id.image_view4);

            bindImageClick(mainImage, 0);
            bindImageClick(imageView2, 1);
            bindImageClick(imageView3, 2);
            bindImageClick(imageView4, 3);
        }
    }

    /**
     * 一图
     */
    private class OneImageHolder extends DynamicBaseHolder {

        /**
         * Used for zero and one image; with zero, mainImage is hidden when binding.
         */
        private OneImageHolder(View view) {
            super(view);
            mainImage = (ImageView) view.findViewById(R.id.image_view1);

            bindImageClick(mainImage, 0);
        }
    }

    /**
     * 评论
     */
    private class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView headImage;
        private TextView nicknameText;
        private TextView distanceText;
        private TextView contentText;
        private TextView dateText;
        private TextView replyCountText;

        /**
         * The head image and the reply area both send taps to onClick below.
         */
        private CommentHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.img_head);
            nicknameText = (TextView) itemView.findViewById(R.id.tv_nickname);
            distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            replyCountText = (TextView) itemView.findViewById(R.id.tv_reply_count);

            headImage.setOnClickListener(this);

            LinearLayout replyButton = (LinearLayout) itemView.findViewById(R.id.ll_reply);
            replyButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the reply area's id is handled, so head image taps reach here but match no case
            // and do nothing.
            switch (v.getId()) {
                //点击回复数
                case R.id.ll_reply:
                    commentListener.onItemClick(v, getAdapterPosition());

            }
        }
    }
}
