/*
 * Base RelativeLayout for title bars that needs a BaseActivity context, keeps it as activity, and
 * resolves colors and drawables against it. The constructor calls initView before any subclass
 * constructor body runs.
 */
package com.solrolin.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public abstract class TitleViewImpl extends RelativeLayout {

    protected abstract void initView();

    protected abstract int getBgColorId();

    protected BaseActivity activity;

    protected int getColor(int colorId) {
        return ContextCompat.getColor(activity, colorId);
    }

    protected Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(activity, drawableId);
    }

    public TitleViewImpl(Context context) {
        this(context, null);
    }

    public TitleViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any other context fails here, before initView runs.
        if(!(context instanceof BaseActivity)) {
            throw new ClassCastException("The context is not a base activity!");
        }
        this.activity = (BaseActivity)context;
        initView();
    }
}
