/*
 * Shows a step-count leaderboard for day, week, month or all-time periods, with the current user's
 * own rank and step total in a header above a paged list. initViews wires the tabs, list and swipe
 * refresh, then requests the first week page. Tab clicks and pull-to-refresh go through
 * requestRanking, which empties the list and asks for page 1, while the scroll listener asks for
 * later pages near the bottom. Every request uses code 300 and carries the period type, and
 * onSuccess drops any reply whose timestamp no longer matches the selected period. The loading
 * flag makes refresh and scroll paging skip a request while one is pending, and userShown fills
 * the header only once per reset.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.RankingAdapter2;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.RankingInfo;
import com.quasanor.VRSportSimple.httpbean.UserInfo;
import com.solrolin.framework.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RankingFragment extends BaseFragment implements View.OnClickListener {
    private ImageView topBgImage, headImage, crownImage;
    private TextView rankingText, dayTab, weekTab, monthTab, totalTab, nicknameText, stepCountText, stepUnitText;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences prefs;
    /**
     * selectedTab is the tab last drawn as active and rankType is the period now requested;
     * updateTabStyles greys the first and highlights the second, so selectedTab must be brought in
     * line only after styling.
     */
    private byte selectedTab, rankType;
    private BaseApplication app;
    private RankingAdapter2 adapter;
    /**
     * Period codes are passed to sendRequest beside each request and compared in onSuccess with
     * the reply's getTimestamp().
     */
    private final byte dayType = 1, weekType = 2, monthType = 3, totalType = 4;
    private List<RankingInfo> rankingList = new ArrayList<>();
    /**
     * Formatted once in initViews, so the date sent with every request stays the same for the
     * fragment's lifetime even after midnight.
     */
    private String today;
    private boolean loading, userShown;

    /**
     * 获取周期名称
     */
    private String periodName(byte tabType) {
        // Any code other than day, week or month, including totalType, maps to "all", which is
        // sent as the third request parameter.
        switch (tabType) {
            case dayType:
                return "day";
            case weekType:
                return "week";
            case monthType:
                return "month";
            default:
                return "all";
        }
    }

    /**
     * The default branches mean totalType and any unknown value share the total-tab styling and
     * header background.
     */
    private void updateTabStyles() {
        switch (selectedTab) {
            case dayType:
                dayTab.setTextColor(0xFF808080);
                break;
            case weekType:
                weekTab.setTextColor(0xFF808080);
                break;
            case monthType:
                monthTab.setTextColor(0xFF808080);
                break;
            default:
                totalTab.setTextColor(0xFF808080);
                break;
        }
        switch (rankType) {
            case dayType:
                dayTab.setTextColor(0xFFFFFFFF);
                topBgImage.setImageResource(R.drawable.ranking_bg_title_day);
                break;
            case weekType:
                weekTab.setTextColor(0xFFFFFFFF);
                topBgImage.setImageResource(R.drawable.ranking_bg_title_week);
                break;
            case monthType:
                monthTab.setTextColor(0xFFFFFFFF);
                topBgImage.setImageResource(R.drawable.ranking_bg_title_month);
                break;
            default:
                totalTab.setTextColor(0xFFFFFFFF);
                topBgImage.setImageResource(R.drawable.ranking_bg_title_total);
                break;
        }
    }

    // 请求排行榜
    private void requestRanking() {
        // Clearing first makes the list show empty while waiting and restarts the scroll
        // listener's page count from zero.
        rankingList.clear();
        adapter.notifyDataSetChanged();
        userShown = false;
        loading = true;
        // Parameter order is user id, date, period name, page number as a String, page size 10 as
        // an Integer; the scroll listener builds the same list.
        ArrayList<Object> paramsList = new ArrayList<>(5);
        paramsList.add(app.getCurrentUserId());
        paramsList.add(today);
        paramsList.add(periodName(rankType));
        paramsList.add("1");
        paramsList.add(10);
        // 300 is the code onSuccess and onFailure switch on; rankType travels along so a stale
        // reply can be recognised.
        sendRequest(300, rankType, paramsList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ranking;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFFAFAFA;
    }

    @Override
    protected void initViews() {
        topBgImage = (ImageView) findViewById2(R.id.img_top_bg);
        headImage = (ImageView) findViewById2(R.id.img_head);
        crownImage = (ImageView) findViewById2(R.id.img_crown);
        rankingText = (TextView) findViewById2(R.id.tv_ranking);
        dayTab = (TextView) findViewById2(R.id.tv_ranking_day);
        weekTab = (TextView) findViewById2(R.id.tv_ranking_week);
        monthTab = (TextView) findViewById2(R.id.tv_ranking_month);
        totalTab = (TextView) findViewById2(R.id.tv_ranking_total);
        nicknameText = (TextView) findViewById2(R.id.tv_nickname);
        stepCountText = (TextView) findViewById2(R.id.tv_step_count);
        stepUnitText = (TextView) findViewById2(R.id.tv_step_unit);

        dayTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        totalTab.setOnClickListener(this);

        adapter = new RankingAdapter2(activity, rankingList);
        layoutManager = new LinearLayoutManager(activity);

        final RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());

        swipeLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeLayout.setColorSchemeResources(R.color.theme_color);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a request is pending the pull only stops the spinner, so two first-page
                // replies cannot both append to the list.
                if (loading) {
                    swipeLayout.setRefreshing(false);
                    return;
                }
                requestRanking();
            }
        });

        // Both start equal, so the first tab change greys the week tab.
        selectedTab = weekType;
        rankType = weekType;
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis()));
        prefs = getSharedPrefs();
        // Set before the first request so the scroll listener and pull-to-refresh do not start
        // another one.
        loading = true;
        app = (BaseApplication) activity.getApplication();
        // Same parameters as requestRanking, but without clearing the list or resetting userShown,
        // which both still hold their initial values here.
        List<Object> paramsList = new ArrayList<>(5);
        paramsList.add(app.getCurrentUserId());
        paramsList.add(today);
        paramsList.add(periodName(rankType));
        paramsList.add("1");
        paramsList.add(10);
        sendRequest(300, rankType, paramsList);
    }

    @Override
    public void onClick(View view) {
        // Clicking the period that is already active returns without a request; ids other than the
        // four tabs are ignored.
        switch (view.getId()) {
            case R.id.tv_ranking_day:
                if (rankType == dayType) {
                    return;
                } else {
                    rankType = dayType;
                }
                break;
            case R.id.tv_ranking_week:
                if (rankType == weekType) {
                    return;
                } else {
                    rankType = weekType;
                }
                break;
            case R.id.tv_ranking_month:
                if (rankType == monthType) {
                    return;
                } else {
                    rankType = monthType;
                }
                break;
            case R.id.tv_ranking_total:
                if (rankType == totalType) {
                    return;
                } else {
                    rankType = totalType;
                }
                break;
            default:
                return;
        }
        // updateTabStyles reads the old selectedTab to grey it, so selectedTab is updated only
        // afterwards. Tab changes do not check loading; a late reply for the previous period is
        // dropped by the timestamp check.
        updateTabStyles();
        requestRanking();
        selectedTab = rankType;
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what) {
            case 300: {
                ApiResponse result = (ApiResponse) msg.obj;
                // A reply for a period that is no longer selected is dropped.
                if (result.getTimestamp() != rankType) {
                    break;
                }
                // Only the first accepted page after a reset fills the header; later pages just
                // append rows.
                if (!userShown) { // 显示用户步数等数据
                    UserInfo info = result.getUser();
                    // A null user id means the user has no entry for this period, so the header
                    // shows "--" and zero steps.
                    if (info.getUserId() == null) {
                        crownImage.setVisibility(View.INVISIBLE);
                        rankingText.setVisibility(View.VISIBLE);
                        rankingText.setText("--");
                        stepCountText.setText("0");
                        stepUnitText.setText(getString(R.string.step_unit));
                    } else {
                        // Ranks 1 to 3 show a crown image in place of the number.
                        switch (info.getRownum()) {
                            case 1:
                                rankingText.setVisibility(View.INVISIBLE);
                                crownImage.setVisibility(View.VISIBLE);
                                crownImage.setImageResource(R.drawable.ranking_tag_crown_1);
                                break;
                            case 2:
                                rankingText.setVisibility(View.INVISIBLE);
                                crownImage.setVisibility(View.VISIBLE);
                                crownImage.setImageResource(R.drawable.ranking_tag_crown_2);
                                break;
                            case 3:
                                rankingText.setVisibility(View.INVISIBLE);
                                crownImage.setVisibility(View.VISIBLE);
                                crownImage.setImageResource(R.drawable.ranking_tag_crown_3);
                                break;
                            default:
                                crownImage.setVisibility(View.INVISIBLE);
                                rankingText.setVisibility(View.VISIBLE);
                                rankingText.setText(String.valueOf(info.getRownum()));
                                break;
                        }
                        // Above 10000 the total is shown in units of ten thousand with two
                        // decimals: 123456 becomes 12.35 with the big unit. Exactly 10000 stays
                        // "10000".
                        if (info.getTotalStepCount() > 10000) {
                            stepCountText.setText(String.format(Locale.getDefault(), "%.2f", (float) info.getTotalStepCount() / 10000));
                            stepUnitText.setText(getString(R.string.step_unit_big));
                        } else {
                            stepCountText.setText(String.valueOf(info.getTotalStepCount()));
                            stepUnitText.setText(getString(R.string.step_unit));
                        }
                    }
                    userShown = true;
                }
                // Appends into the same list object the adapter was built with, so notifying the
                // adapter is enough to show the new rows.
                rankingList.addAll((Collection<RankingInfo>) result.getMessage());
                adapter.notifyDataSetChanged();
                // Clearing loading lets the next scroll or refresh send a request.
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
            }
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            // Only the flag and spinner are reset; rows already loaded stay, so scrolling to the
            // bottom again retries the page.
            case 300:
                loading = false;
                swipeLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // An empty stored value leaves the current image and name untouched; a stored head path is
        // appended to the server base address before loading.
        String headUrl = prefs.getString("headUrl", "");
        if (!headUrl.equals("")) {
            headUrl = "http://www.fitness-app.example/vrbicycle" + headUrl;
            activity.loadImage(headUrl, headImage);
        }
        String nickname = prefs.getString("nickname", "");
        if (!nickname.equals("")) {
            nicknameText.setText(nickname);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.ranking_list);
    }

    // 滑到接近底部时加载下一页
    private class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Set true when the last scroll delta moved toward the end of the list (dy > 0) and false
         * when it moved back; a zero delta keeps the previous value.
         */
        boolean scrollUp = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollUp = true;
            } else if (dy < 0) {
                scrollUp = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Paging is checked only when scrolling stops, and only after scrolling toward the
            // end.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int position = layoutManager.findLastVisibleItemPosition();
                int target = layoutManager.getItemCount();
                if (!scrollUp) {
                    return;
                }
                // Loads when the last visible row is within four of the end: with 20 items the
                // target is 16, so position 16 or later triggers.
                target -= 4;
                if (position < target) {
                    return;
                }
                if (loading) {
                    return;
                }
                // Pages already loaded, rounded up: 20 rows give 2 and request page "3", 25 rows
                // give 3 and request page "4".
                int currentPage = rankingList.size() % 10 == 0 ? rankingList.size() / 10 : rankingList.size() / 10 + 1;
                loading = true;
                ArrayList<Object> paramsList = new ArrayList<>(5);
                paramsList.add(app.getCurrentUserId());
                paramsList.add(today);
                paramsList.add(periodName(rankType));
                paramsList.add(String.valueOf(currentPage + 1));
                paramsList.add(10);
                sendRequest(300, rankType, paramsList);
            }
        }
    }
}
