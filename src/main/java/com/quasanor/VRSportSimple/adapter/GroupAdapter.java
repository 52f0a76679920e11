/*
 * Lists groups in a RecyclerView with a single item layout. For each group it shows the name,
 * distance, location, logo and a member count against the member limit, both as text and as a
 * progress bar. It also shows a company tag, and a role label and join tag chosen from the
 * identity type. A tap on a row reports its adapter position to the listener set through
 * setItemClickListener.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;

/**
 * A raw adapter type, so onBindViewHolder casts each holder to GroupHolder.
 */
public class GroupAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;
    private List<GroupInfo> groups;

    private OnItemClickListener listener;

    public GroupAdapter(BaseActivity activity, List<GroupInfo> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same item_group layout.
        return createGroupHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupHolder groupHolder = (GroupHolder) holder;
        bindGroup(groupHolder, position);
    }

    public void bindGroup(GroupHolder holder, int position) {
        GroupInfo info = groups.get(position);

        holder.groupNameText.setText(info.getGroupName());
        // Distance is shown with a "km" suffix.
        holder.distanceText.setText(String.valueOf(info.getDistance() + "km"));
        holder.locationText.setText(info.getGroupLocation());
        // Example: 12 members and a limit of 30 show "12/30" and a bar with max 30 and progress
        // 12.
        holder.progressText.setText(String.valueOf(info.getGroupMemberNum() + "/" + info.getMemberLimit()));
        holder.progressBar.setMax(info.getMemberLimit());
        holder.progressBar.setProgress(Integer.valueOf(info.getGroupMemberNum()));

        activity.loadImage("http://www.server.example/vrbicycle" + info.getGroupLogo(),holder.logoImage);

        // INVISIBLE rather than GONE keeps the tag's space, so the layout does not shift between
        // rows.
        if (info.isCompany()) {
            holder.companyTagImage.setVisibility(View.VISIBLE);
        } else {
            holder.companyTagImage.setVisibility(View.INVISIBLE);
        }

        // An identity type of -1 hides the role label and join tag; any other value shows both.
        if (info.getIdentityType() != -1) {
            holder.roleText.setVisibility(View.VISIBLE);
            holder.joinTagImage.setVisibility(View.VISIBLE);
        } else {
            holder.roleText.setVisibility(View.INVISIBLE);
            holder.joinTagImage.setVisibility(View.INVISIBLE);
        }

        // Only 0, 1, 10 and 11 have role strings; each value sets its own label.
        switch (info.getIdentityType()) {
            case 0:
                holder.roleText.setText(activity.getString(R.string.leader_of_group));
                break;
            case 1:
                holder.roleText.setText(activity.getString(R.string.deputy_of_group));
                break;
            case 10:
                holder.roleText.setText(activity.getString(R.string.member_of_group));
                break;
            case 11:
                holder.roleText.setText(activity.getString(R.string.elite_of_group));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return groups == null ? 0 : groups.size();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public GroupHolder createGroupHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false));
    }

    /**
     * One holder per row. Its views are looked up once here and reused when RecyclerView recycles
     * the row.
     */
    class GroupHolder extends RecyclerView.ViewHolder {

        private ImageView logoImage;
        private ImageView joinTagImage;
        private ImageView companyTagImage;
        private TextView groupNameText;
        private TextView roleText;
        private TextView distanceText;
        private TextView locationText;
        private TextView progressText;
        private ProgressBar progressBar;

        public GroupHolder(View view) {
            super(view);
            logoImage = (ImageView) view.findViewById(R.id.img_logo);
            joinTagImage = (ImageView) view.findViewById(R.id.img_tag_join);
            companyTagImage = (ImageView) view.findViewById(R.id.img_tag_company);
            groupNameText = (TextView) view.findViewById(R.id.tv_group_name);
            roleText = (TextView) view.findViewById(R.id.tv_role);
            distanceText = (TextView) view.findViewById(R.id.tv_distance);
            locationText = (TextView) view.findViewById(R.id.tv_location);
            progressText = (TextView) view.findViewById(R.id.tv_progress);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

            // The listener is read when the tap happens, so it can be set or replaced after
            // holders are created. Taps do nothing while it is null.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
