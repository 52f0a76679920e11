/*
 * Shows a paged list of groups filtered by one of three tabs and one of three group types, with
 * pull to refresh and loading of further pages on scroll. requestGroups sends request 353 with the
 * user, location, group type, tab code and next page number, and onSuccess appends the reply and
 * advances page. Choosing a tab or a type restyles the old and new choices, clears the list and
 * restarts from page 1. The loading flag stops the scroll listener from requesting while a page is
 * out. The header icons open the two search screens or a dialog that leads to group creation.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseFragment implements View.OnClickListener {

    private BaseApplication app;
    private Dialog dialog;

    private String longitude;
    private String latitude;

    private List<GroupInfo> groups = new ArrayList<>();
    private GroupAdapter groupAdapter;
    private LinearLayoutManager layoutManager;

    private TextView sportTab;
    private TextView nearTab;
    private TextView hotTab;
    /**
     * These tab codes are compile-time constants, so selectTab can use them as case labels. They
     * are also sent as the tab filter in requestGroups.
     */
    private final byte sportTabCode = 1;
    private final byte nearTabCode = 2;
    private final byte hotTabCode = 3;
    /**
     * Tab highlighted before a change. selectTab resets that tab's style before highlighting the
     * new one.
     */
    private byte lastTab;
    /**
     * Tab sent with requests. onClick also uses it to ignore taps on the tab that is already
     * active.
     */
    private byte currentTab;

    private TextView runTypeText;
    private TextView ridingTypeText;
    private TextView rowingTypeText;
    private ImageView runIcon;
    private ImageView ridingIcon;
    private ImageView rowingIcon;

    /**
     * Pages already appended. Requests ask for page + 1.
     */
    private int page;
    /**
     * Set to 0x00, 0x01 or 0x02 by the run, riding and rowing icons in onClick, and sent with each
     * request. It starts at 0x00, as does lastGroupType.
     */
    private byte groupType;
    private byte lastGroupType;

    private boolean loading;
    /**
     * Static flag set outside this class. updateTitle reads and clears it.
     */
    public static boolean needReload;

    private SwipeRefreshLayout swipeLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group;
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        Guideline titleBorder = (Guideline) findViewById2(R.id.guide_line_title);
        // Places the guideline at the title bar's height, so that height is still reserved
        // although the title is hidden.
        titleBorder.setGuidelineBegin(getTitleView().getTitleBarHeight());
        ImageView searchGroup = (ImageView) findViewById2(R.id.img_search_group);
        ImageView createGroup = (ImageView) findViewById2(R.id.img_create_group);
        LinearLayout hasJoinGroup = (LinearLayout) findViewById2(R.id.ll_has_join_group);
        searchGroup.setOnClickListener(this);
        createGroup.setOnClickListener(this);
        hasJoinGroup.setOnClickListener(this);
        sportTab = (TextView) findViewById2(R.id.tv_sport_group);
        nearTab = (TextView) findViewById2(R.id.tv_near_group);
        hotTab = (TextView) findViewById2(R.id.tv_hot_group);
        runTypeText = (TextView) findViewById2(R.id.tv_run_group);
        ridingTypeText = (TextView) findViewById2(R.id.tv_riding_group);
        rowingTypeText = (TextView) findViewById2(R.id.tv_rowing_group);
        runIcon = (ImageView) findViewById2(R.id.img_run_group);
        ridingIcon = (ImageView) findViewById2(R.id.img_riding_group);
        rowingIcon = (ImageView) findViewById2(R.id.img_rowing_group);
        sportTab.setOnClickListener(this);
        nearTab.setOnClickListener(this);
        hotTab.setOnClickListener(this);
        runIcon.setOnClickListener(this);
        ridingIcon.setOnClickListener(this);
        rowingIcon.setOnClickListener(this);
        layoutManager = new LinearLayoutManager(activity);
        groupAdapter = new GroupAdapter(activity, groups);
        groupAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The tapped group is passed whole to the detail screen under "groupInfo".
                bundle.putParcelable("groupInfo", groups.get(position));
                activity.openFragment(GroupDetailFragment.class, bundle);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(groupAdapter);
        recyclerView.addOnScrollListener(new GroupScrollListener());
        swipeLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeLayout.setColorSchemeResources(R.color.theme_color);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Raises GroupDetailFragment's static forceRefresh flag, then discards loaded
                // groups and fetches page 1. This path starts a request without checking loading.
                GroupDetailFragment.forceRefresh = true;
                groups.clear();
                groupAdapter.notifyDataSetChanged();
                page = 0;
                requestGroups();
            }
        });
        // Sport is the starting tab, so the first selectTab call resets the sport tab's style.
        lastTab = sportTabCode;
        currentTab = sportTabCode;
        app = (BaseApplication)getApplicationInstance();
        SharedPreferences preferences = getSharedPrefs();
        longitude = preferences.getString("longitude", "");
        latitude = preferences.getString("latitude", "");
        // The first page is requested at once, and the spinner shows until onSuccess or onFailure
        // hides it.
        swipeLayout.setRefreshing(true);
        requestGroups();
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 353:
                ApiResponse response = (ApiResponse)msg.obj;
                List<GroupInfo> list = (List<GroupInfo>) response.getMessage();
                // A null or empty page leaves page as it is, so the next scroll asks for the same
                // page again.
                if (list != null && list.size() > 0) {
                    groups.addAll(list);
                    groupAdapter.notifyDataSetChanged();
                    page++;
                }
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public void updateTitle() {
        // The flag is cleared even while a load is running. In that case no reload starts.
        if (needReload) {
            needReload = false;
            GroupDetailFragment.forceRefresh = true;
            if (!loading) {
                swipeLayout.setRefreshing(true);
                groups.clear();
                groupAdapter.notifyDataSetChanged();
                page = 0;
                requestGroups();
            }
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            case 353:
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public String getTitle() {
        // Empty because the title bar is hidden in initViews.
        return "";
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    private void selectTab(byte currentTab) {
        // Only the previously highlighted tab is reset, since no other tab can carry the selected
        // style.
        switch (lastTab) {
            case sportTabCode:
                sportTab.setTextSize(17);
                sportTab.setTextColor(0xffc8c8c8);
                break;
            case nearTabCode:
                nearTab.setTextSize(17);
                nearTab.setTextColor(0xffc8c8c8);
                break;
            case hotTabCode:
                hotTab.setTextSize(17);
                hotTab.setTextColor(0xffc8c8c8);
                break;
        }
        this.currentTab = currentTab;
        lastTab = currentTab;
        switch (currentTab) {
            case sportTabCode:
                sportTab.setTextSize(18);
                sportTab.setTextColor(0xff383838);
                break;
            case nearTabCode:
                nearTab.setTextSize(18);
                nearTab.setTextColor(0xff383838);
                break;
            case hotTabCode:
                hotTab.setTextSize(18);
                hotTab.setTextColor(0xff383838);
                break;
        }
        // Every filter change discards loaded groups and restarts at page 1. The spinner stays
        // until the reply handler hides it.
        groups.clear();
        groupAdapter.notifyDataSetChanged();
        page = 0;
        swipeLayout.setRefreshing(true);
        requestGroups();
    }

    private void selectGroupType(byte groupType) {
        // Resets the previously chosen type to the unselected colour and background before the new
        // one is marked.
        switch (lastGroupType) {
            case 0x00:
                runTypeText.setTextColor(0xffc7c7c7);
                runIcon.setImageResource(R.drawable.group_bg_type_no_select);
                break;
            case 0x01:
                ridingTypeText.setTextColor(0xffc7c7c7);
                ridingIcon.setImageResource(R.drawable.group_bg_type_no_select);
                break;
            case 0x02:
                rowingTypeText.setTextColor(0xffc7c7c7);
                rowingIcon.setImageResource(R.drawable.group_bg_type_no_select);
                break;
        }
        this.groupType = groupType;
        lastGroupType = groupType;
        switch (groupType) {
            case 0x00:
                runTypeText.setTextColor(0xffffffff);
                runIcon.setImageResource(R.drawable.group_bg_type_select);
                break;
            case 0x01:
                ridingTypeText.setTextColor(0xffffffff);
                ridingIcon.setImageResource(R.drawable.group_bg_type_select);
                break;
            case 0x02:
                rowingTypeText.setTextColor(0xffffffff);
                rowingIcon.setImageResource(R.drawable.group_bg_type_select);
                break;
        }
        groups.clear();
        groupAdapter.notifyDataSetChanged();
        page = 0;
        swipeLayout.setRefreshing(true);
        requestGroups();
    }

    private void requestGroups() {
        loading = true;
        List<Object> params = new ArrayList<>(9);
        params.add(app.getCurrentUserId());// userId
        params.add("");
        params.add(longitude);// longitude
        params.add(latitude);// latitude
        params.add("");
        params.add(groupType);// groupType
        params.add(currentTab);
        // With one page loaded, page is 1 and this asks for page 2. Unlike the other values, it is
        // added as an Integer rather than a String.
        params.add(page + 1);
        // Page size of 10 groups.
        params.add("10");
        requestData(353, params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search_group:
                activity.openFragment(GroupSearchFragment2.class);
                break;
            case R.id.img_create_group:
                showCreateGroupDialog();
                break;
            case R.id.ll_has_join_group:
                activity.openFragment(GroupSearchFragment.class);
                break;
            case R.id.tv_sport_group:
                // Taps on the tab or type already active return early, so the list is not cleared
                // and reloaded for nothing.
                if (currentTab == sportTabCode) return;
                selectTab(sportTabCode);
                break;
            case R.id.tv_near_group:
                if (currentTab == nearTabCode) return;
                selectTab(nearTabCode);
                break;
            case R.id.tv_hot_group:
                if (currentTab == hotTabCode) return;
                selectTab(hotTabCode);
                break;
            case R.id.img_run_group:
                if (groupType == 0x00) return;
                selectGroupType((byte)0x00);
                break;
            case R.id.img_riding_group:
                if (groupType == 0x01) return;
                selectGroupType((byte)0x01);
                break;
            case R.id.img_rowing_group:
                if (groupType == 0x02) return;
                selectGroupType((byte)0x02);
                break;
        }
    }

    private void showCreateGroupDialog() {
        // The inflated layout is added to a new LinearLayout, which is returned and used as the
        // dialog content.
        View view = getLayoutInflater().inflate(R.layout.dialog_group_create_notify, new LinearLayout(activity));
        ImageView confirm = view.findViewById(R.id.img_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned before show, so it is set by the time the confirm icon can be
                // tapped.
                dialog.dismiss();
                activity.openFragment(GroupCreateFirstFragment.class);
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // 80% of the screen width in whole pixels. On a 1080-pixel-wide screen, 8 * 1080 / 10 =
        // 864. Multiplying first avoids losing the fraction to integer division.
        params.width = 8 * metrics.widthPixels / 10;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
    }

    // Loads the next page when scrolling down stops near the end of the list
    private class GroupScrollListener extends RecyclerView.OnScrollListener {
        boolean scrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                // Same rule as the post list: the last visible row must be within the final four,
                // the last scroll must have moved down and no request may be out. With 10 groups,
                // positions 6 to 9 qualify.
                if (scrollingDown && lastPosition >= itemCount - 4 && !loading) {
                    requestGroups();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Records only the vertical direction. A zero dy keeps the previous value.
            if (dy > 0) scrollingDown = true;
            else if (dy < 0) scrollingDown = false;
        }
    }
}
