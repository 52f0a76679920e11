/*
 * Shows one user's list of entries in a RecyclerView, with a user-info header and a like action on
 * each row. updateTitle empties the list and requests page 1 with request 412. onSuccess appends
 * each returned page and counts pages in pageNo. LoadMoreListener asks for page pageNo + 1 when
 * the user has scrolled down close to the end. The shared loading flag keeps a second page request
 * from starting while one is pending, and onSuccess or onFailure clears it. Each page request also
 * sends the latitude and longitude stored under the same preference keys that LoginFragment
 * writes.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.DynamicAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
* 用户动态界面
*/
public class DynamicListFragment extends BaseFragment {

    private DynamicAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it is only changed in place (clear,
     * addAll) and then followed by a notify call.
     */
    private List<DynamicInfo> dynamics = new ArrayList<>();
    /**
     * Number of non-empty pages received since the last refresh; the next page asked for is pageNo
     * + 1.
     */
    private int pageNo;
    /**
     * True from the moment a 412 request is sent until its success or failure arrives; checked by
     * the scroll listener before it asks for more.
     */
    private boolean loading;
    private LinearLayoutManager layoutManager;
    private String userId;
    /**
     * Entry whose like request is pending; onSuccess finds its current row by looking it up in
     * dynamics.
     */
    private DynamicInfo clickedDynamic;
    private SharedPreferences prefs;
    private final int pageSize = 10;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff5f5f5;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        prefs = getSharedPrefs();
        layoutManager = new LinearLayoutManager(activity);
        adapter = new DynamicAdapter(activity, dynamics);
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An offline tap only shows a toast and sends nothing, so clickedDynamic keeps its
                // old value.
                boolean networkState = NetworkUtil.isNetworkAvailable(activity);
                if (!networkState) {
                    showToast(getString(R.string.please_connect_network));
                    return;
                }

                List<Object> params = new ArrayList<>(2);
                params.add(userId);
                // The like request carries the viewer's id and the clicked entry's id. The reply
                // is matched back to the row through clickedDynamic.
                params.add(dynamics.get(position).getDynamicId());
                // 点赞
                sendRequest(405, position, params);
                clickedDynamic = dynamics.get(position);
            }
        });
        adapter.setFooterClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreListener());
    }

    @Override
    public void updateTitle() {
        // Runs the header update first, so the header refreshes even when offline; the list reload
        // below is skipped in that case and the old rows stay.
        Bundle bundle = getFragmentArguments();
        UserInfo userInfo = bundle.getParcelable("userInfo");
        if (userInfo != null) {
            adapter.setUserInfo(userInfo);
            adapter.notifyItemChanged(0);
        }
        userId = getFragmentArguments().getString("userId", "");

        boolean networkState = NetworkUtil.isNetworkAvailable(activity);
        if (!networkState) {
            return;
        }
        // The rows are cleared before the request so that page 1 replaces the list instead of
        // being appended after old rows.
        dynamics.clear();
        adapter.notifyDataSetChanged();
        pageNo = 0;
        loading = true;
        List<Object> params = new ArrayList<>(5);
        params.add(userId);
        // Page 1 is sent as a literal because pageNo is still 0 here; it becomes 1 only when the
        // reply arrives.
        params.add(1);
        params.add(pageSize);
        params.add(prefs.getString("latitude", ""));
        params.add(prefs.getString("longitude", ""));
        // 动态列表
        requestData(412, params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 412: // 动态列表
                ApiResponse response1 = (ApiResponse) msg.obj;
                List<DynamicInfo> results = (List<DynamicInfo>) response1.getMessage();
                int size = results == null ? 0 : results.size();
                // An empty or null page leaves pageNo unchanged, so the next scroll near the end
                // asks for the same page again.
                if (size > 0) {
                    pageNo++;
                    dynamics.addAll(results);
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                break;

            case 405: // 点赞
                // Returns -1 if a refresh has removed the entry since the click; the like count is
                // then left alone.
                int index = dynamics.indexOf(clickedDynamic);
                if (index < 0) {
                    break;
                }
                clickedDynamic.setClickLikeNum(clickedDynamic.getClickLikeNum() + 1);
                // Adapter position 0 holds the user-info header (see updateTitle), so list index 3
                // is adapter row 4.
                adapter.notifyItemChanged(index + 1);
                break;
        }
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what) {
            case 412:
                loading = false;
                break;
        }
    }

    /**
     * Tracks the last scroll direction and, when scrolling stops after a downward scroll, starts
     * the next page request.
     */
    private class LoadMoreListener extends RecyclerView.OnScrollListener {

        boolean scrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int firstVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int lastVisiblePosition = layoutManager.getItemCount();
                if (scrollingDown) {
                    // With 20 items and the last visible item at position 15, c is 14, and 15 >=
                    // 14 starts a load; at position 10 nothing happens.
                    int c = lastVisiblePosition - 6;
                    if (firstVisiblePosition >= c && !loading) {
                        loading = true;
                        List<Object> params = new ArrayList<>(2);
                        params.add(userId);
                        String pageIndex = String.valueOf(pageNo + 1);
                        params.add(pageIndex);
                        params.add(pageSize);
                        params.add(prefs.getString("latitude", ""));
                        params.add(prefs.getString("longitude", ""));
                        requestData(412, params);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A zero dy leaves the previous direction in place.
            if (dy > 0) {
                scrollingDown = true;
            } else if (dy < 0) {
                scrollingDown = false;
            }
        }
    }
}
