/*
 * Title bar built in initView: a centered title text, a left and a right slot, and a one-pixel
 * bottom line, with a height derived from the host's screen size. Each slot holds one view with id
 * R.id.left or R.id.right. The setters reuse that view when it already has the right type;
 * otherwise they empty the slot and create a new one. A tap on the left slot goes back by default,
 * while the right slot takes the given listener as it is.
 */
package com.solrolin.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TitleView extends TitleViewImpl {

    /**
     * These view fields are assigned in initView, which runs from the superclass constructor;
     * because they have no initializers, this class's own field initialization does not reset
     * those values afterwards.
     */
    private TextView titleText;

    private RelativeLayout leftContainer;

    private RelativeLayout rightContainer;

    /**
     * Used as both margins of the left item, just as endMargin is used as both margins of the
     * right item.
     */
    private int startMargin;

    private int endMargin;

    private int titleBarHeight;

    @Override
    protected int getBgColorId() {
        // Zero selects white in initView.
        return 0;
    }

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after initView has run, which does not use them, so the setters and getters see the
        // 10 dp values.
        startMargin = DensityUtil.dpToPx(context, 10);
        endMargin = DensityUtil.dpToPx(context, 10);
    }

    private void removeFromParent(View view){
        if(view != null && view.getParent() != null){
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    @Override
    protected void initView() {
        // Example: a screen height of 1920 and a status bar of 72 give 1848 * 78 = 144144, then /
        // 1000 = 144.144, truncated to 144 pixels, that is 7.8 percent of the usable height.
        titleBarHeight = (int)((activity.getScreenHeight() - activity.getStatusBarHeight()) * 78 / 1000.0f);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleBarHeight));

        setBackgroundColor(getColor(getBgColorId() == 0 ? android.R.color.white : getBgColorId()));

        titleText = new TextView(activity);
        titleText.setId(R.id.title_text);
        // The host's current fragment must already be set when the bar is built.
        titleText.setText(activity.getCurrentFragment().getTitle());

        titleText.setTextSize(18);
        titleText.setTextColor(Color.rgb(77, 77, 77));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(titleText, titleParams);

        leftContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, titleBarHeight);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // With both rules, the left slot spans from the parent's start edge to the title's start,
        // and the right slot from the title's end to the parent's end, so each slot fills the
        // space beside the title.
        leftParams.addRule(RelativeLayout.START_OF, R.id.title_text);
        addView(leftContainer, leftParams);

        rightContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, titleBarHeight);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightParams.addRule(RelativeLayout.END_OF, R.id.title_text);
        addView(rightContainer, rightParams);

        View line = new View(activity);
        line.setBackgroundColor(Color.rgb(232, 232, 232));
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(line, lineParams);
    }

    protected void setLeftIcon(int drawableResId, View.OnClickListener onClickListener) {
        Drawable drawable = getDrawable(drawableResId);
        // The slot's view is found by id; if a view of another type is there, such as one placed
        // by setLeftView, the whole container is emptied.
        View leftView = leftContainer.findViewById(R.id.left);
        ImageView leftImageView;
        if(leftView != null && leftView instanceof ImageView) {
            leftImageView = (ImageView)leftView;
        }else {
            if(leftView != null){
                leftContainer.removeAllViews();
            }
            int height = DensityUtil.spToPx(activity, 20);
            // Height is 20 sp in pixels and the width keeps the drawable's aspect ratio: for 60 px
            // and a 48 x 96 drawable, 48 * 60 / 96 = 30 px. The size is set only when the view is
            // created, so a later icon reuses it.
            int width = (int)(((float)drawable.getIntrinsicWidth()) * height / drawable.getIntrinsicHeight());
            RelativeLayout.LayoutParams leftIconParams = new RelativeLayout.LayoutParams(width, height);
            leftIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftIconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            leftIconParams.setMarginStart(startMargin);
            leftIconParams.setMarginEnd(startMargin);
            leftImageView = new ImageView(activity);
            leftImageView.setId(R.id.left);
            leftContainer.addView(leftImageView, leftIconParams);
        }
        leftImageView.setImageResource(drawableResId);
        // A null listener makes the left slot go back through activity.goBack.
        if(onClickListener == null) {
            leftContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack();
                }
            });
        }else {
            leftContainer.setOnClickListener(onClickListener);
        }
    }

    protected void setLeftView(View view, View.OnClickListener onClickListener) {
        // Any existing left view is removed, whatever its type.
        if(leftContainer.findViewById(R.id.left) != null) {
            leftContainer.removeAllViews();
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        RelativeLayout.LayoutParams leftViewParams;

        if(layoutParams == null){
            leftViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }else{
            int width = view.getLayoutParams().width;
            int height = view.getLayoutParams().height;
            // A dimension of 0 becomes WRAP_CONTENT; MATCH_PARENT and fixed sizes are kept.
            width = width == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : width;
            height = height == 0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : height;
            leftViewParams = new RelativeLayout.LayoutParams(width, height);
        }
        leftViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftViewParams.setMarginStart(startMargin);
        leftViewParams.setMarginEnd(startMargin);
        // Detached first because a view that still has a parent cannot be added to another one.
        removeFromParent(view);
        // Its id is replaced so that the getters and later setters find it in the slot.
        view.setId(R.id.left);
        leftContainer.addView(view, leftViewParams);
        if(onClickListener == null) {
            leftContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack();
                }
            });
        }else {
            leftContainer.setOnClickListener(onClickListener);
        }
    }

    protected void setRightText(String text, View.OnClickListener onClickListener) {
        View rightView = rightContainer.findViewById(R.id.right);
        TextView rightTextView;
        if(rightView != null && rightView instanceof TextView) {
            rightTextView = (TextView)rightView;
        }else {
            if(rightView != null) {
                rightContainer.removeAllViews();
            }
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            rightParams.setMarginStart(endMargin);
            rightParams.setMarginEnd(endMargin);
            rightTextView = new TextView(activity);
            rightTextView.setTextSize(14);
            rightTextView.setId(R.id.right);
            rightTextView.setTextColor(Color.rgb(77, 77, 77));
            rightContainer.addView(rightTextView, rightParams);
        }
        rightTextView.setText(text);
        // Unlike the left slot, a null listener is passed through, so there is no default action.
        rightContainer.setOnClickListener(onClickListener);
    }

    protected void setRightIcon(int drawableResId, View.OnClickListener onClickListener) {
        Drawable drawable = getDrawable(drawableResId);
        View rightView = rightContainer.findViewById(R.id.right);
        ImageView rightImageView;
        if(rightView != null && rightView instanceof ImageView) {
            rightImageView = (ImageView)rightView;
        }else {
            if(rightView != null) {
                rightContainer.removeAllViews();
            }
            // As on the left, the icon size is fixed only when the view is first created.
            int height = DensityUtil.spToPx(activity, 20);
            int width = (int)(((float)drawable.getIntrinsicWidth()) * height / drawable.getIntrinsicHeight());
            RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(width, height);
            leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            leftParams.setMarginStart(endMargin);
            leftParams.setMarginEnd(endMargin);
            rightImageView = new ImageView(activity);
            rightImageView.setId(R.id.right);
            rightContainer.addView(rightImageView, leftParams);
        }
        rightImageView.setImageResource(drawableResId);
        rightContainer.setOnClickListener(onClickListener);
    }

    public int getEndMargin() {
        return endMargin;
    }

    public View getLeftCustomView(){
        return leftContainer;
    }

    /**
     * Only setLeftView can put a TextView in the left slot; otherwise this returns null.
     */
    public TextView getLeftTextView() {
        View leftView = leftContainer.findViewById(R.id.left);
        if(leftView != null && leftView instanceof TextView) {
            return (TextView)leftView;
        }
        return null;
    }

    public View getRightCustomView(){
        return rightContainer;
    }

    public ImageView getRightImageView() {
        View rightView = rightContainer.findViewById(R.id.right);
        if(rightView != null && rightView instanceof ImageView) {
            return (ImageView)rightView;
        }
        return null;
    }

    public TextView getRightTextView() {
        View rightView = rightContainer.findViewById(R.id.right);
        if(rightView != null && rightView instanceof TextView) {
            return (TextView)rightView;
        }
        return null;
    }

    public int getStartMargin() {
        return startMargin;
    }

    public int getTitleBarHeight() {
        return titleBarHeight;
    }

    public TextView getTitleTextView() {
        return titleText;
    }

    /**
     * Affects only right items created after this call; existing ones keep their margins.
     */
    public void setEndMargin(int endMargin) {
        this.endMargin = endMargin;
    }

    public void setLeftHidden(boolean isHidden){
        leftContainer.setVisibility(isHidden ? GONE : VISIBLE);
    }

    public void setRightHidden(boolean isHidden){
        rightContainer.setVisibility(isHidden ? GONE : VISIBLE);
    }

    /**
     * Affects only left items created after this call.
     */
    public void setStartMargin(int startMargin){
        this.startMargin = startMargin;
    }
}
