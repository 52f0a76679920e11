/*
 * Lists group members, each with an avatar, nickname and role label, plus an optional change-role
 * icon. Whether the icon shows follows the editable flag at bind time. Taps on a row go to
 * itemClickListener with the holder's current adapter position. Taps on the icon go to
 * roleClickListener with the position the row was bound at. Both listeners are called without a
 * null check, so each must be set before its view can be tapped.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupMember;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class GroupRoleAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;

    /**
     * Controls the change-role icon; it starts false, so the icon stays hidden until
     * setEditable(true) is followed by a rebind.
     */
    private boolean editable;

    private List<GroupMember> members;

    private OnItemClickListener itemClickListener;

    /**
     * Receives taps on the change-role icon, with the icon view and the member's position.
     */
    private OnItemClickListener roleClickListener;

    public GroupRoleAdapter(BaseActivity activity, List<GroupMember> members){
        this.activity = activity;
        this.members = members;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRoleViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RoleViewHolder viewHolder = (RoleViewHolder) holder;
        bindMember(viewHolder, position);
    }

    /**
     * Public so the binding can be reused; reads the member at the given position and fills every
     * view of the holder.
     */
    public void bindMember(final RoleViewHolder holder, final int position){
        GroupMember member = members.get(position);
        holder.nickname.setText(member.getUserNickname());
        // Maps identity codes to role labels: 0 leader, 1 deputy leader, 10 member, 11 elite. Only
        // these four codes show a role; any other code clears the label.
        switch (member.getIdentityType()){
            case 0:
                holder.roleText.setText("团长");
                break;
            case 1:
                holder.roleText.setText("副团长");
                break;
            case 10:
                holder.roleText.setText("团员");
                break;
            case 11:
                holder.roleText.setText("精英");
                break;
            default:
                holder.roleText.setText("");
                break;
        }
        // The avatar path is appended to a fixed server prefix before loading.
        activity.loadImage("http://www.sportapp.example/vrbicycle" + member.getUserLogo() , holder.headImage);
        // Uses GONE rather than INVISIBLE, so a hidden icon takes no space in the row.
        holder.changeRoleIcon.setVisibility(editable ? View.VISIBLE : View.GONE);
        // Each bind replaces the previous listener, so a recycled holder reports the position of
        // its latest bind.
        holder.changeRoleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roleClickListener.onItemClick(holder.changeRoleIcon, position);
            }
        });
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Does not notify the adapter; the icon changes only when each row is next bound.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setRoleClickListener(OnItemClickListener roleClickListener){
        this.roleClickListener = roleClickListener;
    }

    public RoleViewHolder createRoleViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_role, parent, false);
        return new GroupRoleAdapter.RoleViewHolder(view);
    }

    class RoleViewHolder extends RecyclerView.ViewHolder{

        private ImageView changeRoleIcon;
        private ImageView headImage;
        private TextView roleText;
        private TextView nickname;

        private RoleViewHolder(View view) {
            super(view);
            changeRoleIcon = (ImageView) view.findViewById(R.id.img_change_role);
            headImage = (ImageView) view.findViewById(R.id.img_headview);
            roleText = (TextView) view.findViewById(R.id.tv_group_role);
            nickname = (TextView) view.findViewById(R.id.tv_nickname);

            // Registered once per holder; getAdapterPosition is read at tap time, so it matches
            // the row's current place.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }

}
