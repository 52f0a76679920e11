/*
 * Shows a group's parties in a RecyclerView with pull-to-refresh and paged loading through request
 * 369 (group id, current user id, page number, page size 10). updateTitle uses the "from" argument
 * to decide whether to reload or keep the current list. The loading flag, page counter and parties
 * list are shared by the refresh listener, the scroll listener and the 369 callbacks. loading is
 * set before each request and cleared on success or failure, and page counts the non-empty pages
 * received. Managers get a settings popup to add a party or open their parties, while other
 * members get a direct my-party button.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupPartyAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupPartyFragment extends BaseFragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private GroupPartyAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Blocks overlapping 369 requests: set before each one and cleared in onSuccess and onFailure.
     */
    private boolean loading;
    /**
     * Counts the non-empty pages received since the last reload, so the next scroll asks for page
     * + 1.
     */
    private int page;

    private BaseApplication app;

    private PopupWindow settingPopup;
    private RelativeLayout settingButton, myPartyButton;

    private GroupInfo groupInfo;
    /**
     * The adapter was given this same list, so changing it and then notifying the adapter updates
     * the rows.
     */
    private List<GroupParty> parties = new ArrayList<>();

    /**
     * Static, so it can be set without an instance; the next return from "groupDetail" forces a
     * reload and resets it.
     */
    public static boolean forceRefresh; //从群组详情返回时是否强制刷新
    /**
     * Lets a return from the party detail redraw just that row.
     */
    private int selectedPosition; //已点击的位置

    @Override
    protected void initViews() {

        setTitleHidden(true);
        Guideline guideline = findViewById2(R.id.guide_line_title);
        // The built-in title is hidden, so the guideline is moved down by the title bar height to
        // make room for the layout's own bar.
        guideline.setGuidelineBegin(getTitleView().getTitleBarHeight());

        RelativeLayout backButton = findViewById2(R.id.rl_title_back);
        backButton.setOnClickListener(this);

        settingButton = findViewById2(R.id.rl_title_setting);
        myPartyButton = findViewById2(R.id.rl_title_my_party);
        settingButton.setOnClickListener(this);
        myPartyButton.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(activity);
        adapter = new GroupPartyAdapter(activity, parties);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                selectedPosition = position; //点击的条目
                Bundle bundle = new Bundle();
                bundle.putString("from", "groupParty");
                bundle.putParcelable("groupInfo", groupInfo); //传递群组信息
                bundle.putParcelable("groupParty", parties.get(position)); //传递活动
                activity.openFragment(PartyDetailFragment.class, bundle);
            }
        });
        RecyclerView recyclerView = findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreListener());

        swipeRefresh = findViewById2(R.id.ly_swipe);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A page request still in flight would be appended to the new list.
                if (loading) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // A reload starts from page 0 with an empty list and requests page "1".
                page = 0;
                loading = true;
                parties.clear();
                adapter.notifyDataSetChanged();

                //加载组活动列表数据
                List<Object> content = new ArrayList<>(4);
                content.add(groupInfo.getGroupId());
                content.add(app.getCurrentUserId());
                content.add("1"); //第一页，每页十条
                content.add("10");
                requestData(369, content);
            }
        });

        // app is assigned only here, and the refresh and scroll listeners read it only when they
        // fire later.
        app = (BaseApplication) getApplicationInstance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_party;
    }

    @Override
    public void onSuccess(Message msg) {
        switch(msg.what) {
            case 367:
                // For 367, the server message is shown as a toast.
                showToast((String) ((ApiResponse) msg.obj).getMessage());
                break;

            case 369:
                List<GroupParty> temp = (List<GroupParty>)((ApiResponse)msg.obj).getMessage();
                // A null or empty page leaves page and the list as they are, so the next scroll
                // asks for the same page number again.
                if (temp != null && temp.size() > 0) {
                    // After the first page, page is 1 and the next load asks for "2".
                    page++;
                    parties.addAll(temp);
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                swipeRefresh.setRefreshing(false);
                break;

        }
    }

    @Override
    protected void onFailure(Message msg) {
        // Clearing the flags lets a later pull or scroll retry; page stays unchanged.
        if (msg.what == 369) {
            loading = false;
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        GroupInfo dest = bundle.getParcelable("groupInfo");

        // With no group in the arguments, nothing is updated or loaded.
        if(dest != null) {
            if(dest.hasManagePermission()) { //具备管理权限
                settingButton.setVisibility(View.VISIBLE);
                myPartyButton.setVisibility(View.GONE);
            } else { //普通成员权限
                settingButton.setVisibility(View.GONE);
                myPartyButton.setVisibility(View.VISIBLE);
            }

            String from = bundle.getString("from", "");

            switch (from) {
                // "add" falls through to "myParty": both reload only when wantRefresh is true.
                case "add":     //从活动发布或者我的活动返回，按需刷新数据
                case "myParty":
                    if(!getFragmentArguments().getBoolean("wantRefresh")) {
                        return; //如果不想刷新，直接返回
                    }
                    break;

                case "partyDetail": //来自活动详情，不一定想刷新
                    if(getFragmentArguments().getBoolean("wantRefresh")) {
                        // Only redraws the row at selectedPosition from the entry already held in
                        // parties; no request is sent.
                        adapter.notifyItemChanged(selectedPosition);
                    }
                    return;

                case "groupDetail": { //来自群组详情，不一定想刷新
                    // forceRefresh wins over the same-group check and is reset as soon as it is
                    // used.
                    if (forceRefresh) {
                        forceRefresh = false;
                        break;
                    }

                    // The same group id keeps the current list, while a different group goes on to
                    // reload. Any "from" value not listed here also reloads.
                    if(groupInfo != null && groupInfo.getGroupId().equals(dest.getGroupId())) { //相同的群组
                        return;
                    }
                    break;
                }
            }

            // groupInfo is replaced only on the reload path.
            groupInfo = dest;

            // Setting the refreshing state from code shows the spinner without calling the
            // OnRefreshListener, so the request below is sent only once.
            swipeRefresh.setRefreshing(true);
            //加载组活动列表数据
            page = 0;
            loading = true;
            parties.clear();
            adapter.notifyDataSetChanged();

            List<Object> content = new ArrayList<>(4);
            content.add(groupInfo.getGroupId());
            content.add(app.getCurrentUserId());
            content.add("1"); //第一页，每页十条
            content.add("10");
            requestData(369, content);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_back:
                activity.goBack();
                break;

            case R.id.rl_title_my_party:
                Bundle bundle1 = new Bundle();
                bundle1.putString("from", "partyList");
                bundle1.putParcelable("groupInfo", groupInfo);
                activity.openFragment(PartyListFragment.class, bundle1);
                break;

            case R.id.rl_title_setting:
                // A second tap on the setting button closes the open popup instead of showing it
                // again.
                if(settingPopup != null && settingPopup.isShowing()) {
                    settingPopup.dismiss();
                } else {
                    showSettingPopup();
                }
                break;

        }
    }

    private class LoadMoreListener extends RecyclerView.OnScrollListener {

        /**
         * Keeps the direction of the last nonzero dy; a zero dy leaves it unchanged.
         */
        boolean scrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When scrolling stops, the next page is requested if the last move was downward,
            // nothing is loading and one of the last four items is visible. For example, with 20
            // items, a last visible index of 16 or more triggers it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                //获得最后一个可见条目的索引
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                //获得总的数量
                int totalCount = layoutManager.getItemCount();

                //如果处于下滑，且最后一个可见条目的索引大等于总的数量减4，则加载更多
                if (scrollingDown && lastVisibleItem >= totalCount - 4 && !loading) {
                    loading = true;
                    List<Object> content = new ArrayList<>(4);
                    content.add(groupInfo.getGroupId());
                    content.add(app.getCurrentUserId());
                    content.add(String.valueOf(page + 1));
                    content.add("10");
                    requestData(369, content);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {  //向下滚动
                scrollingDown = true;
            } else if (dy < 0) { //向上滚动
                scrollingDown = false;
            }
        }
    }

    /**
     * The popup is built once and reused; only its position is worked out on every show.
     */
    private void showSettingPopup() {
        if(settingPopup == null) {
            View viewContent = getLayoutInflater().inflate(R.layout.dialog_group_placard_setting, new LinearLayout(activity));

            TextView tvOne = viewContent.findViewById(R.id.tv_one);
            TextView tvTwo = viewContent.findViewById(R.id.tv_two);

            tvOne.setText(getString(R.string.add_party));
            tvTwo.setText(getString(R.string.my_party));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingPopup.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "partyList");
                    bundle.putParcelable("groupInfo", groupInfo); //传递群组信息
                    switch (v.getId()) {
                        case R.id.tv_one:
                            activity.openFragment(GroupPartyReleaseFragment.class, bundle);
                            break;

                        case R.id.tv_two:
                            activity.openFragment(PartyListFragment.class, bundle);
                            break;
                    }
                }
            };
            tvOne.setOnClickListener(listener);
            tvTwo.setOnClickListener(listener);

            settingPopup = new PopupWindow(viewContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The transparent background together with outside-touchable lets a tap outside
            // dismiss the popup.
            settingPopup.setBackgroundDrawable(new ColorDrawable(0));
            settingPopup.setOutsideTouchable(true);
        }

        int marginRight = DensityUtil.dpToPx(activity, 10);
        // The gap is half of the title bar height minus 16sp. For example, a 168 px bar with 16sp
        // = 48 px gives 60, and with a 72 px status bar, marginTop = 48 + 60 + 72 + 30 = 210.
        int settingButtonMargin = (getTitleView().getTitleBarHeight() - DensityUtil.spToPx(activity, 16)) / 2;
        int marginTop = DensityUtil.spToPx(activity, 16) + settingButtonMargin + activity.getStatusBarHeight()
                + settingButtonMargin / 2;

        // Placed from the window's top-end corner, 10dp in from the end edge.
        settingPopup.showAtLocation(settingButton, Gravity.TOP | Gravity.END, marginRight, marginTop);
    }
}
