/*
 * Shows a RecyclerView feed of posts, each with avatar, nickname, distance, text, comment and like
 * counts and zero to nine pictures. An item's picture count doubles as its view type.
 * createDynamicViewHolder maps that count to one of three layouts, and each holder subclass looks
 * up only the image views its layout has and wires each one to open CheckImgFragment at its index.
 * bindItem fills the shared text fields, colours the like state, hides the picture slots the count
 * does not use and loads the used ones through the fragment's loadImage. Like taps and whole-item
 * taps go to listeners set through the two setters.
 */
package com.quasanor.VRSportSimple.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DensityUtil;

import java.util.List;

public class DynamicListAdapter extends RecyclerView.Adapter {

    private OnItemClickListener likeClickListener;
    private OnItemClickListener itemClickListener;
    private int screenWidth;
    /**
     * contentWidth divided by screenWidth; a single picture whose width-to-height ratio is at
     * least this is fitted to contentWidth, otherwise its height is fixed instead.
     */
    private float widthRatio;
    /**
     * Width in pixels available to a single picture: the screen width minus 20dp of margin.
     */
    private int contentWidth;
    private BaseFragment fragment;

    private List<DynamicInfo> dynamicList;

    /**
     * Screen width is read once here, so the sizes stay fixed for the adapter's life; for example,
     * a 1080 px screen with a 60 px margin gives contentWidth 1020 and widthRatio about 0.944.
     */
    public DynamicListAdapter(BaseFragment fragment,List<DynamicInfo> dynamicList) {
        this.dynamicList = dynamicList;
        this.fragment = fragment;
        int margin = DensityUtil.dpToPx(fragment.getBaseActivity(), 20.0F);
        this.contentWidth = fragment.getBaseActivity().getScreenWidth() - margin;
        this.screenWidth = fragment.getBaseActivity().getScreenWidth();
        // The float cast is needed because int division of a smaller width by the screen width
        // would always give 0.
        this.widthRatio = contentWidth / (float) screenWidth;
    }

