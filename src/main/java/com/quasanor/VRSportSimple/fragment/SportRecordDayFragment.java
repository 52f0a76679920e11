/*
 * Lists the user's sport records page by page, and tapping a row opens RunningDetailFragment for
 * that record. updateTitle runs only while the static needRefresh flag is set: it clears the list
 * and sends request 301. Its success sends 302 for page 1 of 10, and scrolling near the end sends
 * 302 for the next page. loading blocks overlapping page requests, and pageIndex counts the pages
 * received. Pull-to-refresh opens HomeFragment instead of reloading.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.adapter.SportRecordDayAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.SportRecordItem;
import com.quasanor.VRSportSimple.httpbean.TotalStep;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.quasanor.VRSportSimple.view.MySwipeLayout;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SportRecordDayFragment extends BaseFragment {
    private BaseApplication app;
    /**
     * The adapter shares this list, so it is changed in place and then notified.
     */
    private List<SportRecordItem> records = new ArrayList<>();
    private SportRecordDayAdapter recordAdapter;
    private LinearLayoutManager layoutManager;
    private boolean loading;
    /**
     * Counts the non-empty pages added; the next request asks for pageIndex + 1. For example,
     * after page 1 arrives it is 1, and scrolling asks for "2".
     */
    private int pageIndex;

    /**
     * Static, so other screens can set it to force a reload on the next updateTitle; it is cleared
     * before loading, so each set causes only one load.
     */
    public static boolean needRefresh;

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Message msg) {
        ApiResponse response;
        List<SportRecordItem> recordItems;
        switch (msg.what) {
            case 301:
                response = (ApiResponse) msg.obj;
                TotalStep totalStep = (TotalStep) response.getMessage();
                recordAdapter.setTotalStep(totalStep);
                recordAdapter.notifyDataSetChanged();

                List<Object> param = new ArrayList<>(3);
                param.add(app.getCurrentUserId());
                param.add("1");
                param.add("10");
                requestData(302, param);
                break;
            case 302:
                response = (ApiResponse) msg.obj;
                recordItems = (List<SportRecordItem>) response.getMessage();
                // An empty page leaves pageIndex unchanged, so the next scroll asks for the same
                // page again; loading is released either way.
                if (null != recordItems && recordItems.size() > 0) {
                    records.addAll(recordItems);
                    pageIndex++;
                    recordAdapter.notifyDataSetChanged();
                }
                loading = false;
                break;
        }
    }

    @Override
    public void updateTitle() {
        if (!needRefresh)
            return;

        needRefresh = false;
        // When offline, needRefresh has already been cleared, so nothing loads until it is set
        // again.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            // 先清空数据，并刷新一次
            records.clear();
            pageIndex = 0;
            recordAdapter.setTotalStep(null);
            recordAdapter.notifyDataSetChanged();
            // Stays true across 301 and the chained 302, so scrolling cannot send a page request
            // in between.
            loading = true;

            List<Object> param = new ArrayList<>(1);
            param.add(app.getCurrentUserId());
            requestData(301, param);
        }
    }

    @Override
    protected void onFailure(Message msg) {
        if (msg.what == 301 || msg.what == 302) {
            // Releases loading so a later scroll can retry.
            loading = false;
        }
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);

        layoutManager = new LinearLayoutManager(activity);
        recordAdapter = new SportRecordDayAdapter(activity, records);
        recordAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Adapter positions are offset by one from records, so position 1 maps to
                // records.get(0).
                SportRecordItem item = records.get(position - 1);
                if (null != item) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isToday", false);
                    bundle.putParcelable("SportRecordItem", item);

                    activity.openFragment(RunningDetailFragment.class, bundle);
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recordAdapter);
        recyclerView.addOnScrollListener(new RecordScrollListener());

        MySwipeLayout swipeLayout = (MySwipeLayout) findViewById2(R.id.ly_swipe);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh does not reload here; it returns to HomeFragment with tab 2
                // selected.
                HomeFragment.pendingTab = 2;
                activity.openFragment(HomeFragment.class);
            }
        });

        app = (BaseApplication) activity.getApplication();
        // Set so that the first updateTitle after the views exist loads the list.
        needRefresh = true;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFFAFAFA;
    }

    @Override
    public String getTitle() {
        return getString(R.string.sport_record);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sport_record_day;
    }

    private class RecordScrollListener extends RecyclerView.OnScrollListener {
        boolean scrolledDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // SCROLL_STATE_IDLE: 滚动停止
            // SCROLL_STATE_DRAGGING: 正在被外部拖拽，一般为用户正在用手指滚动
            // SCROLL_STATE_SETTLING: 手指做了抛的动作后（手指离开屏幕前，用力滑了一下），RecyclerView在
            // 惯性作用下继续滚动

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // Example: with 25 items, a last visible position of 21 or more triggers a load,
                // but only after the most recent movement was downward.
                if (scrolledDown && (lastVisibleItem >= totalItemCount - 4)) {
                    if (!loading) {
                        loading = true;

                        List<Object> params = new ArrayList<>(4);
                        params.add(app.getCurrentUserId());
                        params.add(String.valueOf(pageIndex + 1));
                        params.add("10");
                        requestData(302, params);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A zero dy keeps the previous direction.
            if (dy > 0) {
                scrolledDown = true;
            } else if (dy < 0) {
                scrolledDown = false;
            }
        }
    }
}
