/*
 * Lists a group's placards page by page, with pull-to-refresh, loading more on scroll, a settings
 * popup for managers to add placards or enter delete mode, and a confirm dialog for deleting one.
 * List requests use code 360 with the group id, a page number and a page size of 10, tagged with
 * listRequestId. A reload raises that id, so a page still in flight from before is dropped in
 * onSuccess. Deletes use code 359 tagged with deleteRequestId, and pendingDeletes maps each id to
 * the placard sent, so the response removes the right row. On each return, updateTitle reads the
 * "from" argument to choose between no change, a one-row refresh and a full reload.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupPlacardAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupPlacard;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacardListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * settingButton and completeButton are shown one at a time; complete is visible only while the
     * adapter is in delete mode.
     */
    private RelativeLayout settingButton;//设置按钮
    private RelativeLayout completeButton;//完成按钮
    private PopupWindow settingPopup;
    private Dialog deleteDialog;
    private SwipeRefreshLayout swipeRefresh;

    private LinearLayoutManager layoutManager;
    private GroupInfo groupInfo;
    private GroupPlacardAdapter adapter;
    /**
     * Keeps a second load-more from starting while a list request is out; it is set before each
     * list request and cleared in onSuccess or onFailure for code 360.
     */
    private boolean loading;//是否正在加载数据
    private List<GroupPlacard> placards = new ArrayList<>();
    private BaseApplication app;
    /**
     * Number of pages added so far; a reload resets it to 0, and it rises only when a page returns
     * rows, so load-more asks for page + 1.
     */
    private int page;//当前页数
    /**
     * Row opened in the detail screen; only this row is rebound when that screen hands back
     * "wantRefresh".
     */
    private int selectedPosition;//用于单条刷新
    /**
     * Raised for each reload and sent with every list request; load-more reuses the current value
     * so its pages are accepted.
     */
    private int listRequestId;//列表请求序号
    private int deleteRequestId;//删除请求序号
    /**
     * Holds each delete in flight, keyed by its request id, until its response takes it out.
     */
    private final Map<Integer, GroupPlacard> pendingDeletes = new HashMap<>();

    @Override
    public String getTitle() {
        return getString(R.string.group_placard);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_placard;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        Guideline guideline = (Guideline) findViewById2(R.id.guide_line_title);
        guideline.setGuidelineBegin(getTitleView().getTitleBarHeight());

        ((RelativeLayout) findViewById2(R.id.rl_title_back)).setOnClickListener(this);
        settingButton = (RelativeLayout) findViewById2(R.id.rl_title_setting);
        completeButton = (RelativeLayout) findViewById2(R.id.rl_title_complete);
        settingButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(activity);
        // The adapter reads the same placards list, so every change to it here is followed by a
        // notify call.
        adapter = new GroupPlacardAdapter(activity, placards);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Remembered so the return from PlacardDetailFragment can refresh just this row.
                selectedPosition = position;
                Bundle bundle = new Bundle();
                bundle.putString("from", "placard");
                bundle.putParcelable("groupInfo", groupInfo);
                bundle.putParcelable("groupPlacard", placards.get(position));
                activity.openFragment(PlacardDetailFragment.class, bundle);
            }
        });
        adapter.setOnDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showDeleteDialog(position);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new PlacardLoadMoreListener());
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and sets loading before the request so load-more cannot fire
                // during the reload; page "1" is requested while page stays 0 until rows arrive.
                page = 0;
                loading = true;
                placards.clear();
                adapter.notifyDataSetChanged();

                List<Object> params = new ArrayList<>(3);
                params.add(groupInfo.getGroupId());//params[0] groupId
                params.add("1");//params[1] page
                params.add("10");//params[2] num

                listRequestId++;
                sendRequest(360, listRequestId, params);
            }
        });

        // Needed for the current user id in delete requests.
        app = (BaseApplication) getApplicationInstance();
    }

    @Override
    public void updateTitle() {
        GroupInfo newGroupInfo = getFragmentArguments().getParcelable("groupInfo");
        if (newGroupInfo != null) {
            // Each call with group info resets the title buttons: settings only with manage
            // permission, complete hidden.
            settingButton.setVisibility(newGroupInfo.hasManagePermission() ? View.VISIBLE : View.GONE);
            completeButton.setVisibility(View.GONE);
            // A missing "from" is an empty string, which matches no case and so always leads to a
            // full reload.
            String from = getFragmentArguments().getString("from", "");
            switch (from) {
                case "groupDetail":
                    // The same group coming back from the group detail keeps the loaded list as it
                    // is.
                    if (groupInfo != null && groupInfo.getGroupId().equals(newGroupInfo.getGroupId())) {
                        return;
                    }
                    break;
                // A return from PlacardDetailFragment never reloads the list; at most the row at
                // selectedPosition is rebound.
                case "placardDetail":
                    if (getFragmentArguments().getBoolean("wantRefresh")) {
                        //只有帖子有更新的时候单条刷新此帖子
                        adapter.notifyItemChanged(selectedPosition);
                    }
                    return;
                case "add":
                    // A return from "add" reloads only when "wantRefresh" is true.
                    if (!getFragmentArguments().getBoolean("wantRefresh")) {
                        return;
                    }
                    break;
            }
            // Full reload: it also leaves edit mode, and since setRefreshing(true) does not call
            // the refresh listener, the request is sent here.
            groupInfo = newGroupInfo;
            swipeRefresh.setRefreshing(true);

            page = 0;
            loading = true;
            placards.clear();
            adapter.setEditable(false);
            adapter.notifyDataSetChanged();

            List<Object> params = new ArrayList<>();
            params.add(groupInfo.getGroupId());//params[0] groupId
            params.add("1");//params[1] page
            params.add("10");//params[2] num

            listRequestId++;
            sendRequest(360, listRequestId, params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_back:
                activity.goBack();
                break;
            case R.id.rl_title_setting:
                // Shows the popup when it was never built or is hidden, otherwise dismisses it.
                if (settingPopup == null || !settingPopup.isShowing()) {
                    showSettingPopup();
                } else {
                    settingPopup.dismiss();
                }
                break;
            case R.id.rl_title_complete:
                // Leaves delete mode and rebinds every row so each follows the adapter's editable
                // flag again.
                settingButton.setVisibility(View.VISIBLE);
                completeButton.setVisibility(View.GONE);
                adapter.setEditable(false);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                break;
        }
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 360:
                ApiResponse response = (ApiResponse) msg.obj;
                List<GroupPlacard> placardList = (List<GroupPlacard>) response.getMessage();
                // A page requested before the latest reload is dropped.
                if (response.getTimestamp() != listRequestId) {
                    break;
                }
                // A null or empty page leaves page unchanged, so the next load-more asks for the
                // same number again: after one page of 10 rows page is 1, a second call returning
                // no rows keeps it at 1, and the next scroll again requests "2".
                if (placardList != null && placardList.size() > 0) {
                    page++;
                    placards.addAll(placardList);
                    adapter.notifyDataSetChanged();
                }
                // This comes after the staleness check, so a dropped page leaves loading true
                // until the current reload answers.
                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
            case 359:
                ApiResponse apiResponse = (ApiResponse) msg.obj;
                // This static flag on GroupDetailFragment is set for every delete response, before
                // checking whether the row is still listed.
                GroupDetailFragment.reloadPlacard = true;
                //删除请求时传入的请求序号
                GroupPlacard deleted = pendingDeletes.remove((int) apiResponse.getTimestamp());
                // The row is looked up by the placard sent in the request, so earlier removals or
                // a reload do not shift it.
                int position = placards.indexOf(deleted);
                // When indexOf finds no equal placard in the current list, the list and adapter
                // are left unchanged.
                if (position >= 0) {
                    placards.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Besides the removal, the rows from that position to the end are rebound with
                    // their shifted positions.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                }
                break;
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            case 360:
                // A failed page clears loading so a later scroll can try again; page is unchanged.
                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    /**
     * Requests the next page when scrolling settles near the end of the list, but only if the last
     * non-zero scroll step had a positive dy.
     */
    private class PlacardLoadMoreListener extends RecyclerView.OnScrollListener {
        /**
         * Holds the direction of the last non-zero scroll step, true for positive dy; a zero step
         * leaves it as it was.
         */
        boolean scrollingUp = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollingUp = true;
            } else if (dy < 0) {
                scrollingUp = false;
            } else {
                return;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // firstVisibleItem receives the last visible position and lastVisibleItem the item
                // count; with 10 items and position 6 visible last, 6 >= 10 - 4 starts a load.
                int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                int lastVisibleItem = layoutManager.getItemCount();
                if (scrollingUp) {
                    if (firstVisibleItem >= lastVisibleItem - 4 && !loading) {
                        loading = true;
                        List<Object> params = new ArrayList<>();
                        params.add(groupInfo.getGroupId());
                        params.add(String.valueOf(page + 1));
                        params.add("10");
                        // Sent with the current listRequestId rather than a new one, so this page
                        // is kept unless a reload starts first.
                        sendRequest(360, listRequestId, params);
                    }
                }
            }
        }
    }

    private void showSettingPopup() {
        // The popup and its listener are built on the first call and reused afterwards.
        if (settingPopup == null) {
            LinearLayout layout = new LinearLayout(activity);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_group_placard_setting, layout);
            TextView addButton = (TextView) contentView.findViewById(R.id.tv_one);
            TextView deleteButton = (TextView) contentView.findViewById(R.id.tv_two);
            addButton.setText(getString(R.string.add_placard));
            deleteButton.setText(getString(R.string.delete_placard));
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice closes the popup before acting.
                    settingPopup.dismiss();
                    switch (v.getId()) {
                        case R.id.tv_one:
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isAddPlacard", true);
                            bundle.putParcelable("groupInfo", groupInfo);
                            // Opens the edit screen in add mode; a later return carrying "from" =
                            // "add" is handled in updateTitle.
                            activity.openFragment(PlacardEditFragment.class, bundle);
                            break;
                        case R.id.tv_two:
                            //进入删除模式
                            settingButton.setVisibility(View.GONE);
                            completeButton.setVisibility(View.VISIBLE);
                            // Delete mode swaps the title buttons and rebinds every row with the
                            // adapter editable.
                            adapter.setEditable(true);
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            break;
                    }
                }
            };
            addButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
            settingPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            settingPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            settingPopup.setOutsideTouchable(true);
        }
        // The popup sits 10dp from the end edge. Its top lies below the status bar by the 16sp
        // text height plus one and a half paddings, where a padding is half of what the title bar
        // leaves over that text. For example, a 144px title bar and 16sp = 48px give paddingY 48,
        // so y = 48 + 48 + status bar + 24.
        int x = DensityUtil.dpToPx(activity, 10);
        int y = DensityUtil.spToPx(activity, 16);
        int paddingY = (getTitleView().getTitleBarHeight() - y) / 2;
        y = paddingY + y + activity.getStatusBarHeight() + paddingY / 2;
        settingPopup.showAtLocation(settingButton, Gravity.TOP | Gravity.END, x, y);
    }

    private void showDeleteDialog(final int position) {
        // A new content view is inflated on each call so its listener uses this call's position.
        LinearLayout layout = new LinearLayout(activity);
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_notify, layout);
        TextView text = (TextView) contentView.findViewById(R.id.tv_text);
        RelativeLayout confirmButton = (RelativeLayout) contentView.findViewById(R.id.ly_confirm);
        RelativeLayout cancelButton = (RelativeLayout) contentView.findViewById(R.id.ly_cancel);

        text.setText(getString(R.string.sure_to_delete_placard));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteDialog is the field, so this closes the single dialog shared by all calls.
                deleteDialog.dismiss();
                switch (v.getId()) {
                    case R.id.ly_confirm:
                        List<Object> params = new ArrayList<>();
                        // The request carries 1, the current user id, the group id, an empty
                        // string and the placard id, in that order.
                        params.add(1);
                        params.add(app.getCurrentUserId());
                        params.add(groupInfo.getGroupId());
                        params.add("");
                        // The placard is taken from the position captured when the dialog opened;
                        // storing it in pendingDeletes means the response no longer depends on
                        // that position.
                        GroupPlacard placard = placards.get(position);
                        params.add(placard.getPlacardId());

                        deleteRequestId++;
                        pendingDeletes.put(deleteRequestId, placard);
                        sendRequest(359, deleteRequestId, params);
                        break;
                    case R.id.ly_cancel:
                        break;
                }
            }
        };
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
        // The dialog is built and sized once: centred, 80 percent of screenWidth wide (1080px
        // gives 864px), with its height fitting the content.
        if (deleteDialog == null) {
            deleteDialog = new Dialog(activity, R.style.DialogStyle);
            deleteDialog.setContentView(contentView);
            if (deleteDialog.getWindow() != null) {
                deleteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ViewGroup.LayoutParams params = deleteDialog.getWindow().getAttributes();
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) params;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = screenWidth * 8 / 10;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                deleteDialog.onWindowAttributesChanged(layoutParams);
            }
        } else {
            //使用绑定了当前位置的新视图
            deleteDialog.setContentView(contentView);
        }
        deleteDialog.show();
    }
}
