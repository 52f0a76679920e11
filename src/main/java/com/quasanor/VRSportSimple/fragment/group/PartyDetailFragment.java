/*
 * Shows one group party's details and its paged member list, and lets the user join or leave the
 * party. initViews wires the back icon, the join button, the list and swipe refresh. updateTitle
 * then reads the party from the fragment arguments, sets up the join button and loads the first
 * member page. Member pages go out as call 370 tagged with listGeneration, and onSuccess drops any
 * reply whose tag no longer matches, so a reload discards pages still in flight. A join or leave
 * goes out as call 368; its reply flips joinType, adjusts the joined count and reloads the
 * members, and back navigation hands joinChanged to the previous screen.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupPartyDetailAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PartyDetailFragment extends BaseFragment implements View.OnClickListener{

    private GroupParty groupParty;
    private GroupPartyDetailAdapter userAdapter;
    private LinearLayoutManager layoutManager;
    private List<UserInfo> users = new ArrayList<>();
    private TextView joinText;
    private ConstraintLayout joinContainer;
    private SwipeRefreshLayout refreshLayout;

    private BaseApplication application;
    private GroupInfo groupInfo;
    private boolean joinChanged;//标记是否改变了活动的参加状态
    /**
     * Counts member pages appended since the last reset to zero. The next page asked for is
     * pageIndex + 1, and an empty page leaves it unchanged, so the same page is asked for again on
     * the next scroll.
     */
    private int pageIndex;
    /**
     * True while a member page request is outstanding. The scroll listener starts no new request
     * while it is set, and a matching success or any failure of call 370 clears it.
     */
    private boolean loading;
    /**
     * Tag for the current member list. Each reload increments it before sending, while load-more
     * reuses it, so replies sent before the latest reload fail the check in onSuccess.
     */
    private long listGeneration;
    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same bundle onKeyDown builds, so the toolbar icon and the back key
                // report the join change in the same way.
                Bundle bundle = new Bundle();
                bundle.putString("from", "partyDetail");
                bundle.putBoolean("wantRefresh",joinChanged);
                activity.showPreviousFragment(bundle);
                // The flag is cleared after it is handed back, so a later return from this screen
                // reports only changes made since.
                joinChanged = false;
            }
        });
        joinText = (TextView) findViewById2(R.id.tv_join_or_quit);
        joinContainer = (ConstraintLayout) findViewById2(R.id.ly_join_or_quit);
        joinContainer.setOnClickListener(this);
        layoutManager = new LinearLayoutManager(activity);
        userAdapter = new GroupPartyDetailAdapter(activity,users);
        // The introduction screen gets the groupParty that updateTitle read from the arguments.
        userAdapter.setOnPartyIntroduceClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("groupParty",groupParty);
                activity.openFragment(GroupPartyIntroduceFragment.class,bundle);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setAdapter(userAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new UserListScrollListener());
        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over: the counter is zeroed, rows are cleared at once, and page
                // "1" of size "10" is requested under a fresh generation.
                pageIndex = 0;
                loading = true;
                users.clear();
                userAdapter.notifyDataSetChanged();
                List<Object> params = new ArrayList<>(3);
                params.add(groupParty.getPartyId());
                params.add("1");
                params.add("10");
                sendRequest(370,++listGeneration,params);
            }
        });
        application = (BaseApplication) getApplicationInstance();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Message msg) {
        ApiResponse response;
        switch (msg.what){
            case 368:
                response = (ApiResponse) msg.obj;
                showToast((String) response.getMessage());
                // The timestamp carries the joinType that onClick sent: 0 means a leave request
                // went out and 1 means a join.
                if(response.getTimestamp() == 0){
                    joinText.setText(getString(R.string.i_want_join));
                    groupParty.setJoinType(0);
                    groupParty.subtractHasJoinNum();
                }else{
                    joinText.setText(getString(R.string.exit_party));
                    groupParty.setJoinType(1);
                    groupParty.addHasJoinNum();
                }
                // Both flags ask the screens behind this one to reload. joinChanged travels back
                // in the bundle, and forceRefresh is static on GroupPartyFragment.
                joinChanged = true;
                GroupPartyFragment.forceRefresh = true;
                // the member list is reloaded from the first page
                pageIndex = 0;
                loading = true;
                users.clear();
                userAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(true);
                List<Object> params = new ArrayList<>();
                params.add(groupParty.getPartyId());
                params.add("1");
                params.add("10");
                sendRequest(370,++listGeneration,params);
                break;

            case 370:
                response = (ApiResponse) msg.obj;
                // A reply tagged with an older generation belongs to a list that has since been
                // cleared. It is dropped without touching loading or the spinner, because the
                // newer request is still pending.
                if(response.getTimestamp() != listGeneration){
                    break;
                }
                List<UserInfo> userInfos = (List<UserInfo>) response.getMessage();
                // A null or empty page adds nothing and keeps pageIndex, but it still ends the
                // loading state below.
                if(userInfos != null && userInfos.size() > 0){
                    pageIndex++;
                    users.addAll(userInfos);
                    userAdapter.notifyDataSetChanged();
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and returns to the previous screen with the join flag; any
        // other key returns false and is left to other handlers.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Bundle bundle = new Bundle();
            bundle.putString("from", "partyDetail");
            bundle.putBoolean("wantRefresh",joinChanged);
            activity.showPreviousFragment(bundle);
            joinChanged = false;
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // groupInfo is read here only so that onClick can check the user's identity type in the
        // group.
        groupInfo = getFragmentArguments().getParcelable("groupInfo");
        groupParty = getFragmentArguments().getParcelable("groupParty");
        if(groupParty != null){
            // The "groupParty" branch below sets visibility from joinType, and "myParty" does so
            // unless the party has finished. The button is then hidden for the initiator.
            switch (getFragmentArguments().getString("from","")){
                case "groupParty":
                    switch (groupParty.getJoinType()){
                        case 0:
                            joinContainer.setVisibility(View.VISIBLE);
                            joinText.setText(getString(R.string.i_want_join));
                            break;

                        case 1:
                            joinContainer.setVisibility(View.VISIBLE);
                            joinText.setText(getString(R.string.exit_party));
                            break;

                        default:
                            joinContainer.setVisibility(View.GONE);
                            break;
                    }
                    break;

                case "myParty":
                    // A finished party shows no button, whatever its joinType.
                    if(groupParty.hasFinish()){
                        joinContainer.setVisibility(View.GONE);
                        break;
                    }
                    joinContainer.setVisibility(View.VISIBLE);
                    // The container is already visible here, so a joinType other than 0 or 1
                    // leaves the text unchanged, whereas the groupParty branch hides the button in
                    // that case.
                    switch (groupParty.getJoinType()){
                        case 0:
                            joinText.setText(getString(R.string.i_want_join));
                            break;

                        case 1:
                            joinText.setText(getString(R.string.exit_party));
                            break;
                    }
                    break;
            }
            if(groupParty.getInitiatorUserId().equals(application.getCurrentUserId())){
                joinContainer.setVisibility(View.GONE);
            }
            // The adapter gets the party first; then the list is reset and page one is requested
            // under a new generation.
            userAdapter.setGroupParty(groupParty);
            refreshLayout.setRefreshing(true);
            pageIndex = 0;
            loading = true;
            users.clear();
            userAdapter.notifyDataSetChanged();
            List<Object> params = new ArrayList<>(3);
            params.add(groupParty.getPartyId());
            params.add("1");
            params.add("10");
            sendRequest(370,++listGeneration,params);
        }
    }

    @Override
    public void onFailure(Message msg) {
        // Only a failed member page is handled. It ends the loading state so a later scroll can
        // retry, while a failed join request leaves the button as it was.
        switch (msg.what){
            case 370:
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.party_detail);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_party_detail;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xffebebeb;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ly_join_or_quit){
            // An identity type of -1 stops the request and shows a toast instead.
            if(groupInfo.getIdentityType() == -1){
                showToast(getString(R.string.not_member_please_join));
                return;
            }
            List<Object> params;
            long joinType;
            // The request asks for the opposite of the current joinType: "1" to join when it is 0,
            // otherwise "0" to leave. The same value is passed as the tag, so onSuccess knows
            // which of the two happened.
            if(groupParty.getJoinType() == 0){//没加入
                params = new ArrayList<>();
                params.add(groupParty.getPartyId());
                params.add(groupParty.getGroupId());
                params.add(application.getCurrentUserId());
                params.add("1");
                joinType = 1;
            }else{
                params = new ArrayList<>();
                params.add(groupParty.getPartyId());
                params.add(groupParty.getGroupId());
                params.add(application.getCurrentUserId());
                params.add("0");
                joinType = 0;
            }
            sendRequest(368,joinType,params);
        }
    }

    private class UserListScrollListener extends  RecyclerView.OnScrollListener{
        /**
         * Holds the direction of the latest scroll that moved; a dy of 0 keeps the previous value.
         */
        boolean scrollingDown = false;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollingDown = true;
            } else if (dy < 0) {
                scrollingDown = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Load-more is checked only when scrolling stops, and only after a downward scroll,
            // near the end of the list and with no request in flight.
            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                int first = layoutManager.findLastVisibleItemPosition();
                // With getItemCount() at 20 the threshold is 16, so the check passes once
                // findLastVisibleItemPosition() reaches 16.
                int last = layoutManager.getItemCount() - 4;
                if(scrollingDown){
                    if(first >= last && !loading){
                        loading = true;
                        List<Object> params = new ArrayList<>();
                        params.add(groupParty.getPartyId());
                        params.add(String.valueOf(pageIndex+1));
                        params.add("10");
                        // The current generation is reused without incrementing, so this page is
                        // accepted unless a reload starts before it arrives.
                        sendRequest(370,listGeneration,params);
                    }
                }
            }
        }
    }
}
