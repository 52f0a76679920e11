/*
 * Shows one group placard with its comment list, and tells the screen it returns to whether that
 * placard changed. updateTitle uses the "from" argument to decide whether the incoming placard
 * needs a reload. A reload clears the comments and sends request 361 with the placard id;
 * onSuccess then appends the returned comments and sets the reply count to their number.
 * refreshNeeded stays set across a reply round trip until the user leaves. Both the title back
 * icon and the back key then pass it as "wantRefresh" with "from" = "placardDetail" and clear it.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupPlacardCommentAdapter;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacardComment;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PlacardDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView timeText;
    private TextView contentText;
    private TextView replyCountText;

    private GroupInfo groupInfo;
    private GroupPlacard placard;
    private List<GroupPlacardComment> comments = new ArrayList<>();
    private GroupPlacardCommentAdapter commentAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Taken from the "wantRefresh" argument of an "add" return; once true, later returns cannot
     * lower it, and it is only reset after being handed back on leaving.
     */
    private boolean refreshNeeded;//是否需要刷新

    @Override
    public String getTitle() {
        return getString(R.string.group_placard);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_placard_detail;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFF5F5F5;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "placardDetail");
                bundle.putBoolean("wantRefresh", refreshNeeded);
                activity.showPreviousFragment(bundle);
                // Cleared after handing it on, so the next visit starts with no pending refresh.
                refreshNeeded = false;
            }
        });
        timeText = (TextView) findViewById2(R.id.tv_time);
        contentText = (TextView) findViewById2(R.id.tv_content);
        replyCountText = (TextView) findViewById2(R.id.tv_reply_count);

        ((ImageView) findViewById2(R.id.img_reply)).setOnClickListener(this);
        // The adapter reads the same comments list, so each change to that list is followed by a
        // notify call.
        commentAdapter = new GroupPlacardCommentAdapter(activity, comments);
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(commentAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops the shown comments first so onSuccess can append the fresh list without
                // duplicates; it reuses the current placard, so updateTitle must already have set
                // one.
                comments.clear();
                commentAdapter.notifyDataSetChanged();

                List<Object> params = new ArrayList<>(1);
                params.add(placard.getPlacardId());

                requestData(361, params);
            }
        });
    }

    @Override
    public void updateTitle() {
        Bundle arguments = getFragmentArguments();
        groupInfo = getFragmentArguments().getParcelable("groupInfo");
        GroupPlacard newPlacard = arguments.getParcelable("groupPlacard");
        if (newPlacard != null) {
            // A missing "from" becomes an empty string, which matches no case and so always leads
            // to a reload.
            String from = arguments.getString("from", "");
            switch (from) {
                case "placard":
                    // Returning with the same placard id keeps the loaded comments; a different id
                    // falls through to a reload.
                    if (placard != null && placard.getPlacardId().equals(newPlacard.getPlacardId())) {
                        return;
                    }
                    break;
                case "add":
                    if (!refreshNeeded) {
                        //如果有过回复刷新的定义，不再去取后续的判定
                        refreshNeeded = arguments.getBoolean("wantRefresh");
                    }
                    // With "wantRefresh" the count is raised at once, for example from 3 to 4,
                    // before the reload replaces it with the real list size; without it the screen
                    // is left untouched.
                    if (arguments.getBoolean("wantRefresh")) {
                        newPlacard.setCommentNum(newPlacard.getCommentNum() + 1);
                    } else {
                        return;
                    }
                    break;
            }
            // setRefreshing(true) only shows the spinner and does not call the refresh listener,
            // so the request is sent here as well.
            placard = newPlacard;
            contentText.setText(placard.getPlacardContent());
            replyCountText.setText(getString(R.string.reply_count_with_number, placard.getCommentNum()));
            timeText.setText(DateUtil.formatDate(placard.getCreateDate().getTimeMillis(),"yyyy-MM-dd HH:mm"));

            comments.clear();
            commentAdapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(true);

            List<Object> params = new ArrayList<>(1);
            params.add(placard.getPlacardId());

            requestData(361, params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_reply:
                // Opens the edit screen in reply mode ("isAddPlacard" false) for this placard; a
                // later return carrying "from" = "add" is handled in updateTitle.
                Bundle bundle = new Bundle();
                bundle.putBoolean("isAddPlacard", false);
                bundle.putParcelable("groupInfo", groupInfo);
                bundle.putParcelable("groupPlacard", placard);
                activity.openFragment(PlacardEditFragment.class, bundle);
                break;
        }
    }

    @Override
    public void onSuccess(Message msg) {
        if (msg.what == 361) {
            ApiResponse response = (ApiResponse) msg.obj;
            List<GroupPlacardComment> commentList = (List<GroupPlacardComment>) response.getMessage();

            // The reply count is set from the number of returned comments, which replaces any
            // local increment made in updateTitle.
            placard.setCommentNum(commentList.size());
            replyCountText.setText(getString(R.string.reply_count_with_number, placard.getCommentNum()));
            comments.addAll(commentList);
            commentAdapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            case 361:
                // On failure only the spinner stops; the cleared comment list stays empty.
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same hand-back as the title back icon; true reports the back key as handled, and every
        // other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "placardDetail");
            bundle.putBoolean("wantRefresh", refreshNeeded);
            activity.showPreviousFragment(bundle);
            refreshNeeded = false;
            return true;
        } else {
            return false;
        }
    }
}