    @Override
    public int getItemCount() {
        return dynamicList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The picture count is the view type, so RecyclerView only reuses a holder for items with
        // the same count; that is why bindItem can hide unused slots without ever making them
        // visible again.
        return dynamicList.get(position).getImgCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createDynamicViewHolder(viewGroup,i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((DynamicViewHolder) viewHolder,i);
    }

    /**
     * Expects getImgUrlList to hold at least getImgCount entries, and for a count of one a first
     * entry in getImgSizeList, because both lists are read by index without checks.
     */
    public void bindItem(DynamicViewHolder holder, int position){

        DynamicInfo dynamicInfo = dynamicList.get(position);

        holder.nicknameText.setText(dynamicInfo.getNickName());
        holder.contentText.setText(dynamicInfo.getDynamicContent());
        holder.commentText.setText(String.valueOf(dynamicInfo.getCommentNum()));

        holder.likeCountText.setText(String.valueOf(dynamicInfo.getClickLikeNum()));
        // The distance is formatted through the km_with_brackets string resource.
        holder.distanceText.setText(this.fragment.getString(R.string.km_with_brackets,dynamicInfo.getDistance()));

        // 设置头像
        this.fragment.loadImage("http://www.server.example/vrbicycle" + dynamicInfo.getHeadPath(),holder.headImage);

        // 设置Like Click
        if(dynamicInfo.hasClickLike()){
            // Both branches set both the colour and the icon, because a recycled holder may last
            // have shown an item in the other like state.
            holder.likeCountText.setTextColor(ContextCompat.getColor(this.fragment.getBaseActivity(), R.color.theme_color));
            holder.likeIcon.setImageResource(R.drawable.dynamic_tag_like_select);
        }else{
            holder.likeCountText.setTextColor(0xff1a1a1a);
            holder.likeIcon.setImageResource(R.drawable.dynamic_tag_like_not_select);
        }


        // 设置动态图片
        switch (dynamicInfo.getImgCount()){
            // Hides the slots above the count that exist in the layout chosen for it. Count 0
            // hides image1, and count 2, which uses the four-slot layout, hides slots 3 and 4.
            // Count 3 hides 4 and 5 and, having no break, falls through to hide 6 to 9. Counts 5
            // to 8 fall through to hide every slot above themselves. Counts 1, 4 and 9 fill their
            // layouts, so nothing is hidden for them.
            case 0:
                holder.image1.setVisibility(View.GONE);
                break;
            case 2:
                holder.image3.setVisibility(View.GONE);
                holder.image4.setVisibility(View.GONE);
                break;
            case 3:
                holder.image4.setVisibility(View.GONE);
                holder.image5.setVisibility(View.GONE);
            case 5:
                holder.image6.setVisibility(View.GONE);
            case 6:
                holder.image7.setVisibility(View.GONE);
            case 7:
                holder.image8.setVisibility(View.GONE);
            case 8:
                holder.image9.setVisibility(View.GONE);
                break;
        }

        List<String> imgUrlList = dynamicInfo.getImgUrlList();

        // 特殊处理一个图片的Item
        if(dynamicInfo.getImgCount() == 1){
            holder.image1.setVisibility(View.VISIBLE);

            DynamicInfo.ImageSize imageSize = dynamicInfo.getImgSizeList().get(0);

            int imgWidth = imageSize.getWidth();
            int imgHeight = imageSize.getHeight();

            ViewGroup.LayoutParams params = holder.image1.getLayoutParams();

            // With contentWidth 1020, screenWidth 1080 and widthRatio 0.944, an 800x600 picture
            // (ratio 1.33) gets width 1020 and height 1020*600/800 = 765, while a 600x1200 picture
            // (ratio 0.5) gets height 1080 and width 600*1080/1200 = 540. The 1.0f makes this
            // float division, so a zero height gives an infinite ratio and takes the first branch
            // instead of throwing.
            if((1.0f * imgWidth / imgHeight) >= widthRatio){
                params.width = contentWidth;
                params.height = (int) (params.width * imgHeight / (float) imgWidth);
            }else{
                params.height = screenWidth;
                params.width = (int) (imgWidth * params.height / (float) imgHeight);
            }
            // Setting the params back requests a new layout pass so the changed size takes effect,
            // including on a recycled holder.
            holder.image1.setLayoutParams(params);
            this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(0), holder.image1);
            return ;
        }

        // No case has a break, so a count of n enters at case n and runs down through case 1,
        // showing slots n down to 1 from URL indexes n-1 down to 0. For example, count 3 loads
        // indexes 2, 1 and 0. Count 0 matches no case and loads nothing.
        switch (dynamicInfo.getImgCount()){
            case 9:
                holder.image9.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(8), holder.image9);
            case 8:
                holder.image8.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(7), holder.image8);
            case 7:
                holder.image7.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(6), holder.image7);
            case 6:
                holder.image6.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(5), holder.image6);
            case 5:
                holder.image5.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(4), holder.image5);
            case 4:
                holder.image4.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(3), holder.image4);
            case 3:
                holder.image3.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(2), holder.image3);
            case 2:
                holder.image2.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(1), holder.image2);
            case 1:
                holder.image1.setVisibility(View.VISIBLE);
                this.fragment.loadImage("http://www.server.example/vrbicycle" + imgUrlList.get(0), holder.image1);
        }
    }

    /**
     * The holder reads this field when the tap happens, so it can be set or replaced after holders
     * already exist.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Like itemClickListener, this is read at tap time rather than when the holder is built.
     */
    public void setLikeClickListener(OnItemClickListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

    /**
     * Finds the views common to all three layouts and wires like and item taps. The image fields
     * stay null here and are filled by the subclass for its layout, so code may only touch the
     * slots that layout has.
     */
    class DynamicViewHolder extends RecyclerView.ViewHolder{

        ImageView headImage;
        ImageView likeIcon;
        TextView nicknameText;
        TextView distanceText;
        TextView contentText;
        TextView commentText;
        TextView likeCountText;
        LinearLayout likeLayout;
        ImageView image1;
        ImageView image2;
        ImageView image3;
        ImageView image4;
        ImageView image5;
        ImageView image6;
        ImageView image7;
        ImageView image8;
        ImageView image9;

        private DynamicViewHolder(View itemView) {
            super(itemView);

            headImage = (ImageView) itemView.findViewById(R.id.img_head);
            likeIcon = (ImageView) itemView.findViewById(R.id.img_like);

            nicknameText = (TextView) itemView.findViewById(R.id.tv_nickname);
            distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            likeCountText = (TextView) itemView.findViewById(R.id.tv_like);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.ly_like);

            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(likeClickListener != null){
                        // The position is read when the tap happens, so it follows inserts and
                        // removals made after binding.
                        likeClickListener.onItemClick(likeLayout,getAdapterPosition());
                    }
                }
            });

            // 每项点击
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemClickListener != null){
                        itemClickListener.onItemClick(v,getAdapterPosition());
                    }
                }
            });
        }

        // 绑定图片点击事件
        void bindImageClick(ImageView view,final int index){
            // The slot index is fixed when the holder is built, but the URL list is taken from
            // whichever item the holder shows at tap time, so one listener serves every item bound
            // into this holder.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("index",index);
                    bundle.putBoolean("isAbsolute",false);
                    bundle.putStringArrayList("urlList",dynamicList.get(getAdapterPosition()).getImgUrlList());
                    fragment.getBaseActivity().openFragment(CheckImgFragment.class,bundle);
                }
            });
        }
    }

    /**
     * Counts 0 and 1 share the single-picture layout, 2 and 4 the four-slot layout, and every
     * other count the nine-slot layout. Each layout must contain every image_view id its holder
     * looks up.
     */
    public DynamicViewHolder createDynamicViewHolder(ViewGroup viewGroup, int viewType){
        DynamicViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case 0:
            case 1:
                View viewOne = inflater.inflate(R.layout.item_dynamic_one, viewGroup, false);
                viewHolder = new OneImageViewHolder(viewOne);
                break;
            case 2:
            case 4:
                View viewTwo = inflater.inflate(R.layout.item_dynamic_two_four, viewGroup, false);
                viewHolder = new FourImageViewHolder(viewTwo);
                break;
            default:
                View viewOther = inflater.inflate(R.layout.item_dynamic_default, viewGroup, false);
                viewHolder = new NineImageViewHolder(viewOther);
                break;
        }
        return viewHolder;
    }


    /**
     * 一张图片的ViewHolder
     */
    private class OneImageViewHolder extends DynamicViewHolder{

        /**
         * Only image1 is looked up; that is enough because bindItem touches only image1 for counts
         * 0 and 1.
         */
        private OneImageViewHolder(View itemView) {
            super(itemView);
            image1 = (ImageView) itemView.findViewById(R.id.image_view1);

            // 绑定图片点击
            bindImageClick(this.image1,0);
        }
    }

    /**
     * 两张和四张图片的ViewHolder
     */
    private class FourImageViewHolder extends DynamicViewHolder{

        /**
         * Serves counts 2 and 4; for a count of 2, bindItem hides slots 3 and 4.
         */
        private FourImageViewHolder(View itemView) {
            super(itemView);

            image1 = (ImageView) itemView.findViewById(R.id.image_view1);
            image2 = (ImageView) itemView.findViewById(R.id.image_view2);
            image3 = (ImageView) itemView.findViewById(R.id.image_view3);
            image4 = (ImageView) itemView.findViewById(R.id.image_view4);

            // 绑定图片点击
            bindImageClick(this.image1,0);
            bindImageClick(this.image2,1);
            bindImageClick(this.image3,2);
            bindImageClick(this.image4,3);
        }
    }

    private class NineImageViewHolder extends DynamicViewHolder{

        /**
         * Serves count 3, counts 5 to 9 and any other count not mapped elsewhere; bindItem hides
         * the slots above the count.
         */
        private NineImageViewHolder(View itemView) {
            super(itemView);
            image1 = (ImageView) itemView.findViewById(R.id.image_view1);
            image2 = (ImageView) itemView.findViewById(R.id.image_view2);
            image3 = (ImageView) itemView.findViewById(R.id.image_view3);
            image4 = (ImageView) itemView.findViewById(R.id.image_view4);
            image5 = (ImageView) itemView.findViewById(R.id.image_view5);
            image6 = (ImageView) itemView.findViewById(R.id.image_view6);
            image7 = (ImageView) itemView.findViewById(R.id.image_view7);
            image8 = (ImageView) itemView.findViewById(R.id.image_view8);
            image9 = (ImageView) itemView.findViewById(R.id.image_view9);

            // 绑定图片点击
            bindImageClick(this.image1,0);
            bindImageClick(this.image2,1);
            bindImageClick(this.image3,2);
            bindImageClick(this.image4,3);
            bindImageClick(this.image5,4);
            bindImageClick(this.image6,5);
            bindImageClick(this.image7,6);
            bindImageClick(this.image8,7);
            bindImageClick(this.image9,8);
        }
    }
}
