/*
 * Searches groups by the text in the search box and shows them in a paged list that grows as the
 * user scrolls. A search can start from the search icon, the keyboard's search action or a swipe
 * refresh. Each of these resets the page, the list and the keyword, then calls requestGroups,
 * whose reply arrives in onSuccess or onFailure under request code 353. Every path shares the
 * loading and staleReplies fields: starting a search while a request is in flight marks that reply
 * as stale, so it is dropped instead of being mixed into the new list. Clearing the input empties
 * the list the same way.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * 搜索群组
 */

public class GroupSearchFragment2 extends BaseFragment implements View.OnClickListener{

    private EditText searchInput;
    private RelativeLayout clearButton;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private GroupAdapter adapter;
    /**
     * Counts pages already loaded, not the page being asked for: requestGroups sends page + 1, and
     * onSuccess increments it only when a non-empty page comes back.
     */
    private int page;//当前页面
    private boolean loading;//是否正在加载数据
    /**
     * Each in-flight reply that belongs to an abandoned search adds one here. Replies are matched
     * only by count, so the next N replies with code 353 are dropped, whatever their content.
     */
    private int staleReplies;//已作废但尚未返回的请求数

    /**
     * Read once in initViews from shared preferences, as an empty string when nothing was stored,
     * and sent with every search.
     */
    private String longitude;
    private String latitude;
    private String keyword;
    private BaseApplication app;

