/*
 * Shows one group's details as a header row followed by an album grid with three images per row.
 * Row 0 is the header, filled from groupInfo. Album row i shows entries 3(i-1) to 3(i-1)+2 of
 * imageUrls. No rows appear until setGroupInfo has been called and the list refreshed. Tapping the
 * QR code opens GroupQrCodeFragment with the group info. Tapping an album image opens
 * CheckImgFragment at that image's index in the list.
 */
package com.quasanor.VRSportSimple.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.quasanor.VRSportSimple.fragment.group.GroupQrCodeFragment;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseActivity;

import java.util.ArrayList;

public class GroupIntroduceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BaseActivity activity;
    /**
     * Relative image paths, held by reference rather than copied. Changes the caller makes to this
     * list show after a refresh, and this same list is handed to the image viewer.
     */
    private ArrayList<String> imageUrls;
    /**
     * Stays null until setGroupInfo. While it is null getItemCount returns 0, so the header is
     * never bound without it.
     */
    private GroupInfo groupInfo;

    public GroupIntroduceAdapter(BaseActivity activity, ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
        this.activity = activity;
    }

    /**
     * One header plus ceil(n/3) album rows. With 7 images: 7/3 = 2, remainder 1, so 2 + 2 = 4
     * rows. With 6: 2 + 1 = 3. With none: 0 + 1, the header alone.
     */
    @Override
    public int getItemCount() {
        // head加图片列表
        return groupInfo == null ? 0 : imageUrls.size() / 3 + (imageUrls.size() % 3 == 0 ? 1 : 2);
    }

    /**
     * Type 0 is the header and 1 is an album row. onCreateViewHolder inflates a different layout
     * for each.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        if (i == 0) {
            return new HeadViewHolder(inflater.inflate(R.layout.item_group_introduce_head, viewGroup, false));
        } else {
            return new AlbumViewHolder(inflater.inflate(R.layout.item_group_introduce_album, viewGroup, false));
        }
    }

    /**
     * Chooses the layout by position, matching getItemViewType. The header branch reads groupInfo
     * unchecked, which is fine because getItemCount yields rows only once it is set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
        if (i == 0) {
            HeadViewHolder viewHolder = (HeadViewHolder) x;
            viewHolder.tvGroupName.setText(groupInfo.getGroupName());
            viewHolder.tvGroupIntroduce.setText(groupInfo.getGroupIntroduce());
            viewHolder.tvDistance.setText(groupInfo.getDistance() + "km");
            viewHolder.tvLocation.setText(groupInfo.getGroupLocation());
            // Shows the member count as "joined/limit", and the bar below is filled with the same
            // two values as progress and maximum.
            viewHolder.tvProgress.setText(groupInfo.getGroupMemberNum() + "/" + groupInfo.getMemberLimit());
            viewHolder.progressBar.setMax(groupInfo.getMemberLimit());
            viewHolder.progressBar.setProgress(Integer.valueOf(groupInfo.getGroupMemberNum()));
            // 没有图片时隐藏相册标题
            viewHolder.clAlbumTitle.setVisibility(imageUrls.size() > 0 ? View.VISIBLE : View.GONE);
            // Stored paths are relative; every image in this adapter is loaded by appending its
            // path to the same fixed base URL.
            activity.loadImage("http://www.sport.example/app" + groupInfo.getGroupLogo(), viewHolder.imgGroupLogo);
        } else {
            AlbumViewHolder viewHolder = (AlbumViewHolder) x;

            // The first slot always has an image. There are ceil(n/3) album rows, so 3(i-1) < n.
            // With 7 images, row 3 starts at index 6.
            activity.loadImage("http://www.sport.example/app" + imageUrls.get(3 * (i - 1)), viewHolder.imageView1);
            // Slots past the end of the list are cleared so a recycled row keeps no earlier
            // picture. For example, row 3 of 7 images clears slots 2 and 3.
            if (3 * (i - 1) + 1 < imageUrls.size())
                activity.loadImage("http://www.sport.example/app" + imageUrls.get(3 * (i - 1) + 1), viewHolder.imageView2);
            else
                viewHolder.imageView2.setImageDrawable(null);
            if (3 * (i - 1) + 2 < imageUrls.size())
                activity.loadImage("http://www.sport.example/app" + imageUrls.get(3 * (i - 1) + 2), viewHolder.imageView3);
            else
                viewHolder.imageView3.setImageDrawable(null);
        }
    }

    /**
     * Does not notify the adapter; the caller must refresh it for the header and album to appear.
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    private class HeadViewHolder extends RecyclerView.ViewHolder {
        private TextView tvGroupName;
        private TextView tvGroupIntroduce;
        private TextView tvDistance;
        private TextView tvLocation;
        private TextView tvProgress;
        private ImageView imgGroupLogo;
        private ProgressBar progressBar;
        private ConstraintLayout clAlbumTitle;

        private HeadViewHolder(View itemView) {
            super(itemView);

            tvGroupName = itemView.findViewById(R.id.tv_group_name);
            tvGroupIntroduce = itemView.findViewById(R.id.tv_group_introduce);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            imgGroupLogo = itemView.findViewById(R.id.img_group_logo);
            progressBar = itemView.findViewById(R.id.progress_bar);
            clAlbumTitle = itemView.findViewById(R.id.cl_album_title);

            ImageView qrCode = itemView.findViewById(R.id.img_qr_code);
            // Reads the adapter's groupInfo when tapped, not when the holder is built, so it
            // passes whatever info was set last.
            qrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("groupInfo", groupInfo);
                    activity.openFragment(GroupQrCodeFragment.class, bundle);
                }
            });
        }
    }

    private class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView1;
        private ImageView imageView2;
        private ImageView imageView3;

        private AlbumViewHolder(View itemView) {
            super(itemView);

            imageView1 = itemView.findViewById(R.id.image_view1);
            imageView2 = itemView.findViewById(R.id.image_view2);
            imageView3 = itemView.findViewById(R.id.image_view3);

            // One listener serves all three slots; onClick tells them apart by view id.
            imageView1.setOnClickListener(this);
            imageView2.setOnClickListener(this);
            imageView3.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Maps the tapped slot to a list index. Row 2, third slot: (2-1)*3+2 = 5.
            int position = 0;

            switch (v.getId()) {
                case R.id.image_view1:
                    position = (getAdapterPosition() - 1) * 3;
                    break;
                case R.id.image_view2:
                    position = (getAdapterPosition() - 1) * 3 + 1;
                    break;
                case R.id.image_view3:
                    position = (getAdapterPosition() - 1) * 3 + 2;
                    break;
            }

            // Cleared trailing slots still take clicks; their index lies past the end, so nothing
            // opens.
            if (position >= imageUrls.size())
                return;

            Bundle bundle = new Bundle();
            bundle.putInt("index", position);
            bundle.putBoolean("isAbsolute", false);
            // Sends the whole list plus the tapped index with isAbsolute set to false, matching
            // the relative paths this adapter itself prefixes.
            bundle.putStringArrayList("urlList", imageUrls);

            activity.openFragment(CheckImgFragment.class, bundle);
        }
    }
}
