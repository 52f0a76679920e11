/*
 * Shows album image paths as a three-column-style photo grid, each cell loaded from a fixed URL
 * prefix plus the stored path, with an optional delete badge per cell. getItemViewType picks one
 * of three spacing variants from the position modulo 3, and createAlbumHolder turns that variant
 * into a holder subclass that adjusts the photo's horizontal margins once, at creation. Binding
 * only loads the image and applies the shared deleteVisible flag. Row and delete taps are
 * forwarded through two optional listeners, which are read when the tap happens rather than when
 * the holder is built.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseActivity;
import com.solrolin.framework.DensityUtil;

import java.util.List;

/**
 * 圈子相册适配器
 */

public class GroupAlbumAdapter extends RecyclerView.Adapter<GroupAlbumAdapter.AlbumHolder> {

    /**
     * Supplies both the image loader used in binding and the context for the dp-to-pixel
     * conversions in the holder subclasses.
     */
    private BaseActivity activity;
    private List<String> imagePaths;

    private OnItemClickListener itemClickListener;
    private OnItemClickListener deleteClickListener;
    /**
     * Applies to every row at once; changing it only shows on screen after rows are bound again,
     * since the setter triggers no refresh.
     */
    private boolean deleteVisible;

    /**
     * View-type ids; final with constant initializers, so they also serve as case labels in
     * createAlbumHolder.
     */
    private final byte endViewType = 0;
    private final byte centerViewType = 1;
    private final byte startViewType = 2;

    public GroupAlbumAdapter(BaseActivity activity, List<String> imagePaths) {
        this.imagePaths = imagePaths;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Cycles through the three spacing variants, for example position 4 gives 4 % 3 = 1, the
        // center variant, while positions 0, 3 and 6 get the end variant.
        int index = position % 3;
        switch (index){
            case 0:
                return endViewType;
            case 1:
                return centerViewType;
            default:
                return startViewType;
        }
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        bindAlbumHolder(holder, position);
    }

    public void bindAlbumHolder(AlbumHolder holder, int position) {
        // Each stored entry is appended to the fixed URL prefix, so entries are expected to be
        // relative paths.
        String path = "http://www.photohost.example/vrbicycle" + imagePaths.get(position);
        activity.loadImage(path, holder.photo);
        holder.deleteButton.setVisibility(deleteVisible ? View.VISIBLE : View.GONE);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setDeleteVisible(boolean visible){
        this.deleteVisible = visible;
    }

    public void setDeleteClickListener(OnItemClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    /**
     * Every variant inflates the same layout; only the margins set in the subclass constructors
     * differ, and any view type other than end or center gets the start variant.
     */
    public AlbumHolder createAlbumHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId = R.layout.item_group_album;
        View view = inflater.inflate(layoutId, parent, false);
        switch (viewType){
            case endViewType:
                return new EndSpacedHolder(view);
            case centerViewType:
                return new CenterSpacedHolder(view);
            default:
                return new StartSpacedHolder(view);
        }
    }

    /**
     * Adds a 2dp start margin to the photo; since margins are set once per holder, a recycled
     * holder keeps them, which holds because it is only reused for the same view type.
     */
    private class StartSpacedHolder extends AlbumHolder{
        private StartSpacedHolder(View view) {
            super(view);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) photo.getLayoutParams();
            params.setMarginStart(DensityUtil.dpToPx(activity, 2));
            photo.setLayoutParams(params);
        }
    }

    /**
     * Splits the spacing evenly, 1dp on each side of the photo.
     */
    private class CenterSpacedHolder extends AlbumHolder{
        private CenterSpacedHolder(View view) {
            super(view);
            int margin = DensityUtil.dpToPx(activity, 1);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) photo.getLayoutParams();
            params.setMarginStart(margin);
            params.setMarginEnd(margin);
            photo.setLayoutParams(params);
        }
    }

    /**
     * Mirrors the start variant with a 2dp end margin.
     */
    private class EndSpacedHolder extends AlbumHolder{
        private EndSpacedHolder(View view) {
            super(view);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) photo.getLayoutParams();
            params.setMarginEnd(DensityUtil.dpToPx(activity, 2));
            photo.setLayoutParams(params);
        }
    }

    class AlbumHolder extends RecyclerView.ViewHolder {

        ImageView photo;
        ImageView deleteButton;

        private AlbumHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.img_view);
            deleteButton = view.findViewById(R.id.img_delete);
            // Both listeners pass the holder's current adapter position, which can be -1 if the
            // row has been removed before the tap is handled; that value is passed on as is.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(deleteClickListener != null){
                        deleteClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }
}
