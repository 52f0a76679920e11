/*
 * Fragment base that puts its content under a TitleView in a vertical LinearLayout and sends
 * requests through the host BaseActivity with its own handler. Replies on that handler close the
 * loading dialog and reach onSuccess or onFailure. The host and its screen metrics are taken in
 * onAttach, and only when the host is a BaseActivity. Most methods use that host and titleView, so
 * they need the fragment attached and its view created.
 */
package com.solrolin.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseFragment extends BaseFragmentImpl {

    /**
     * Same dispatch as the activity's handler, with a weak reference to the fragment, but it runs
     * dismissLoading first.
     */
    private static class BaseFragmentHandler extends Handler {

        private WeakReference<BaseFragment> fragmentRef;

        private BaseFragmentHandler(BaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // The answer closes the loading dialog that a request may have opened.
            fragment.activity.dismissLoading();
            ServiceResponse<?> response = (ServiceResponse<?>) msg.obj;
            if (response.isSuccess()) {
                fragment.onSuccess(msg);
            } else {
                fragment.onFailure(msg);
                // Unlike the activity's check, a dot is not allowed here. "1.0" is replaced by the
                // generic service error in the activity but shown as it is here, while "404" is
                // replaced in both.
                fragment.showToast(fragment.isAlphanumeric(response.getErrorMessage()) ? fragment.getString(R.string.the_service_error) : response.getErrorMessage());
            }
        }
    }

    private View contentView;

    private TitleView titleView;

    protected BaseActivity activity;

    /**
     * Made together with the fragment; the no-argument Handler binds to the Looper of the thread
     * that constructs the fragment.
     */
    private BaseFragmentHandler handler = new BaseFragmentHandler(this);

    protected int screenWidth;

    protected int screenHeight;

    protected int statusBarHeight;

    protected void setTitleHidden(boolean isHidden){
        // titleView exists only after onCreateView, so this must not be called earlier.
        titleView.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getBackgroundColor() {
        // As an ARGB int, -1 is opaque white, the background used when getBackgroundResId returns
        // 0.
        return -1;
    }

    public int getColor(int colorId) {
        return ContextCompat.getColor(activity, colorId);
    }

    public Bundle getFragmentArguments() {
        return getArguments();
    }

    @Override
    protected int getBackgroundResId() {
        return 0;
    }

    protected View getContentView() {
        return contentView;
    }

    @Override
    protected View createContentView() {
        return null;
    }

    public Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(activity, drawableId);
    }

    protected Application getApplicationInstance() {
        return activity.getApplication();
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected SharedPreferences getSharedPrefs() {
        // One preferences file named after the package, opened with mode 0, which is MODE_PRIVATE.
        return activity.getSharedPreferences(activity.getPackageName(), 0);
    }

    protected TitleView getTitleView() {
        return titleView;
    }

    @Override
    public void hideKeyboard() {
        activity.hideSoftInput();
    }

    private boolean isAlphanumeric(String text) {
        Matcher matcher = Pattern.compile("^[0-9a-zA-Z]+$").matcher(text);
        return matcher.matches();
    }

    @Override
    public void updateTitle(){
        if(titleView == null) return;
        // Skipped before onCreateView; the title text comes from getTitle, which is empty here.
        titleView.getTitleTextView().setText(getTitle());
    }

    /**
     * The interval goes to the activity's interval request; sendRefreshRequest below differs only
     * in passing true.
     */
    protected void sendRequest(int requestId, long requestInterval, List<Object> reqParams) {
        activity.sendRequest(requestId, requestInterval, false, reqParams, handler);
    }

    protected void sendRefreshRequest(int requestId, long requestInterval, List<Object> reqParams) {
        activity.sendRequest(requestId, requestInterval, true, reqParams, handler);
    }

    /**
     * Sends without an interval; requestRefresh below differs only in the refresh flag.
     */
    protected void requestData(int requestId, List<Object> reqParams) {
        activity.requestDataWithHandler(requestId, false, reqParams, handler);
    }

    protected void requestRefresh(int requestId, List<Object> reqParams) {
        activity.requestDataWithHandler(requestId, true, reqParams, handler);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    protected void onFailure(Message message) {
    }

    @Override
    protected void onSuccess(Message message) {
    }

    protected void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    protected <T extends  View> T findViewById2(int viewId) {
        // The cast is unchecked, so a wrong T fails only where the result is used; contentView
        // must already exist.
        return (T) contentView.findViewById(viewId);
    }

    protected void setLeftIcon(int drawableResId, View.OnClickListener onClickListener) {
        titleView.setLeftIcon(drawableResId, onClickListener);
    }

    protected void setLeftView(View leftView, View.OnClickListener onClickListener){
        titleView.setLeftView(leftView, onClickListener);
    }

    protected void setRightText(String text, View.OnClickListener onClickListener) {
        titleView.setRightText(text, onClickListener);
    }

    protected void setRightIcon(int drawableResId, View.OnClickListener onClickListener) {
        titleView.setRightIcon(drawableResId, onClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This value is returned straight from the activity's onKeyDown, so false leaves the key
        // unhandled and the activity's own handling is skipped.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // With any other host, activity stays null and the screen values stay zero.
        if(context instanceof BaseActivity) {
            this.activity = (BaseActivity)context;
            screenWidth = activity.getScreenWidth();
            screenHeight = activity.getScreenHeight();
            statusBarHeight = activity.getStatusBarHeight();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TitleView constructor builds its content at once and reads the title of the host's
        // current fragment, so a current fragment must be set, as showFragment does before
        // committing.
        titleView = new TitleView(activity);
        // A layout id of 0 means the content is built in code; if createContentView gives null, as
        // it does here, an empty View is used.
        contentView = getLayoutId() == 0 ? createContentView() : inflater.inflate(getLayoutId(), null);
        if(contentView == null) contentView = new View(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);
        linearLayout.addView(titleView);
        linearLayout.addView(contentView, params);
        // the background resource may be either a drawable or a color
        if(getBackgroundResId() == 0) {
            // With no resource id, the plain color from getBackgroundColor is used, which is white
            // by default.
            linearLayout.setBackgroundColor(getBackgroundColor());
        }else {
            // The resource is tried as a drawable first and is read as a color only if no drawable
            // is found.
            if(getDrawable(getBackgroundResId()) != null) {
                linearLayout.setBackgroundResource(getBackgroundResId());
            }else {
                linearLayout.setBackgroundColor(getColor(getBackgroundResId()));
            }
        }

        // initViews runs after contentView exists, so findViewById2 works there; updateTitle then
        // sets the text in the new titleView.
        initViews();

        updateTitle();
        return linearLayout;
    }

    public void loadImage(String url, ImageView imageView) {
        Glide.with(this).load(RequestDispatcher.toServerUrl(url)).into(imageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return "";
    }
}
