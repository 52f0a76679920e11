/*
 * Shown after a group is created, it displays the new group's name and logo and offers three ways
 * on. The share icon and the invite button both open the QR code screen, and the go-to-group
 * button opens the group detail screen. Each passes the same groupInfo read from the arguments in
 * updateTitle. The back key goes to the home screen instead of the previous step.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.fragment.HomeFragment;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

public class GroupCreateFinishFragment extends BaseFragment implements View.OnClickListener{

    private TextView groupNameView;
    private ImageView logoView;

    private GroupInfo groupInfo;

    @Override
    protected void initViews() {

        setRightIcon(R.drawable.group_shared, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("groupInfo", groupInfo);
                activity.openFragment(GroupQrCodeFragment.class, bundle);
            }
        });

        groupNameView = (TextView) findViewById2(R.id.tv_group_name);
        logoView = (ImageView) findViewById2(R.id.img_group_logo);
        ImageView inviteFriendView = (ImageView) findViewById2(R.id.img_invite_friend);
        ImageView goToGroupView = (ImageView) findViewById2(R.id.img_go_to_group);

        inviteFriendView.setOnClickListener(this);
        goToGroupView.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the home screen's pending tab to 3 before opening it, rather than returning to
            // the creation steps.
            HomeFragment.pendingTab = 3;
            activity.openFragment(HomeFragment.class);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        groupInfo = getFragmentArguments().getParcelable("groupInfo");
        // With no groupInfo argument, the views keep whatever they showed before.
        if (groupInfo != null) {
            groupNameView.setText(groupInfo.getGroupName());
            // The stored logo value is a path, appended to a fixed server prefix to form the image
            // address.
            activity.loadImage("http://www.sportapp.example/vrbicycle" + groupInfo.getGroupLogo(), logoView);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.create_success);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_create_finish;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case R.id.img_invite_friend:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo", groupInfo);
                activity.openFragment(GroupQrCodeFragment.class, bundle);
                break;
            case R.id.img_go_to_group:
                bundle = new Bundle();
                bundle.putParcelable("groupInfo", groupInfo);
                activity.openFragment(GroupDetailFragment.class, bundle);
        }
    }
}
