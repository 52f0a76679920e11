/*
 * Feeds a grid of picked picture URLs, at most nine, followed by an add tile while fewer than nine
 * are present. Positions below the list size are image tiles (view type 1), bound by loading their
 * URL. The position equal to the size is the add tile (view type 0). Tapping an image opens
 * CheckImgFragment at that position with the whole list, a tap on the delete area goes to the
 * delete listener, and a tap on the add tile goes to the add listener.
 */
package com.quasanor.VRSportSimple.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.CheckImgFragment;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's own list, not a copy, so any change to it must be followed by a notify
     * call to keep counts and positions in step.
     */
    private ArrayList<String> imageUrls;

    private View.OnClickListener addClickListener;

    private OnItemClickListener deleteClickListener;

    private BaseFragment fragment;

    public ImageGridAdapter(BaseFragment fragment,ArrayList<String> urlList){
        this.imageUrls = urlList;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        // For example, 3 URLs give 4 items with the add tile at position 3, while 9 URLs give 9
        // items and no add tile.
        if(imageUrls.size() < 9){
            return imageUrls.size() + 1;
        }else{
            return imageUrls.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(imageUrls.size() < 9 && position == imageUrls.size()){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if(i == 0){
            View view = inflater.inflate(R.layout.item_dynamic_add_add, viewGroup, false);
            holder = new AddViewHolder(view);
        }else{
            View view = inflater.inflate(R.layout.item_dynamic_add_img, viewGroup, false);
            holder = new ImageViewHolder(view);
        }
        return holder;
    }

    public void setAddClickListener(View.OnClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The add tile has nothing to bind, so only image positions load. Their position equals
        // the URL index because the add tile is always last.
        int type = getItemViewType(i);
        if(type == 1){
            ImageViewHolder holder = (ImageViewHolder) viewHolder;
            this.fragment.loadImage("http://www.server.example/vrbicycle" + imageUrls.get(i),holder.imageView);
        }
    }

    public void setDeleteClickListener(OnItemClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    private class AddViewHolder extends RecyclerView.ViewHolder{
        private AddViewHolder(View itemView) {
            super(itemView);
            // The listener is captured when the holder is built, so setAddClickListener must be
            // called before the grid first lays out, or existing add tiles keep the old listener.
            itemView.setOnClickListener(addClickListener);
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;

        private ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(this);

            RelativeLayout deleteView = (RelativeLayout) itemView.findViewById(R.id.rl_delete);
            deleteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.image_view:
                    Bundle bundle = new Bundle();
                    bundle.putInt("index",getAdapterPosition());
                    bundle.putBoolean("isAbsolute",false);
                    bundle.putStringArrayList("urlList",imageUrls);
                    fragment.getBaseActivity().openFragment(CheckImgFragment.class,bundle);
                    break;
                case R.id.rl_delete:
                    if(deleteClickListener != null){
                        // Nothing is removed here; the listener only receives the delete view and
                        // the current position to act on.
                        deleteClickListener.onItemClick(v,getAdapterPosition());
                    }
            }
        }
    }
}
