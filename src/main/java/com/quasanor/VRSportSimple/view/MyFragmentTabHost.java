package com.quasanor.VRSportSimple.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

/**
 * A FragmentTabHost that also finds the fragment of a tab by its tag.
 */
public class MyFragmentTabHost extends FragmentTabHost {

    private FragmentManager fragmentManager;

    public MyFragmentTabHost(Context context) {
        super(context);
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        fragmentManager = manager;
    }

    /**
     * The fragment of the tab with this tag, null while that tab has not been shown.
     */
    public Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }
}
