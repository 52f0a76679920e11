/*
 * Base activity that sends requests through RequestDispatcher and turns each reply on
 * messageHandler into onSuccess or onFailure, with a toast for failures. It also caches screen
 * metrics, owns one loading dialog and loads images with Glide through
 * RequestDispatcher.toServerUrl. messageHandler is made in onCreate, so requestData and
 * requestRefresh called before that pass a null handler. getBaseApplication needs the application
 * to be a BaseApplicationImpl.
 */
package com.solrolin.framework;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseActivity extends BaseActivityImpl {

    /**
     * Holds the activity only weakly, so a pending reply does not keep a destroyed activity
     * reachable; once the activity is collected, replies are dropped at the null check.
     */
    private static class ActivityMessageHandler extends Handler {

        private WeakReference<BaseActivity> activityRef;

        private ActivityMessageHandler(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            if (activity == null) return;
            // Every message on this handler must carry a ServiceResponse in obj; any other object
            // fails this cast.
            ServiceResponse<?> response = (ServiceResponse<?>) msg.obj;
            if (response.isSuccess()) {
                activity.onSuccess(msg);
            } else {
                activity.onFailure(msg);
                // Error texts made only of dots, digits and Latin letters, such as "E1001" or
                // "404", are replaced by the generic service error string; any other text is shown
                // as it came.
                activity.showToast(activity.isPlainText(response.getErrorMessage()) ? activity.getString(R.string.the_service_error) : response.getErrorMessage());
            }
        }
    }

    private ActivityMessageHandler messageHandler;

    private Dialog loadingDialog;

    private int screenWidth;

    private int screenHeight;

    private int statusBarHeight;

    public void loadImage(String url, ImageView imageView) {
        Glide.with(this).load(RequestDispatcher.toServerUrl(url)).into(imageView);
    }

    /**
     * True only when the whole text is one or more dots, digits or ASCII letters; the empty string
     * gives false.
     */
    private boolean isPlainText(String text) {
        Matcher matcher = Pattern.compile("^[\\.0-9a-zA-Z]+$").matcher(text);
        return matcher.matches();
    }

    public void onFailure(Message message) {
    }

    public void onSuccess(Message message) {
    }

    public void removeViewFromParent(View view){
        if(view != null && view.getParent() != null){
            ViewGroup parent = (ViewGroup)view.getParent();
            parent.removeView(view);
        }
    }

    public int getScreenWidth() {
        // Zero marks the value as not yet read, so a display that reports zero is simply queried
        // again on the next call.
        if(screenWidth == 0){
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public int getScreenHeight() {
        if(screenHeight == 0){
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    public int getStatusBarHeight(){
        if(statusBarHeight == 0){
            // Reads the platform's status bar dimension; if the identifier is not found, the
            // result stays zero and the lookup is repeated on every call.
            int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
            if(resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    public BaseApplicationImpl getBaseApplication() {
        return (BaseApplicationImpl)getApplication();
    }

    /**
     * Replies go to the caller's handler, not to messageHandler, so this activity's onSuccess and
     * onFailure are not called for them.
     */
    public void sendRequest(int requestId, long requestInterval, boolean isRefreshRequest, List<Object> reqParams, Handler handler) {
        BaseApplicationImpl applicationImpl = getBaseApplication();
        RequestDispatcher.getInstance().sendIntervalRequest(requestId, requestInterval, reqParams, isRefreshRequest, handler, applicationImpl);
    }

    /**
     * requestData and requestRefresh differ only in the refresh flag, and both reply to
     * messageHandler.
     */
    public void requestData(int requestId, List<Object> reqParams) {
        BaseApplicationImpl applicationImpl = getBaseApplication();
        RequestDispatcher.getInstance().sendRequest(applicationImpl, requestId,
                reqParams, false, messageHandler);
    }

    public void requestRefresh(int requestId, List<Object> reqParams) {
        BaseApplicationImpl applicationImpl = getBaseApplication();
        RequestDispatcher.getInstance().sendRequest(applicationImpl, requestId,
                reqParams, true, messageHandler);
    }

    /**
     * Same as requestData, but the caller chooses the refresh flag and the reply handler;
     * BaseFragment uses it with its own handler.
     */
    public void requestDataWithHandler(int requestId, boolean isRefreshRequest, List<Object> reqParams, Handler handler) {
        BaseApplicationImpl applicationImpl = getBaseApplication();
        RequestDispatcher.getInstance().sendRequest(applicationImpl, requestId,
                reqParams, isRefreshRequest, handler);
    }

    public Handler getMessageHandler() {
        return messageHandler;
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One progress dialog over the activity, made on first use; Back closes it.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.DialogStyle);
            loadingDialog.setContentView(R.layout.dialog_progress);
        }
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Besides the normal dispatch in super, every result is also handed to the fragment
        // currently shown.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From here on getMessageHandler returns a handler rather than null.
        messageHandler = new ActivityMessageHandler(this);
    }

    /**
     * Receives the Drawable that BaseFragmentDrawableTarget gets from Glide, before it is put on
     * the view.
     */
    public interface DrawableCallback {

        public void onDrawableLoaded(Drawable drawable);
    }
}
