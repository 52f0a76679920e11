/*
 * Adds no behaviour to SwipeRefreshLayout; the constructor that takes attributes is the one used
 * when the view is inflated from layout XML.
 */
package com.quasanor.VRSportSimple.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout of the day records.
 */
public class MySwipeLayout extends SwipeRefreshLayout {

    public MySwipeLayout(Context context) {
        super(context);
    }

    public MySwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
