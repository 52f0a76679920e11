/*
 * Binds each CommentInfo of a caller-owned list to an item_dynamic_detail_comment row. A row gets
 * its text, a month-day date and a fixed reply label, and then either the official account's name
 * and icon or the poster's nickname, distance and loaded avatar. The host fragment supplies every
 * string, colour and image load. Taps on a row go to the optional OnItemClickListener with the
 * row's adapter position.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.dynamic.CommentInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseFragment;

import java.util.List;

/**
 * The replies to a comment, in the comment row of the dynamic detail page. Tapping a row starts a
 * reply to it.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

    private BaseFragment host;
    private List<CommentInfo> comments;
    private OnItemClickListener listener;

    public CommentAdapter(BaseFragment host, List<CommentInfo> comments) {
        this.host = host;
        // Kept by reference; the owner changes it in place and then notifies this adapter.
        this.comments = comments;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null, since size() is called on it
        // directly.
        return comments.size();
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dynamic_detail_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {
        CommentInfo comment = comments.get(position);
        holder.contentText.setText(comment.getContent());
        // The creation time is formatted with the pattern "MM-dd", so only a two-digit month and
        // day show, with no year or time.
        holder.dateText.setText(DateUtil.formatDate(comment.getCreateDate().getTimeMillis(), "MM-dd"));
        // The label is the same for every row and is written again at each bind.
        holder.replyText.setText(host.getString(R.string.reply));
        // As in the dynamic detail: user "561" is the official account, shown with the official
        // name and the launcher icon and no distance. Both branches set every view, because
        // holders are recycled.
        if (comment.getUserId().equals("561")) {
            holder.distanceText.setText("");
            holder.nicknameText.setText(host.getString(R.string.q_fit_official_reply));
            holder.nicknameText.setTextColor(host.getColor(R.color.theme_color));
            holder.headImage.setImageResource(R.mipmap.ic_launcher);
        } else {
            // The distance is passed as the format argument of km_with_brackets, so that resource
            // decides the unit and the brackets.
            holder.distanceText.setText(host.getString(R.string.km_with_brackets, comment.getDistance()));
            holder.nicknameText.setText(comment.getNickName());
            // Opaque near-black. It is written explicitly so that a recycled row that last showed
            // the official theme colour is reset.
            holder.nicknameText.setTextColor(0xff1a1a1a);
            // Only this branch starts a remote image load; the official branch uses a local
            // resource instead.
            host.loadImage("http://www.server.example/vrbicycle" + comment.getHeadPath(), holder.headImage);
        }
    }

    class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView headImage;
        private TextView nicknameText;
        private TextView distanceText;
        private TextView contentText;
        private TextView dateText;
        private TextView replyText;

        private CommentHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.img_head);
            nicknameText = itemView.findViewById(R.id.tv_nickname);
            distanceText = itemView.findViewById(R.id.tv_distance);
            contentText = itemView.findViewById(R.id.tv_content);
            dateText = itemView.findViewById(R.id.tv_date);
            // replyText is the view with id tv_reply_count, but it shows the reply label set in
            // onBindViewHolder, not a count.
            replyText = itemView.findViewById(R.id.tv_reply_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwarded only when a listener is set; the position can be NO_POSITION while the row
            // is being removed.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
}
