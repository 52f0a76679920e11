/*
 * Lists requests to join a group, showing each applicant's avatar, nickname and request time, plus
 * either pass/refuse buttons or a status text. Binding picks which controls are visible from the
 * request state: 0 shows both buttons, while 1 and 2 hide them and show the matching localized
 * status. Each holder is its own click handler for the two buttons, telling them apart by view id
 * and forwarding the row position to the pass or refuse listener, which is looked up at tap time
 * and skipped when unset.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupApply;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseActivity;

import java.util.List;

/**
 * 群申请适配器
 */

public class GroupApplyAdapter extends RecyclerView.Adapter<GroupApplyAdapter.ApplyHolder> {


    private BaseActivity activity;
    private List<GroupApply> applies;

    private OnItemClickListener passClickListener;
    private OnItemClickListener refuseClickListener;

    public GroupApplyAdapter(BaseActivity activity, List<GroupApply> applies) {
        this.activity = activity;
        this.applies = applies;
    }

    @Override
    public int getItemCount() {
        return applies.size();
    }

    @Override
    public ApplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createApplyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ApplyHolder holder, int position) {
        bindApplyHolder(holder, position);
    }

    public void bindApplyHolder(ApplyHolder holder, int position) {
        GroupApply apply = applies.get(position);

        holder.nicknameView.setText(apply.getUserNickName());
        // The localized "apply" label is appended to the date pattern, so the timestamp and the
        // label come out of a single formatDate call.
        String showFormat = "yyyy-MM-dd HH:mm";
        showFormat += activity.getString(R.string.apply);
        holder.applyTimeView.setText(DateUtil.formatDate(
                apply.getCreateDate().getTimeMillis(),
                showFormat));

        // Avatar paths are relative to the same fixed URL prefix the album adapter uses.
        activity.loadImage("http://www.photohost.example/vrbicycle" + apply.getUserLogo(), holder.headImage);

        // 0: waiting for check, 1: passed, 2: refused
        switch (apply.getState()){
            case 0:
                holder.refuseButton.setVisibility(View.VISIBLE);
                holder.passButton.setVisibility(View.VISIBLE);
                // In the pending state the status text is hidden, not cleared; the states that
                // show it always set its text again.
                holder.stateView.setVisibility(View.GONE);
                break;
            case 1:
                holder.refuseButton.setVisibility(View.GONE);
                holder.passButton.setVisibility(View.GONE);
                holder.stateView.setVisibility(View.VISIBLE);
                holder.stateView.setText(activity.getString(R.string.has_pass));
                break;
            case 2:
                holder.refuseButton.setVisibility(View.GONE);
                holder.passButton.setVisibility(View.GONE);
                holder.stateView.setVisibility(View.VISIBLE);
                holder.stateView.setText(activity.getString(R.string.has_refuse));
                break;
        }
    }

    public void setPassClickListener(OnItemClickListener passClickListener) {
        this.passClickListener = passClickListener;
    }

    public void setRefuseClickListener(OnItemClickListener refuseClickListener) {
        this.refuseClickListener = refuseClickListener;
    }

    /**
     * viewType is ignored because every request row uses the same layout.
     */
    public ApplyHolder createApplyHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId = R.layout.item_group_apply;
        View itemView = inflater.inflate(layoutId, parent, false);
        return new ApplyHolder(itemView);
    }

    class ApplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView headImage;
        private TextView nicknameView;
        private TextView applyTimeView;
        private TextView passButton;
        private TextView refuseButton;
        private TextView stateView;

        private ApplyHolder(View view) {
            super(view);
            headImage = view.findViewById(R.id.img_head);
            nicknameView = view.findViewById(R.id.tv_nickname);
            applyTimeView = view.findViewById(R.id.tv_apply_time);
            passButton = view.findViewById(R.id.tv_pass);
            refuseButton = view.findViewById(R.id.tv_refuse);
            stateView = view.findViewById(R.id.tv_state);

            // Only the two buttons get this listener; taps elsewhere on the row are not forwarded.
            passButton.setOnClickListener(this);
            refuseButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dispatch uses the clicked view's id, so the pass and refuse views must keep the ids
            // they were looked up with; a click from any other view does nothing.
            switch (view.getId()){
                case R.id.tv_pass:
                    if(passClickListener == null) return;
                    // getAdapterPosition is read at tap time, so the position reflects inserts and
                    // removals made after the row was bound.
                    passClickListener.onItemClick(view, getAdapterPosition());
                    break;
                case R.id.tv_refuse:
                    if(refuseClickListener == null) return;
                    refuseClickListener.onItemClick(view, getAdapterPosition());
                    break;
            }
        }
    }
}
