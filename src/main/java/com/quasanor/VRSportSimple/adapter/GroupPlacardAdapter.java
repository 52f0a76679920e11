/*
 * Lists group announcements, one row each, with the content, reply count, creation time and a
 * delete area shown only when editable. Tapping a row or its delete area calls the matching
 * optional listener with the row's current adapter position. setEditable and the listener setters
 * do not refresh anything; the editable flag applies at the next bind.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class GroupPlacardAdapter extends RecyclerView.Adapter {
    private List<GroupPlacard> placardList;
    private BaseActivity activity;
    private OnItemClickListener onItemClickListener;
    private OnItemClickListener onDeleteClickListener;
    /**
     * Read at bind time to show or hide each row's delete area.
     */
    private boolean editable;

    public GroupPlacardAdapter(BaseActivity activity, List<GroupPlacard> placardList) {
        this.placardList = placardList;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return placardList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPlacardViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
        bindPlacard((PlacardViewHolder) x, i);
    }

    /**
     * The reply count fills a format resource, and the creation time in milliseconds is formatted
     * as yyyy-MM-dd HH:mm.
     */
    public void bindPlacard(PlacardViewHolder viewHolder, int position) {
        GroupPlacard placard = placardList.get(position);

        viewHolder.tvContent.setText(placard.getPlacardContent());
        // INVISIBLE hides the delete area but keeps its space, so row layout is the same whether
        // or not editing is on.
        viewHolder.lyDelete.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
        viewHolder.tvReply.setText(activity.getString(R.string.reply_count_with_number, placard.getCommentNum()));
        viewHolder.tvTime.setText(DateUtil.formatDate(placard.getCreateDate().getTimeMillis(), "yyyy-MM-dd HH:mm"));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Applies only to rows bound after this call; the caller must refresh for visible rows to
     * change.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setOnDeleteClickListener(OnItemClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public PlacardViewHolder createPlacardViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        return new PlacardViewHolder(inflater.inflate(R.layout.item_group_placard, viewGroup, false));
    }

    class PlacardViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTime;
        private TextView tvContent;
        private TextView tvReply;
        private RelativeLayout lyDelete;

        private PlacardViewHolder(View itemView) {
            super(itemView);

            tvTime = itemView.findViewById(R.id.tv_time);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvReply = itemView.findViewById(R.id.tv_reply);
            lyDelete = itemView.findViewById(R.id.ly_delete);

            // Reports the position at tap time, so it stays correct after rows above it are
            // inserted or removed; if no listener is set the tap does nothing.
            lyDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteClickListener != null) {
                        onDeleteClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            // A tap anywhere else on the row goes to the item listener, if one is set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
