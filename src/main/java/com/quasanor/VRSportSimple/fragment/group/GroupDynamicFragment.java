/*
 * Shows one group's posts as a paged list, with pull to refresh, loading of further pages on
 * scroll, and a like toggle on each post. updateTitle takes the group from the fragment arguments
 * and starts the first request. requestDynamics sends request 403 with the next page number, and
 * onSuccess appends the returned posts and advances page. Like taps send 405 or 406, and the reply
 * flips that post's like state and count before refreshItemView repaints the row. The loading and
 * refreshPending flags are shared by the refresh listener, the scroll listener and the reply
 * handlers to decide which page request counts as current.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.DynamicListAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.AddDynamicFragment;
import com.quasanor.VRSportSimple.fragment.DynamicDetailFragment;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupDynamicFragment extends BaseFragment {

    private BaseApplication app;
    private Dialog progressDialog;

    private String longitude;
    private String latitude;

    /**
     * Passed to the adapter. The code changes it and then calls a notify method on the adapter,
     * and row positions from the adapter are used as indexes into this list.
     */
    private List<DynamicInfo> dynamics = new ArrayList<>();
    private DynamicListAdapter dynamicAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Row last opened in the detail screen. updateTitle repaints it and then sets it to -1, so it
     * is repainted once.
     */
    private int pendingPosition;
    /**
     * Number of pages already appended. The next request asks for page + 1, so 0 means nothing is
     * loaded and page 1 is requested.
     */
    private int page;
    private GroupInfo groupInfo;

    /**
     * Static so another screen can set it. When it is set, updateTitle reloads even if the group
     * is unchanged, and then clears it.
     */
    public static boolean needReload;
    private SwipeRefreshLayout swipeLayout;

    /**
     * True from requestDynamics until a 403 reply or failure is handled. While it is set, the
     * scroll listener does not load and pull to refresh defers itself through refreshPending.
     */
    private boolean loading;

    /**
     * True when a pull to refresh came while a page request was out. The reply to that request is
     * dropped and the first page is requested again.
     */
    private boolean refreshPending;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_swipe_list;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff5f5f5;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        setRightIcon(R.drawable.add_dynamic, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "addGroup");
                bundle.putString("groupId", groupInfo.getGroupId());
                activity.openFragment(AddDynamicFragment.class, bundle);
            }
        });
        layoutManager = new LinearLayoutManager(activity);
        dynamicAdapter = new DynamicListAdapter(this, dynamics);
        dynamicAdapter.setLikeClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showProgressDialog(getString(R.string.clicking_like));
                List<Object> params = new ArrayList<>(2);
                params.add(app.getCurrentUserId());
                params.add(dynamics.get(position).getDynamicId());
                // 406 removes an existing like, 405 adds one
                final int code = dynamics.get(position).hasClickLike() ? 406 : 405;
                // The reply handlers for 405 and 406 use the reply's timestamp as the index of the
                // post to update.
                sendRequest(code, position, params);
            }
        });
        dynamicAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Kept so updateTitle can later repaint this row with the post's current like and
                // comment counts.
                pendingPosition = position;
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasDynamicInfo", true);
                bundle.putParcelable("dynamic", dynamics.get(position));
                activity.openFragment(DynamicDetailFragment.class, bundle);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(dynamicAdapter);
        recyclerView.addOnScrollListener(new DynamicScrollListener());
        swipeLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeLayout.setColorSchemeResources(R.color.theme_color);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A page request is still out, and its reply would add posts to the list that this
                // refresh clears. The refresh is therefore deferred, and the reply handler
                // restarts from page 1 instead.
                if (loading) {
                    refreshPending = true;
                    return;
                }
                page = 0;
                dynamics.clear();
                dynamicAdapter.notifyDataSetChanged();
                requestDynamics();
            }
        });
        // Location is read once here and sent unchanged with every page request. Empty strings are
        // sent when nothing has been stored.
        SharedPreferences preferences = getSharedPrefs();
        app = (BaseApplication)getApplicationInstance();
        longitude = preferences.getString("longitude", "");
        latitude = preferences.getString("latitude", "");
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 403:
                // A refresh came while this request was out, so these posts are dropped and page 1
                // is requested. loading stays true because requestDynamics sets it again.
                if (refreshPending) {
                    reloadFirstPage();
                    break;
                }
                ApiResponse response = (ApiResponse)msg.obj;
                List<DynamicInfo> list = (List<DynamicInfo>)response.getMessage();
                // A null or empty page leaves page unchanged, so the next scroll asks for the same
                // page again. After two full pages, page is 2 and the next request asks for page
                // 3.
                if (list != null && list.size() > 0) {
                    page++;
                    dynamics.addAll(list);
                    dynamicAdapter.notifyDataSetChanged();
                }
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
            case 405:
                response = (ApiResponse)msg.obj;
                progressDialog.dismiss();
                // The reply's timestamp is read as the index of the post whose like was added.
                DynamicInfo dynamicInfo = dynamics.get((int)response.getTimestamp());
                dynamicInfo.setHasClickLike(true);
                dynamicInfo.setClickLikeNum(dynamicInfo.getClickLikeNum() + 1);
                refreshItemView((int)response.getTimestamp());
                break;
            case 406:
                response = (ApiResponse)msg.obj;
                progressDialog.dismiss();
                DynamicInfo dynamicInfo1 = dynamics.get((int)response.getTimestamp());
                dynamicInfo1.setHasClickLike(false);
                dynamicInfo1.setClickLikeNum(dynamicInfo1.getClickLikeNum() - 1);
                refreshItemView((int)response.getTimestamp());
                break;
        }
    }

    @Override
    public void updateTitle() {
        // -1 means no row is waiting to be repainted.
        if (pendingPosition >= 0) {
            refreshItemView(pendingPosition);
            pendingPosition = -1;
        }
        // The arguments are read on every call, so a different group passed in replaces the
        // current one and triggers a reload.
        GroupInfo groupInfo = getFragmentArguments().getParcelable("groupInfo");
        if (groupInfo == null) return;
        if (needReload) {
            needReload = false;
        } else if (this.groupInfo != null && this.groupInfo.getGroupId().equals(groupInfo.getGroupId())) {
            return;
        }
        this.groupInfo = groupInfo;
        swipeLayout.setRefreshing(true);
        page = 0;
        dynamics.clear();
        dynamicAdapter.notifyDataSetChanged();
        requestDynamics();
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 403:
                // A failed request that was overtaken by a refresh still starts the deferred
                // reload from page 1.
                if (refreshPending) {
                    reloadFirstPage();
                    break;
                }
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
            case 405:
            case 406:
                // Only the dialog is closed, and the post's like state stays as it was.
                progressDialog.dismiss();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.group_dynamic);
    }

    private void refreshItemView(int position) {
        // findViewByPosition returns null for rows not currently laid out, and the adapter rebinds
        // those. Visible rows are patched in place, so only the count and icon views change.
        View view = layoutManager.findViewByPosition(position);
        if (view == null) {
            dynamicAdapter.notifyItemChanged(position);
        } else {
            DynamicInfo dynamicInfo = dynamics.get(position);
            TextView commentNum = view.findViewById(R.id.tv_comment);
            TextView likeNum = view.findViewById(R.id.tv_like);
            ImageView likeIcon = view.findViewById(R.id.img_like);
            commentNum.setText(String.valueOf(dynamicInfo.getCommentNum()));
            likeNum.setText(String.valueOf(dynamicInfo.getClickLikeNum()));
            if (dynamicInfo.hasClickLike()) {
                likeNum.setTextColor(getColor(R.color.theme_color));
                likeIcon.setImageResource(R.drawable.dynamic_tag_like_select);
            } else {
                likeNum.setTextColor(0xff1a1a1a);
                likeIcon.setImageResource(R.drawable.dynamic_tag_like_not_select);
            }
        }
    }

    private void showProgressDialog(String msg) {
        // Inflating with a non-null root adds the layout to that new LinearLayout and returns it,
        // and that view becomes the dialog content.
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView content = view.findViewById(R.id.tv_content);
        content.setText(msg);
        // Each call replaces the stored dialog, and the reply handlers dismiss whichever one is
        // stored here.
        progressDialog = new Dialog(activity, R.style.DialogStyle);
        progressDialog.setContentView(view);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        progressDialog.onWindowAttributesChanged(params);
        // Tapping outside does not close it, so it stays up until the like reply or failure
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Used by the deferred refresh in onSuccess and onFailure. refreshPending is cleared first, so
     * the reply to the new request is handled normally and does not restart the load again.
     */
    private void reloadFirstPage() {
        refreshPending = false;
        page = 0;
        dynamics.clear();
        dynamicAdapter.notifyDataSetChanged();
        requestDynamics();
    }

    private void requestDynamics() {
        // Set before sending, so the scroll listener and pull to refresh treat a request as out
        // from here on.
        loading = true;
        List<Object> params = new ArrayList<>(7);
        params.add(app.getCurrentUserId());// userId
        params.add(longitude); // longitude
        params.add(latitude); // latitude
        params.add(String.valueOf(page + 1));
        // Page size of 10 posts.
        params.add("10");
        params.add(groupInfo.getGroupId());
        params.add("");
        requestData(403, params);
    }

    // Loads the next page when scrolling down stops near the end of the list
    private class DynamicScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Direction of the most recent vertical movement. A zero dy leaves it unchanged.
         */
        boolean scrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                // Loads when the last visible row is among the final four. With 20 rows, positions
                // 16 to 19 qualify. An upward last scroll or an outstanding request skips the
                // load.
                if (scrollingDown && lastPosition >= itemCount - 4 && !loading) {
                    requestDynamics();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0) scrollingDown = true;
            else if (dy < 0) scrollingDown = false;
        }
    }
}
