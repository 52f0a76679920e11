/*
 * Shows a paged ranking list for one group, switchable between day, week, month and total ranges,
 * and fetched under request code 371. updateTitle takes the group from the fragment arguments and
 * loads its week ranking. Tab clicks change currentRange, updateTabs moves the highlight from
 * previousRange to it, and requestRankings reloads from the first page. The scroll listener sends
 * the next page itself when the list nears its end. The loading and staleReplies fields are shared
 * by these paths, so a reply for an abandoned range or group is dropped rather than added to the
 * new list.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.RankingAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 排名fragment
 */

public class RankingFragment extends BaseFragment implements View.OnClickListener{


    private TextView dayTab;
    private TextView weekTab;
    private TextView monthTab;
    private TextView totalTab;
    private View dayIndicator;
    private View weekIndicator;
    private View monthIndicator;
    private View totalIndicator;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private RankingAdapter adapter;
    /**
     * Counts pages already shown: requestRankings resets it to 0 and always asks for page 1, the
     * scroll listener asks for page + 1, and onSuccess increments it only on a non-empty reply.
     */
    private int page;//当前页码
    private boolean loading;//是否正在加载数据
    /**
     * Incremented when a reload starts while a request is pending. Each code 371 reply that
     * arrives while it is positive decrements it and is discarded without touching the list or the
     * spinner, since the newer request is still loading.
     */
    private int staleReplies;//已过期但尚未返回的请求数
    private GroupInfo groupInfo;
    private BaseApplication app;

    /**
     * These constant byte values serve both as switch case labels and as the state kept in
     * previousRange and currentRange.
     */
    private final byte dayRange = 1;//日榜
    private final byte weekRange = 2;//周榜
    private final byte monthRange = 3;//月榜
    private final byte totalRange = 4;//总榜
    /**
     * Holds the tab currently highlighted on screen. It is updated only after updateTabs, so
     * updateTabs can still find the tab to grey out.
     */
    private byte previousRange;//之前的榜单类型
    private byte currentRange;//当前榜单类型
    /**
     * Fixed when the views are created and sent with every request, so all pages and ranges are
     * ranked for that day.
     */
    private String date;

    private ArrayList<RankingInfo> rankings = new ArrayList<>();

    /**
     * Maps a range to the name sent to the server; totalRange and any unknown value both fall
     * through to "all".
     */
    private String rangeName(byte range){
        switch (range){
            case dayRange:
                return "day";
            case weekRange:
                return "week";
            case monthRange:
                return "month";
            default:
                return "all";
        }

    }

