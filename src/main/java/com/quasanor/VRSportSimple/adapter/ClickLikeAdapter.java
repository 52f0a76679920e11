/*
 * Shows one avatar per user in a RecyclerView over a caller-owned list of ClickLikeInfo.
 * onCreateViewHolder inflates item_click_like, and onBindViewHolder loads the user's head image
 * through the activity. Each holder passes taps on its whole row to the optional
 * OnItemClickListener, with the row's adapter position. The list and the listener are read at bind
 * time and at tap time, so a change to either takes effect on the next bind or tap.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.dynamic.ClickLikeInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;

/**
 * The users who liked a dynamic, one avatar per row.
 */
public class ClickLikeAdapter extends RecyclerView.Adapter<ClickLikeAdapter.ClickLikeHolder> {

    /**
     * Used only to load avatars, through BaseActivity.loadImage.
     */
    private BaseActivity activity;
    private List<ClickLikeInfo> clickLikes;
    private OnItemClickListener listener;

    public ClickLikeAdapter(BaseActivity activity, List<ClickLikeInfo> clickLikes) {
        this.activity = activity;
        // Kept by reference; the owner changes it in place and then notifies this adapter.
        this.clickLikes = clickLikes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A missing list shows no rows.
     */
    @Override
    public int getItemCount() {
        return clickLikes == null ? 0 : clickLikes.size();
    }

    @Override
    public ClickLikeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClickLikeHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_click_like, parent, false));
    }

    @Override
    public void onBindViewHolder(ClickLikeHolder holder, int position) {
        // The head path is appended to a fixed server prefix, so it must be a relative path; the
        // avatar is the only thing bound in the row.
        activity.loadImage("http://www.server.example/vrbicycle" + clickLikes.get(position).getHeadPath(),
                holder.headImage);
    }

    class ClickLikeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView headImage;

        private ClickLikeHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.img_head);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a removal is
            // pending, and that value is passed on unchanged.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
}
