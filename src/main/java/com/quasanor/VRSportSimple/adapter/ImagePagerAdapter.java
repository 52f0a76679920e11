/*
 * Supplies a ViewPager with a fixed list of page views, either passed in as they are or built as
 * clickable ImageViews whose images load through the activity's loadImage. Each page object is its
 * own view. So instantiateItem adds the view at that position to the container and returns it, and
 * isViewFromObject compares by identity.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.solrolin.framework.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Starts empty only for the URL constructor, which appends to it. The other constructor
     * replaces it with the caller's list, so getCount follows that list's size.
     */
    private List<View> views = new ArrayList<>();

    public ImagePagerAdapter(List<View> views) {
        this.views = views;
    }

    public ImagePagerAdapter(boolean notUseDefaultPrefix, BaseActivity applicationContext, List<String> urls, View.OnClickListener onImgClick) {
        for (String url : urls) {
            ImageView imageView = new ImageView(applicationContext);
            imageView.setAdjustViewBounds(true);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. Together with
            // adjustViewBounds, each image keeps its aspect ratio at full width.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            imageView.setOnClickListener(onImgClick);
            // A false flag means the URLs are relative, so a fixed base is prepended before
            // loading.
            if (!notUseDefaultPrefix)
                url = "http://www.app-server.example/vrbicycle" + url;
            applicationContext.loadImage(url, imageView);
            views.add(imageView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        return views.size();
    }
}
