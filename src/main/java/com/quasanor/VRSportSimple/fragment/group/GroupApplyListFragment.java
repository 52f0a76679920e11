/*
 * Shows the pending join requests of one group as a paged list and lets the user approve or refuse
 * each one. updateTitle and pull-to-refresh both reset the list and request the first page of 15
 * under code 355. The scroll listener then asks for later pages, and onSuccess appends each
 * non-empty page. The loading flag is shared by all three triggers, so only one page request runs
 * at a time, and onSuccess or onFailure for 355 clears it. Approve and refuse both send code 356
 * with the row position, and the reply updates that row, the cached group counts and static reload
 * flags read by other group screens.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupApplyAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupApply;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupApplyListFragment extends BaseFragment {

    /**
     * Number of pages loaded so far. It rises only when a page comes back non-empty, so after an
     * empty page the next load-more asks for that same page again.
     */
    private int pageIndex;
    /**
     * True while a page request (code 355) is out. It is set before every such request and cleared
     * in both onSuccess and onFailure.
     */
    private boolean loading;

    /**
     * The group whose requests are listed, read from the fragment arguments in updateTitle. Every
     * request and count update dereferences it, so it must be set before any list action runs.
     */
    private GroupInfo groupInfo;
    private BaseApplication application;

    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private GroupApplyAdapter adapter;
    private List<GroupApply> applyList = new ArrayList<>();

    @Override
    protected void initViews() {
        // Going back hands the previous fragment a "from" marker of "applyList", the same bundle
        // the back key sends.
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from","applyList");
                activity.showPreviousFragment(bundle);
            }
        });
        layoutManager = new LinearLayoutManager(activity);
        adapter = new GroupApplyAdapter(activity, applyList);
        // Approve sends five values: current user, group, applicant, request id and action "1".
        // The position rides along so the reply can find the row.
        adapter.setPassClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GroupApply apply = applyList.get(position);
                List<Object> list = new ArrayList<>(5);
                list.add(application.getCurrentUserId());
                list.add(groupInfo.getGroupId());
                list.add(apply.getUserId());
                list.add(apply.getId());
                list.add("1");
                sendRequest(356, position, list);
            }
        });
        // Refuse sends the same values as approve but with action "2".
        adapter.setRefuseClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GroupApply apply = applyList.get(position);
                List<Object> list = new ArrayList<>();
                list.add(application.getCurrentUserId());
                list.add(groupInfo.getGroupId());
                list.add(apply.getUserId());
                list.add(apply.getId());
                list.add("2");
                sendRequest(356, position, list);
            }
        });
        RecyclerView recyclerView = (RecyclerView)findViewById2(R.id.recyclerView);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts over at page "1" with 15 per page. After that succeeds,
                // pageIndex is 1, so the next load-more asks for page 2. A pull while a load is
                // still in flight is ignored, so its late page never lands in the new list.
                if (loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                pageIndex = 0;
                loading = true;
                applyList.clear();
                adapter.notifyDataSetChanged();
                List<Object> list = new ArrayList<>(3);
                list.add(groupInfo.getGroupId());
                list.add("1");
                list.add("15");
                requestData(355, list);
            }
        });
        // Only read inside the click listeners, so setting it after they are built is enough.
        application = (BaseApplication)getApplicationInstance();
    }

    @Override
    public void onSuccess(Message message) {
        switch (message.what) {
            case 355:
                // A null or empty page leaves the list and pageIndex unchanged but still ends the
                // load and the spinner.
                List<GroupApply> applies = (List<GroupApply>) ((ApiResponse) message.obj).getMessage();
                if (applies != null && applies.size() > 0) {
                    applyList.addAll(applies);
                    adapter.notifyDataSetChanged();
                    pageIndex++;
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
            case 356:
                ApiResponse response = (ApiResponse) message.obj;
                // The clicked row's position, as passed to sendRequest, is read back from the
                // response's timestamp.
                int position = (int) response.getTimestamp();
                // A reply message of "success1" marks the row approved (state 1) and adds one
                // member. Any other message marks it refused (state 2).
                if (((String)response.getMessage()).equals("success1")) {
                    // Static flags that tell the group list and group detail screens to reload
                    // when next shown.
                    GroupListFragment.needReload = true;
                    GroupDetailFragment.forceRefresh = true;
                    applyList.get(position).setState((byte)1);
                    // The member count is held as a string, so it is parsed, incremented and
                    // stored back; for example, "8" becomes 9.
                    groupInfo.setGroupMemberNum(Integer.parseInt(groupInfo.getGroupMemberNum()) + 1);
                } else {
                    applyList.get(position).setState((byte)2);
                }
                // Either outcome removes one request from the review count; for example, 3 pending
                // becomes 2.
                groupInfo.setReviewNum(Integer.valueOf(groupInfo.getReviewNum()) - 1);
                adapter.notifyItemChanged(position);
                GroupDetailFragment.reloadJoinRequests = true;
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putString("from","applyList");
            activity.showPreviousFragment(bundle);
            return  true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // Runs each time the screen is shown. Old rows are cleared before the group arguments are
        // read, so rows from an earlier group never remain.
        applyList.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        groupInfo = getFragmentArguments().getParcelable("groupInfo");
        if (groupInfo != null) {
            pageIndex = 0;
            loading = true;
            List<Object> list = new ArrayList<>(3);
            list.add(groupInfo.getGroupId());
            list.add("1");
            list.add("15");
            requestData(355, list);
        }
    }

    @Override
    protected void onFailure(Message message) {
        switch (message.what) {
            case 355:
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.group_member_apply);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_swipe_list;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Direction of the last scroll movement. A zero dy keeps the previous value.
         */
        boolean scrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // More is loaded only when scrolling stops after moving down, the last visible row is
            // within 4 of the end, and no load is running. With 15 rows, getItemCount minus 4 is
            // 11, so stopping with row index 11 or later visible requests page pageIndex + 1.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                if (scrollingDown && lastPosition >= totalItemCount - 4 && !loading) {
                    loading = true;
                    List<Object> list = new ArrayList<>(3);
                    list.add(groupInfo.getGroupId());
                    list.add(pageIndex + 1);
                    list.add("15");
                    requestData(355, list);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollingDown = true;
            } else if (dy < 0) {
                scrollingDown = false;
            }
        }
    }
}
