/*
 * Root screen that hosts five bottom tabs, each backed by a child fragment, with the sport tab at
 * index 2 as the start and the back-key target. The tags in tabTags follow the order the tabs are
 * added. currentTabIndex tracks which indicator is drawn as selected, so onTabChanged can restore
 * the previous one before highlighting the new one. updateTitle and hideKeyboard pass the call on
 * only to the child fragment of the current tab. The static pendingTab lets other code choose the
 * tab that the next updateTitle switches to. The tab host is published to the application while
 * this fragment exists.
 */
package com.quasanor.VRSportSimple.fragment;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.fragment.group.GroupListFragment;
import com.quasanor.VRSportSimple.view.MyFragmentTabHost;
import com.solrolin.framework.BaseFragment;

public class HomeFragment extends BaseFragment implements TabHost.OnTabChangeListener {
    /**
     * Tab index set by other code and applied, then reset to -1, by the next updateTitle; any
     * negative value means no pending switch.
     */
    public static int pendingTab = -1;
    /**
     * Index of the indicator currently drawn as selected; it must change with every tab switch, or
     * onTabChanged greys the wrong indicator.
     */
    private int currentTabIndex;
    private MyFragmentTabHost tabHost;
    private BaseApplication application;
    /**
     * Tags in tab order: index i matches the i-th added tab and tabWidget child i.
     */
    private String[] tabTags;
    private TabWidget tabWidget;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);
        tabHost = findViewById2(android.R.id.tabhost);
        // setup must run before any addTab; the child fragments are placed in content_frame.
        tabHost.setup(activity, getChildFragmentManager(), R.id.content_frame);
        // These tags must equal the newTabSpec tags below and the case labels in onTabChanged, or
        // highlighting and lookups by tag stop matching.
        tabTags = new String[]{"排行", "动态", "运动", "团", "更多"};
        //各个页面赋值
        TabHost.TabSpec rankingSpec = tabHost.newTabSpec("排行");
        View view = createTabIndicator(R.drawable.tag_ranking_no_check, getString(R.string.ranking), false);
        rankingSpec.setIndicator(view);
        tabHost.addTab(rankingSpec, RankingFragment.class, null);

        TabHost.TabSpec dynamicSpec = tabHost.newTabSpec("动态");
        View dynamicView = createTabIndicator(R.drawable.tag_dynamic_no_check, getString(R.string.dymic), false);
        dynamicSpec.setIndicator(dynamicView);
        tabHost.addTab(dynamicSpec, DynamicFragment.class, null);

        TabHost.TabSpec sportSpec = tabHost.newTabSpec("运动");
        // The sport indicator is built already highlighted because it is the starting tab.
        View sportView = createTabIndicator(R.drawable.tag_sport_check, getString(R.string.sport), true);
        sportSpec.setIndicator(sportView);
        tabHost.addTab(sportSpec, SportFragment.class, null);

        TabHost.TabSpec groupSpec = tabHost.newTabSpec("团");
        View groupView = createTabIndicator(R.drawable.tag_group_no_check, getString(R.string.group), false);
        groupSpec.setIndicator(groupView);
        tabHost.addTab(groupSpec, GroupListFragment.class, null);

        TabHost.TabSpec moreSpec = tabHost.newTabSpec("更多");
        View moreView = createTabIndicator(R.drawable.tag_more_no_check, getString(R.string.more), false);
        moreSpec.setIndicator(moreView);
        tabHost.addTab(moreSpec, PersonalFragment.class, null);
        // The switch happens before the listener is attached, so onTabChanged does not run for it,
        // and currentTabIndex is set to match by hand.
        tabHost.setCurrentTab(2);
        tabHost.setOnTabChangedListener(this);
        currentTabIndex = 2;
        tabWidget = tabHost.getTabWidget();
        // 去掉item之间竖直分割线
        tabWidget.setDividerDrawable(null);
        application = (BaseApplication) activity.getApplication();
        // Shares the tab host through the application; onDestroy clears it again.
        application.setTabHost(tabHost);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from any other tab returns to the sport tab and consumes the key; on the sport tab
        // it returns false and leaves the event to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tabHost.getCurrentTab() != 2) {
                tabHost.setCurrentTab(2);
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // Applies a tab requested through pendingTab, which fires onTabChanged for the indicators,
        // then clears it so the request is used once.
        if (pendingTab >= 0) {
            tabHost.setCurrentTab(pendingTab);
            pendingTab = -1;
        }
        // Loops over every tag but refreshes only the fragment whose type matches the current tab;
        // tabs never opened return null and detached fragments fail isAdded, so both are skipped.
        for (String tabTag : tabTags) {
            Fragment fragment = tabHost.findFragmentByTag(tabTag);
            if (fragment != null && fragment instanceof BaseFragment && fragment.isAdded()) {
                switch (tabHost.getCurrentTab()) {
                    case 0:
                        if (fragment instanceof RankingFragment) {
                            ((BaseFragment) fragment).updateTitle();
                        }
                        break;
                    case 1:
                        if (fragment instanceof DynamicFragment) {
                            ((BaseFragment) fragment).updateTitle();
                        }
                        break;
                    case 2:
                        if (fragment instanceof SportFragment) {
                            ((BaseFragment) fragment).updateTitle();
                        }
                        break;
                    case 3:
                        if (fragment instanceof GroupListFragment) {
                            ((BaseFragment) fragment).updateTitle();
                        }
                        break;
                    case 4:
                        if (fragment instanceof PersonalFragment) {
                            ((BaseFragment) fragment).updateTitle();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void hideKeyboard() {
        // Same matching as updateTitle: only the current tab's fragment is asked to hide its
        // keyboard.
        for (String tabTag : tabTags) {
            Fragment fragment = tabHost.findFragmentByTag(tabTag);
            if (fragment != null && fragment instanceof BaseFragment && fragment.isAdded()) {
                switch (tabHost.getCurrentTab()) {
                    case 0:
                        if (fragment instanceof RankingFragment) {
                            ((BaseFragment) fragment).hideKeyboard();
                        }
                        break;
                    case 1:
                        if (fragment instanceof DynamicFragment) {
                            ((BaseFragment) fragment).hideKeyboard();
                        }
                        break;
                    case 2:
                        if (fragment instanceof SportFragment) {
                            ((BaseFragment) fragment).hideKeyboard();
                        }
                        break;
                    case 3:
                        if (fragment instanceof GroupListFragment) {
                            ((BaseFragment) fragment).hideKeyboard();
                        }
                        break;
                    case 4:
                        if (fragment instanceof PersonalFragment) {
                            ((BaseFragment) fragment).hideKeyboard();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the application's reference so it does not hold this fragment's tab host after
        // destruction.
        application.setTabHost(null);
    }

    @Override
    public void onTabChanged(String tabId) {
        //上一页面不再被选择
        View lastTabView = tabWidget.getChildAt(currentTabIndex);
        ImageView imageView = lastTabView.findViewById(R.id.img_tab_img);
        TextView textView = tabWidget.getChildAt(currentTabIndex).findViewById(R.id.tv_tab_text);
        textView.setTextColor(0xff808080);
        switch (currentTabIndex) {
            case 0:
                imageView.setImageResource(R.drawable.tag_ranking_no_check);
                break;
            case 1:
                imageView.setImageResource(R.drawable.tag_dynamic_no_check);
                break;
            case 2:
                imageView.setImageResource(R.drawable.tag_sport_no_check);
                break;
            case 3:
                imageView.setImageResource(R.drawable.tag_group_no_check);
                break;
            case 4:
                imageView.setImageResource(R.drawable.tag_more_no_check);
                break;
            default:
                break;
        }
        // Highlights the new tab by its tag and records its index; e.g. switching from 运动 to 团
        // greys child 2, highlights child 3 and leaves currentTabIndex at 3.
        switch (tabId) {
            case "排行":
                ImageView rankingImge = tabWidget.getChildAt(0).findViewById(R.id.img_tab_img);
                TextView rankingText = tabWidget.getChildAt(0).findViewById(R.id.tv_tab_text);
                rankingImge.setImageResource(R.drawable.tag_ranking_check);
                rankingText.setTextColor(getColor(R.color.theme_color));
                currentTabIndex = 0;
                break;
            case "动态":
                ImageView dynamicImage = tabWidget.getChildAt(1).findViewById(R.id.img_tab_img);
                TextView dynamicText = tabWidget.getChildAt(1).findViewById(R.id.tv_tab_text);
                dynamicImage.setImageResource(R.drawable.tag_dynamic_check);
                dynamicText.setTextColor(getColor(R.color.theme_color));
                currentTabIndex = 1;
                break;
            case "运动":
                ImageView sportImage = tabWidget.getChildAt(2).findViewById(R.id.img_tab_img);
                TextView sportText = tabWidget.getChildAt(2).findViewById(R.id.tv_tab_text);
                sportImage.setImageResource(R.drawable.tag_sport_check);
                sportText.setTextColor(getColor(R.color.theme_color));
                currentTabIndex = 2;
                break;
            case "团":
                ImageView groupImage = tabWidget.getChildAt(3).findViewById(R.id.img_tab_img);
                TextView groupText = tabWidget.getChildAt(3).findViewById(R.id.tv_tab_text);
                groupImage.setImageResource(R.drawable.tag_group_check);
                groupText.setTextColor(getColor(R.color.theme_color));
                currentTabIndex = 3;
                break;
            case "更多":
                ImageView moreImage = tabWidget.getChildAt(4).findViewById(R.id.img_tab_img);
                TextView moreText = tabWidget.getChildAt(4).findViewById(R.id.tv_tab_text);
                moreImage.setImageResource(R.drawable.tag_more_check);
                moreText.setTextColor(getColor(R.color.theme_color));
                currentTabIndex = 4;
                break;
            default:
                break;
        }
    }

    /**
     * 创建选择栏
     *
     * @param imageResId 图标ID
     * @param textString 文字描述
     * @param selected   当前是否选择
     * @return 创建的view
     */
    private View createTabIndicator(int imageResId, String textString, boolean selected) {
        // Inflates one indicator from tabhost_tab; the caller passes the icon that fits the
        // selected state, and selected only changes the text color.
        View rootView = getLayoutInflater().inflate(R.layout.tabhost_tab, new LinearLayout(activity));
        ImageView tabImageView = rootView.findViewById(R.id.img_tab_img);
        TextView tabTextView = rootView.findViewById(R.id.tv_tab_text);
        tabImageView.setImageResource(imageResId);
        tabTextView.setText(textString);
        if (selected) {
            tabTextView.setTextColor(getColor(R.color.theme_color));
        }
        return rootView;
    }
}
