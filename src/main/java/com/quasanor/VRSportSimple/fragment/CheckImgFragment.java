/*
 * Shows a swipeable full-screen set of images passed in the arguments, starting at a given index.
 * Leaving by the back key or by tapping an image returns to the previous screen with "from" set to
 * "checkImg", which the post editor treats as a signal to keep its draft.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.ImagePagerAdapter;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;

/**
 * @Description: 查看图片
 */

public class CheckImgFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.black;
    }

    @Override
    public String getTitle() {
        return getString(R.string.check_img);
    }

    private ViewPager viewPager;

    @Override
    protected void initViews() {
        setTitleHidden(true);
        viewPager = (ViewPager) findViewById2(R.id.viewPager);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed. Every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle bundle = new Bundle();
            bundle.putString("from", "checkImg");
            activity.showPreviousFragment(bundle);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        // The start index defaults to 0, and the absolute flag defaults to true when absent.
        int startIndex = bundle.getInt("index", 0);
        boolean isAbsolute = bundle.getBoolean("isAbsolute", true);

        ArrayList<String> urlList = getFragmentArguments().getStringArrayList("urlList");
        // Without a URL list, the pager keeps whatever adapter it already had.
        if (urlList == null) {
            return;
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter(isAbsolute, activity, urlList, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "checkImg");
                activity.showPreviousFragment(bundle);
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startIndex);
    }

}