    /**
     * Greys the previous tab and highlights the current one. When the two are the same, as on
     * first load where both are week, the tab is greyed and then highlighted again, so one tab
     * still ends up highlighted.
     */
    private void updateTabs(){

        switch (previousRange){
            case dayRange:
                dayTab.setTextColor(0xff808080);
                dayIndicator.setVisibility(View.INVISIBLE);
                break;

            case weekRange:
                weekTab.setTextColor(0xff808080);
                weekIndicator.setVisibility(View.INVISIBLE);
                break;

            case monthRange:
                monthTab.setTextColor(0xff808080);
                monthIndicator.setVisibility(View.INVISIBLE);
                break;

            default:
                totalTab.setTextColor(0xff808080);
                totalIndicator.setVisibility(View.INVISIBLE);
                break;
        }

        switch (currentRange){
            case dayRange:
                dayTab.setTextColor(getColor(R.color.theme_color));
                dayIndicator.setVisibility(View.VISIBLE);
                break;

            case weekRange:
                weekTab.setTextColor(getColor(R.color.theme_color));
                weekIndicator.setVisibility(View.VISIBLE);
                break;

            case monthRange:
                monthTab.setTextColor(getColor(R.color.theme_color));
                monthIndicator.setVisibility(View.VISIBLE);
                break;

            default:
                totalTab.setTextColor(getColor(R.color.theme_color));
                totalIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back,(View.OnClickListener) null);
        dayTab = (TextView) findViewById2(R.id.tv_ranking_day);
        weekTab = (TextView) findViewById2(R.id.tv_ranking_week);
        monthTab = (TextView) findViewById2(R.id.tv_ranking_month);
        totalTab = (TextView) findViewById2(R.id.tv_ranking_total);
        dayIndicator = findViewById2(R.id.view_tag_day);
        weekIndicator = findViewById2(R.id.view_tag_week);
        monthIndicator = findViewById2(R.id.view_tag_month);
        totalIndicator = findViewById2(R.id.view_tag_total);
        dayTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        totalTab.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(activity);
        adapter = new RankingAdapter(activity,rankings);
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RankingScrollListener());

        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRankings();
            }
        });
        // Both start at week, so the first updateTabs call has a matching previous tab to clear.
        currentRange = previousRange = weekRange;
        date = DateUtil.formatCurrentTime("yyyy-MM-dd");
        app = (BaseApplication) getApplicationInstance();
    }

    private void requestRankings(){
        // Every call restarts from the first page and clears the list before sending, whether it
        // comes from a tab change, a new group or a pull-to-refresh.
        page = 0;
        // A request still pending belongs to the old range or group; its reply is dropped.
        if (loading){
            staleReplies++;
        }
        // Loading stays true across the new request, so when the stale reply is dropped the
        // spinner keeps running for the current one.
        loading = true;
        rankings.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        List<Object> params = new ArrayList<>(8);
        params.add(app.getCurrentUserId());//用户id
        params.add(date);//当前时间
        params.add(rangeName(currentRange));//排行榜名称
        params.add("1");//当前页面
        params.add("10");//显示数目
        params.add(groupInfo.getGroupSportType());//运动类型
        // The query type follows the sport type: sport type 0 sends 1 and any other sends 2, the
        // same test that picks step mode in the adapter.
        params.add(groupInfo.getGroupSportType() == 0 ? 1 : 2);//查询类型
        params.add(groupInfo.getGroupId());//群组id
        requestData(371,params);
    }

    @Override
    protected int getBackgroundColor() {
        return 0xfff5f5f5;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_ranking;
    }

    @Override
    public String getTitle() {
        return getString(R.string.ranking_list);
    }

    @Override
    public void updateTitle() {
        // If the arguments hold the same group id as the group already loaded, the list and the
        // selected tab are kept instead of reloaded.
        GroupInfo groupInfo = getFragmentArguments().getParcelable("groupInfo");
        if (groupInfo == null){
            return;
        }
        if (this.groupInfo != null && this.groupInfo.getGroupId().equals(groupInfo.getGroupId())){
            return;
        }
        this.groupInfo = groupInfo;
        adapter.setStepMode(this.groupInfo.getGroupSportType() == 0);
        // A different group always opens on the week tab, whatever tab was selected for the
        // previous group.
        currentRange = weekRange;
        updateTabs();
        requestRankings();
        previousRange = currentRange;
    }

    @Override
    public void onSuccess(Message message) {
        if (message.what == 371){
            if (staleReplies > 0){
                staleReplies--;
                return;
            }
            ApiResponse response  = (ApiResponse) message.obj;
            List<RankingInfo> list = (List<RankingInfo>) response.getMessage();
            // Example: a first reply with 10 entries sets page to 1, so the next scroll load asks
            // for page "2"; an empty reply adds nothing and leaves page unchanged.
            if (list != null && list.size() > 0){
                page++;
                rankings.addAll(list);
                adapter.notifyDataSetChanged();
            }
            loading = false;
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onFailure(Message message) {
        if (message.what == 371){
            if (staleReplies > 0){
                staleReplies--;
                return;
            }
            loading = false;
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_ranking_day:
                // Clicking the tab already selected returns before any reload, so the list is not
                // cleared and no request is sent.
                if (currentRange == dayRange){
                    return;
                }
                currentRange = dayRange;
                break;

            case R.id.tv_ranking_week:
                if (currentRange == weekRange){
                    return;
                }
                currentRange = weekRange;
                break;

            case R.id.tv_ranking_month:
                if (currentRange == monthRange){
                    return;
                }
                currentRange = monthRange;
                break;

            case R.id.tv_ranking_total:
                if (currentRange == totalRange){
                    return;
                }
                currentRange = totalRange;
                break;

            default:
                return;

        }
        // updateTabs runs before previousRange is overwritten, because it reads previousRange to
        // find the tab to grey out.
        updateTabs();
        requestRankings();
        previousRange = currentRange;
    }

    private class RankingScrollListener extends RecyclerView.OnScrollListener {

        boolean scrollDown = false;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                // The first value is the last visible position and the second is the item count.
                // Example: with 10 rankings loaded, the next page is requested once position 6 or
                // later is visible after a downward scroll stops.
                int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                int lastVisibleItem = layoutManager.getItemCount();

                if (scrollDown && firstVisibleItem >= lastVisibleItem - 4){
                    if (!loading){
                        // Unlike requestRankings, this neither clears the list nor resets page;
                        // the reply is appended, and page advances only when it is non-empty.
                        loading = true;

                        List<Object> params = new ArrayList<>(8);
                        params.add(app.getCurrentUserId());//用户id
                        params.add(date);//当前时间
                        params.add(rangeName(currentRange));//排行榜名称
                        params.add(String.valueOf(page + 1));//当前页面
                        params.add("10");//显示数目
                        params.add(groupInfo.getGroupSportType());//运动类型
                        params.add(groupInfo.getGroupSportType() == 0 ? 1 : 2);//查询类型
                        params.add(groupInfo.getGroupId());//群组id
                        requestData(371,params);

                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A dy of 0 keeps the last direction, so stopping after a downward scroll still allows
            // a load-more.
            if (dy > 0){
                scrollDown = true;
            }else if (dy < 0){
                scrollDown = false;
            }
        }

    }

}