    private List<GroupInfo> groups = new ArrayList<>();

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back,(View.OnClickListener) null);
        searchInput = (EditText) findViewById2(R.id.edit_text);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        searchInput.setOnEditorActionListener(new SearchEditorActionListener());
        clearButton = (RelativeLayout) findViewById2(R.id.rl_delete);
        clearButton.setOnClickListener(this);
        ImageView searchButton = (ImageView) findViewById2(R.id.img_search);
        searchButton.setOnClickListener(this);


        layoutManager = new LinearLayoutManager(activity);

        adapter = new GroupAdapter(activity,groups);
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The position indexes groups directly, the same list the adapter was built on, so
                // each change to groups is followed by notifyDataSetChanged to keep the two in
                // step.
                bundle.putParcelable("groupInfo",groups.get(position));
                activity.openFragment(GroupDetailFragment.class,bundle);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new SearchScrollListener());


        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh with an empty box is refused, and the spinner the gesture
                // started is stopped at once, since no request will arrive to end it.
                if (TextUtils.isEmpty(searchInput.getText().toString())){
                    refreshLayout.setRefreshing(false);
                    showToast(getString(R.string.please_input_search_group_name));
                    return;
                }
                activity.showLoading();

                // Marks any reply still in flight as stale, so a result for the previous keyword
                // cannot be appended to the list this refresh rebuilds.
                discardPendingRequest();
                page = 0;
                groups.clear();
                adapter.notifyDataSetChanged();
                // The keyword is captured here, not read live in requestGroups, so later
                // scroll-loaded pages keep using the text of the search that produced the list
                // even if the box is edited meanwhile.
                keyword = searchInput.getText().toString();
                requestGroups();
            }
        });

        app = (BaseApplication) activity.getApplication();
        SharedPreferences sp = getSharedPrefs();
        longitude = sp.getString("longitude","");
        latitude = sp.getString("latitude","");
    }


    private void requestGroups(){

        // Set before sending so the scroll listener does not fire a second request for the same
        // page while this one is pending.
        loading = true;

        //参数：用户id，群名称，经度，纬度，关键字，运动类型，得分规则，页数，每页显示数目
        List<Object> numberList = new ArrayList<>(9);
        numberList.add(app.getCurrentUserId());
        numberList.add("");
        numberList.add(longitude);
        numberList.add(latitude);
        numberList.add(keyword);
        numberList.add("");
        numberList.add("0");
        // The server's pages start at 1 while page counts pages loaded, so with two pages shown
        // (page 2) this asks for page 3; the page size is fixed at 10.
        numberList.add(page + 1);
        numberList.add("10");

        requestData(353,numberList);
    }

    /**
     * Only a request that is actually pending is counted, so calling this repeatedly, for example
     * when the box is cleared twice, cannot cause valid replies to be dropped. Setting loading to
     * false lets the caller's new request go out immediately.
     */
    private void discardPendingRequest(){
        if (loading){
            staleReplies++;
            loading = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_search;
    }

    @Override
    public String getTitle() {
        return getString(R.string.search_group);
    }

    @Override
    public void updateTitle() {
        // Clearing the text fires afterTextChanged with an empty string, which also hides the
        // clear button and empties the result list, so the screen starts from a blank search.
        searchInput.setText("");
    }

    @Override
    public void onSuccess(Message message) {
        if (message.what == 353){
            // A stale reply is discarded whether it succeeded or failed. The spinner is stopped
            // only when no newer request is pending; when one is, it keeps spinning until that
            // reply arrives.
            if (staleReplies > 0){
                staleReplies--;
                if (!loading){
                    refreshLayout.setRefreshing(false);
                }
                return;
            }
            ApiResponse response = (ApiResponse) message.obj;
            List<GroupInfo> list = (List<GroupInfo>) response.getMessage();
            // Example: a first search returning 10 groups fills the list and sets page to 1. A
            // later scroll page returning nothing leaves page at 1 without a message, while an
            // empty first page (page still 0) shows the no-results toast.
            if (list != null && list.size() > 0){
                groups.addAll(list);
                adapter.notifyDataSetChanged();
                page++;
            }else {
                if (page == 0){
                    showToast(getString(R.string.no_more_group_data));
                }
            }

            // Cleared after both branches, so an empty page still allows another load-more
            // attempt.
            loading = false;
            refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onFailure(Message message) {
        if (message.what == 353){
            if (staleReplies > 0){
                staleReplies--;
                if (!loading){
                    refreshLayout.setRefreshing(false);
                }
                return;
            }
            // On failure page stays unchanged, so the next scroll load asks for the same page
            // again.
            loading = false;
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_search:
                if (TextUtils.isEmpty(searchInput.getText().toString())){
                    showToast(getString(R.string.please_input_search_group_name));
                    return;
                }
                activity.showLoading();

                discardPendingRequest();
                keyword = searchInput.getText().toString();
                page = 0;
                groups.clear();
                adapter.notifyDataSetChanged();

                // Started by hand here, because unlike the swipe path no gesture has started the
                // spinner.
                refreshLayout.setRefreshing(true);

                requestGroups();
                break;

            case R.id.rl_delete:
                searchInput.setText("");
                break;
        }
    }

    private class SearchTextWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A non-empty box only shows the clear button; no request is sent while typing.
            if (s.length() > 0){
                clearButton.setVisibility(View.VISIBLE);
            }else {
                // An emptied box abandons the current search: its pending reply becomes stale and
                // the list and page are reset, though keyword keeps the last searched text.
                clearButton.setVisibility(View.GONE);
                discardPendingRequest();
                page = 0;
                groups.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class SearchEditorActionListener implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the search action even when the box is empty; any other
            // action returns false and gets the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH){//在搜索框中搜索
                if (TextUtils.isEmpty(searchInput.getText().toString())){
                    showToast(getString(R.string.please_input_search_group_name));
                    return true;
                }
                activity.showLoading();

                discardPendingRequest();
                keyword = searchInput.getText().toString();
                page = 0;
                groups.clear();
                adapter.notifyDataSetChanged();

                refreshLayout.setRefreshing(true);

                requestGroups();
                return true;
            }
            return false;
        }
    }

    private class SearchScrollListener extends RecyclerView.OnScrollListener {

        boolean scrollDown = false;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                // The first value is the last visible adapter position and the second is the total
                // item count. Example: with 20 items, stopping with position 16 or later visible
                // (16 >= 20 - 4) requests the next page, but only if the last movement was
                // downward and nothing is loading.
                int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                int lastVisibleItem = layoutManager.getItemCount();

                if (scrollDown && firstVisibleItem >= lastVisibleItem - 4){
                    if (!loading){
                        requestGroups();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A dy of 0 leaves the previous direction in place, so a stop after a downward fling
            // still counts as downward.
            if (dy > 0){
                scrollDown = true;
            }else if (dy < 0){
                scrollDown = false;
            }
        }

    }
}
