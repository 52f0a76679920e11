/*
 * Shows a paged sign-in ranking list under a header with the current user's rank, total, name,
 * avatar and sex badge. updateTitle fills the header from shared preferences and calls
 * loadFirstPage, which clears the list and requests page 1 with request code 123 and page size
 * "10". Each answer arrives in onSuccess, which updates the header from the owner entry, appends
 * the page to signList and advances pageIndex. Pull-to-refresh restarts from page 1.
 * ScrollLoadListener asks for the next page when the user scrolls down near the end, and
 * canLoadMore blocks another such request until a non-empty page arrives.
 */
package com.quasanor.VRSportSimple.fragment;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.RankingFindAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.SignlistInfo;
import com.quasanor.VRSportSimple.view.SpaceItemDecoration;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SignRankingFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout backLayout;
    private ImageView headImage;
    private TextView rankText;
    private TextView nameText;
    private TextView signTotalText;
    private ImageView sexImage;
    private LinearLayoutManager layoutManager;
    private RankingFindAdapter adapter;
    /**
     * The same list instance the adapter displays, so it is only cleared or appended to, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private List<SignlistInfo> signList = new ArrayList<>();
    private SharedPreferences prefs;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by loadFirstPage so that onSuccess stops the pull-to-refresh spinner.
     */
    private boolean isRefreshing;
    /**
     * Number of pages received so far; the next page requested is pageIndex + 1.
     */
    private int pageIndex;
    /**
     * Cleared whenever a request is sent and set again only when a page with at least one entry
     * arrives, so an empty page stops further loading.
     */
    private boolean canLoadMore;
    private BaseApplication app;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sign_ranking;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        backLayout = (RelativeLayout) findViewById2(R.id.rl_back);
        backLayout.setOnClickListener(this);
        app = (BaseApplication) activity.getApplication();
        headImage = (ImageView) findViewById2(R.id.img_head);
        rankText = (TextView) findViewById2(R.id.tv_ranking_number);
        signTotalText = (TextView) findViewById2(R.id.tv_sign_total);
        nameText = (TextView) findViewById2(R.id.tv_name);
        sexImage = (ImageView) findViewById2(R.id.iv_sex);
        prefs = getSharedPrefs();


        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        //设置布局管理器
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RankingFindAdapter(activity,signList);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10,0));
        recyclerView.addOnScrollListener(new ScrollLoadListener());

        refreshLayout = (SwipeRefreshLayout)findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what){
            // Matches the request code passed to requestData by loadFirstPage and by the scroll
            // listener, so first and later pages both arrive here.
            case 123:
                ApiResponse response = (ApiResponse) msg.obj;
                SignlistInfo checkOwner = response.getCheckOwner();
                if (checkOwner !=null){
                    // The owner entry is the current user's own standing, shown in the header;
                    // when it is absent, the header keeps its previous values.
                    signTotalText.setText(checkOwner.getTotal()+"天");
                    rankText.setText(checkOwner.getRank());
                }
                List<SignlistInfo> list = (List<SignlistInfo>) response.getMessage();
                if (null != list){
                    for (SignlistInfo info : list){
                        // notifyDataSetChanged runs once per appended entry; because canLoadMore
                        // is set inside the loop, an empty list leaves it false.
                        signList.add(info);
                        adapter.notifyDataSetChanged();
                        canLoadMore = true;
                    }
                    // Advanced once per non-null page, even an empty one, so after the first page
                    // pageIndex is 1 and the next request asks for page "2".
                    pageIndex++;

                }
                // isRefreshing is set for every first-page load, including the one from
                // updateTitle, so the spinner is also cleared on that answer.
                if (isRefreshing){
                    refreshLayout.setRefreshing(false);
                }

                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void updateTitle() {
        activity.loadImage("http://www.server.example/vrbicycle"+prefs.getString("headUrl",""),headImage);
        nameText.setText(prefs.getString("nickname",""));
        // Sex "1" shows the male badge and "2" the female badge; any other value leaves the
        // background unchanged. Activity.getDrawable(int) needs Lollipop, which the TargetApi
        // annotation declares.
        if (prefs.getString("sex","").equals("1")){
            sexImage.setBackground(activity.getDrawable(R.drawable.ranking_tag_male));
        }else if(prefs.getString("sex","").equals("2")){
            sexImage.setBackground(activity.getDrawable(R.drawable.ranking_tag_female));
        }
        loadFirstPage();
    }
    /**
     * Resets the paging state and empties the list before the request, so rows from an earlier
     * load never mix with the new first page.
     */
    private void loadFirstPage() {
        isRefreshing = true;
        canLoadMore = false;
        pageIndex = 0;
        signList.clear();
        adapter.notifyDataSetChanged();
        List<Object> list = new ArrayList<>();
        list.add(app.getCurrentUserId());
        list.add(1);
        list.add("10");
        requestData(123,list);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                activity.goBack();
                break;
        }
    }

    private class ScrollLoadListener extends RecyclerView.OnScrollListener {
        /**
         * Direction of the last nonzero scroll; loading is only triggered after a downward scroll.
         */
        boolean isScrollingDown = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int last = layoutManager.findLastVisibleItemPosition();
                int count = layoutManager.getItemCount();

                // Loads when the last visible row is among the final four. For example, with 10
                // rows, stopping with row index 6 or later visible triggers a request.
                if (isScrollingDown ? (last >= count - 4) : false) {

                    if (canLoadMore) {
                        // Cleared before the request so that repeated idle states cannot send the
                        // same page twice; onSuccess sets it again when the page has entries.
                        canLoadMore = false;
                        List<Object> list = new ArrayList<>();
                        list.add(app.getCurrentUserId());
                        list.add(String.valueOf(pageIndex + 1));
                        list.add("10");
                        requestData(123, list);
                    }

                }

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0) {
                isScrollingDown = true;
            } else if (dy < 0) {
                isScrollingDown = false;
            } else {
                // A zero dy keeps the previous direction.
                return;
            }
        }
    }
}
