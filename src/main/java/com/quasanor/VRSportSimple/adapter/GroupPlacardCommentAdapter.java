/*
 * Shows a flat list of comments, one row per list entry, each with an avatar, nickname, timestamp
 * and text. Creation and binding live in the public createCommentViewHolder and bindComment
 * methods, which the RecyclerView callbacks call directly. Other code holding this adapter can
 * therefore reuse the same row layout and binding. The adapter keeps the list it is given and
 * reads it again on every bind.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacardComment;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class GroupPlacardCommentAdapter extends RecyclerView.Adapter{

    private BaseActivity activity;

    private List<GroupPlacardComment> comments;

    public GroupPlacardCommentAdapter(BaseActivity activity, List<GroupPlacardComment> comments){
        this.activity = activity;
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one row type, so viewType is passed along but never used to choose a layout.
        return createCommentViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds CommentViewHolder.
        bindComment((CommentViewHolder) holder, position);
    }

    public void bindComment(CommentViewHolder holder, int position){
        GroupPlacardComment comment = comments.get(position);
        holder.content.setText(comment.getComment());
        holder.nickname.setText(comment.getUserNickName());
        // Shows the full date down to the minute in a fixed pattern with zero-padded fields.
        holder.time.setText(DateUtil.formatDate(comment.getCreateDate().getTimeMillis(), "yyyy-MM-dd HH:mm"));
        // The avatar path is appended to a fixed server prefix before loading.
        activity.loadImage("http://www.sportapp.example/vrbicycle" + comment.getUserLogo(), holder.avatar);
    }

    public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType){
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_placard_comment, parent, false));
    }

    class CommentViewHolder extends RecyclerView.ViewHolder{

        private ImageView avatar;
        private TextView nickname;
        private TextView time;
        private TextView content;

        private CommentViewHolder(View view){
            super(view);
            avatar = (ImageView) view.findViewById(R.id.img_head);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);
            time = (TextView) view.findViewById(R.id.tv_time);
            content = (TextView) view.findViewById(R.id.tv_content);
        }

    }

}
