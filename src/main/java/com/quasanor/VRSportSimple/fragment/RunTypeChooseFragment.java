/*
 * Hosts a three-page ViewPager of run modes (free, target, challenge) under two label rows: an
 * outdoor/indoor switch and the type tabs. Slot 0 of the shared fragments list holds either the
 * indoor or the outdoor free-run fragment, and setupFragments rewrites every page's "isIndoor"
 * argument and installs a new adapter whenever the mode flips. Tab taps only move the pager;
 * onPageSelected then hides the keyboard of the page being left, refreshes the new page's title
 * and moves the tab highlight.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class RunTypeChooseFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_type_choose;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * currentPage is the tab highlighted now and selectedPage the one about to be; both start at
     * 0, and after each highlight change currentPage is set to selectedPage.
     */
    private byte currentPage, selectedPage;

    @Override
    protected void initViews() {
        setTitleHidden(true);
        outdoorRunText = findViewById2(R.id.tv_outdoor_run);
        indoorRunText = findViewById2(R.id.tv_indoor_run);
        freeTypeText = findViewById2(R.id.tv_type_free);
        targetTypeText = findViewById2(R.id.tv_type_target);
        challengeTypeText = findViewById2(R.id.tv_type_challenge);
        outdoorRunText.setOnClickListener(this);
        indoorRunText.setOnClickListener(this);
        freeTypeText.setOnClickListener(this);
        targetTypeText.setOnClickListener(this);
        challengeTypeText.setOnClickListener(this);

        RelativeLayout back = findViewById2(R.id.rl_back);
        RelativeLayout record = findViewById2(R.id.rl_record_count);
        back.setOnClickListener(this);
        record.setOnClickListener(this);

        viewPager = findViewById2(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page alive beside the shown one, so no page
        // is torn down when the user moves between tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        setupFragments();
    }

    @Override
    public void hideKeyboard() {
        // Forwards only to pages currently added to this fragment; the others are skipped.
        for (BaseFragment fragment : fragments) {
            if (fragment.isAdded()) {
                fragment.hideKeyboard();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                // Sets HomeFragment's static pendingTab to 2 before opening it, the same route the
                // back key takes in onKeyDown.
                HomeFragment.pendingTab = 2;
                activity.openFragment(HomeFragment.class);
                break;
            case R.id.rl_record_count:
                activity.openFragment(RunningRecordFragment.class);
                break;
            case R.id.tv_outdoor_run:
                // Tapping the mode already active does nothing, so the pages are not rebuilt
                // needlessly. Otherwise the selection resets to page 0, the pages are rebuilt for
                // the new mode, the highlight moves from currentPage to the first tab, and only
                // then is 0 recorded as currentPage, since updateTypeTabs needs the old value to
                // clear it.
                if (!indoor) return;
                indoor = false;
                selectedPage = 0;
                // Dark grey marks the active mode and light grey the inactive one.
                outdoorRunText.setTextColor(0xff383838);
                indoorRunText.setTextColor(0xffb2b2b2);
                setupFragments();
                updateTypeTabs();
                currentPage = 0;
                break;
            case R.id.tv_indoor_run:
                // Mirror of the outdoor case with the colours swapped.
                if (indoor) return;
                indoor = true;
                selectedPage = 0;
                indoorRunText.setTextColor(0xff383838);
                outdoorRunText.setTextColor(0xffb2b2b2);
                setupFragments();
                updateTypeTabs();
                currentPage = 0;
                break;
            case R.id.tv_type_free:
                // The tap only moves the pager; onPageSelected then updates selectedPage and the
                // highlight. The guard skips a tap on the tab already shown.
                if (selectedPage == 0) return;
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_type_target:
                if (selectedPage == 1) return;
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_type_challenge:
                if (selectedPage == 2) return;
                viewPager.setCurrentItem(2);
                break;
        }
    }


    // Resets the previously selected tab and highlights the newly selected one
    private void updateTypeTabs() {
        switch (currentPage) {
            case 0:
                freeTypeText.setBackground(null);
                // The cleared tab loses its background and gets near-white text; the selected one
                // below gets the selection drawable and pure white text.
                freeTypeText.setTextColor(0xfff5f5f5);
                break;
            case 1:
                targetTypeText.setBackground(null);
                targetTypeText.setTextColor(0xfff5f5f5);
                break;
            case 2:
                challengeTypeText.setBackground(null);
                challengeTypeText.setTextColor(0xfff5f5f5);
                break;
        }
        switch (selectedPage) {
            case 0:
                freeTypeText.setBackground(getDrawable(R.drawable.run_type_choose_bg_top_select));
                freeTypeText.setTextColor(0xffffffff);
                break;
            case 1:
                targetTypeText.setBackground(getDrawable(R.drawable.run_type_choose_bg_top_select));
                targetTypeText.setTextColor(0xffffffff);
                break;
            case 2:
                challengeTypeText.setBackground(getDrawable(R.drawable.run_type_choose_bg_top_select));
                challengeTypeText.setTextColor(0xffffffff);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        BaseFragment fragment;
        // currentPage still names the page being left here, so its keyboard is hidden before the
        // new page is recorded.
        switch (currentPage) {
            case 0:
                fragment = fragments.get(0);
                fragment.hideKeyboard();
                break;
            case 1:
                fragment = fragments.get(1);
                fragment.hideKeyboard();
                break;
            case 2:
                fragment = fragments.get(2);
                fragment.hideKeyboard();
                break;
        }
        // The adapter holds three pages, so the pager only reports positions 0 to 2.
        switch (position) {
            case 0:
                selectedPage = 0;
                break;
            case 1:
                selectedPage = 1;
                break;
            case 2:
                selectedPage = 2;
                break;
        }
        // currentPage is updated last because updateTypeTabs reads the old value to clear that
        // tab.
        fragments.get(position).updateTitle();
        updateTypeTabs();
        currentPage = selectedPage;
    }


    /**
     * Serves pages by index straight from the list it is given, so page 0 is whichever free-run
     * fragment setupFragments placed in slot 0.
     */
    private class RunTypePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private List<BaseFragment> pageFragments;

        private RunTypePagerAdapter(androidx.fragment.app.FragmentManager fm, List<BaseFragment> pageFragments) {
            super(fm);
            this.pageFragments = pageFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }
    }

    private boolean indoor;
    private TextView outdoorRunText, indoorRunText;
    private TextView freeTypeText, targetTypeText, challengeTypeText;
    private ViewPager viewPager;
    private final byte typeFree = 0, typeTarget = 1, typeChallenge = 2;
    private List<BaseFragment> fragments = new ArrayList<>(3);
    /**
     * Both free-run fragments are created once and kept, so switching mode swaps the same two
     * instances in and out of slot 0.
     */
    private RunFreeOutdoorFragment outdoorFragment;
    private RunFreeIndoorFragment indoorFragment;

    private void setupFragments() {
        // The list is filled only on the first call; later calls reuse the same four fragment
        // objects.
        if (fragments.size() == 0) {
            outdoorFragment = new RunFreeOutdoorFragment();
            indoorFragment = new RunFreeIndoorFragment();

            fragments.add(outdoorFragment);
            fragments.add(new TargetFragment());
            fragments.add(new RunChallengeFragment());
        }

        fragments.set(0, indoor ? indoorFragment : outdoorFragment);
        for (BaseFragment fragment : fragments) {
            // Each page's existing argument bundle is updated in place, and a page without one
            // gets a new bundle, so every page in the list ends with "isIndoor" matching the
            // current mode.
            Bundle bundle = fragment.getFragmentArguments();
            if (bundle == null) {
                bundle = new Bundle();
                fragment.setArguments(bundle);
            }
            bundle.putBoolean("isIndoor", indoor);
        }
        if (indoor) {
            fragments.set(0, indoorFragment);
            // A new adapter is installed on each call so the pager rebuilds its pages from the
            // updated list.
            viewPager.setAdapter(new RunTypePagerAdapter(getChildFragmentManager(), fragments));
        } else {
            fragments.set(0, outdoorFragment);
            viewPager.setAdapter(new RunTypePagerAdapter(getChildFragmentManager(), fragments));
        }
    }

    @Override
    public void updateTitle() {
        for (BaseFragment fragment : fragments) {
            if (fragment.isAdded()) {
                fragment.updateTitle();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same route as the back button and is reported as handled; other
        // keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HomeFragment.pendingTab = 2;
            activity.openFragment(HomeFragment.class);
            return true;
        }
        return false;
    }
}
