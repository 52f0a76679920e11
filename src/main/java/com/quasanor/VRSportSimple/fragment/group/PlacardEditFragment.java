package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.solrolin.framework.BaseFragment;

import java.util.Arrays;

/**
 * Writes a new placard of a group ("isAddPlacard" = true, request 359) or a reply to the placard
 * "groupPlacard" (request 362). Goes back with "from" = "add" and "wantRefresh" = whether something
 * was posted, as PlacardListFragment and PlacardDetailFragment read them.
 */
public class PlacardEditFragment extends BaseFragment {

    private EditText contentInput;
    private boolean isAddPlacard;
    private GroupInfo groupInfo;
    private GroupPlacard placard;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_placard_edit;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(false);
            }
        });
        setRightText(getString(R.string.release), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        contentInput = findViewById2(R.id.edit_text_content);
    }

    @Override
    public void updateTitle() {
        Bundle arguments = getFragmentArguments();
        isAddPlacard = arguments.getBoolean("isAddPlacard");
        groupInfo = arguments.getParcelable("groupInfo");
        placard = arguments.getParcelable("groupPlacard");
        contentInput.setText("");
        super.updateTitle();
    }

    @Override
    public String getTitle() {
        return getString(isAddPlacard ? R.string.add_placard : R.string.reply);
    }

    private void send() {
        String content = contentInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast(getString(R.string.content_empty));
            return;
        }
        String userId = ((BaseApplication) getApplicationInstance()).getCurrentUserId();
        if (isAddPlacard) {
            // mode, userId, groupId, placardContent, id: mode 0 adds, so there is no id yet.
            requestRefresh(359, Arrays.<Object>asList(0, userId, groupInfo.getGroupId(), content, ""));
        } else {
            // id, mode, userId, comment, placardId, groupId: mode 0 posts, so there is no id yet.
            requestRefresh(362, Arrays.<Object>asList("", 0, userId, content, placard.getPlacardId(), groupInfo.getGroupId()));
        }
    }

    @Override
    protected void onSuccess(Message msg) {
        if (msg.what == 359 || msg.what == 362) {
            if (msg.what == 359) {
                // The group page shows the newest placard.
                GroupDetailFragment.reloadPlacard = true;
            }
            showToast(getString(R.string.release_success));
            back(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(false);
            return true;
        }
        return false;
    }

    private void back(boolean posted) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "add");
        bundle.putBoolean("wantRefresh", posted);
        activity.showPreviousFragment(bundle);
    }
}
