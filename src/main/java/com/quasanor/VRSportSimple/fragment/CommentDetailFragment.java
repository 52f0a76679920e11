/*
 * Shows one comment (author, distance, date, text) above a paged list of its replies, and posts
 * new replies to it. updateTitle takes the comment from the fragment arguments and starts a
 * first-page load under request code 411; pull-to-refresh and scrolling near the end of the list
 * issue more 411 loads, coordinated through the shared loading flag and pageIndex counter. Replies
 * are posted under code 408, either from the bottom input or from a dialog opened by tapping a
 * list row. A progress dialog stays up until onSuccess or onFailure, which dispatch on msg.what,
 * dismisses it.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.CommentAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.dynamic.CommentInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class CommentDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView nicknameView;
    private TextView distanceView;
    private TextView dateView;
    private TextView contentView2;
    private ImageView headImage;

    private DynamicInfo dynamicInfo;
    private CommentInfo comment;

    private EditText commentInput;

    private BaseApplication app;
    private String longitude;
    private String latitude;

    /**
     * The same instance is handed to the adapter in initViews; every change below mutates it in
     * place and then calls a notify method so the RecyclerView redraws.
     */
    private List<CommentInfo> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    // 是否正在加载
    private boolean loading;
    // 页码
    private int pageIndex;

    /**
     * Holds whichever dialog is current. showReplyDialog and showProgressDialog each overwrite it,
     * so by the time a 408 callback dismisses it, it refers to the progress dialog.
     */
    private Dialog dialog;

    /**
     * Opens a centred input dialog for answering the reply whose comment id is replyId; confirming
     * posts under 408 with the typeDialog tag.
     */
    private void showReplyDialog(int replyId) {
        View view = getLayoutInflater().inflate(R.layout.dialog_input_one_text_new, new LinearLayout(activity));

        TextView confirm = view.findViewById(R.id.tv_confirm);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        EditText input = view.findViewById(R.id.et_input);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_cancel) {
                    dialog.dismiss();
                } else if (id == R.id.tv_confirm) {
                    if (TextUtils.isEmpty(input.getText().toString())) {
                        showToast(getString(R.string.please_input_comment));
                        return;
                    }
                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                        showToast(getString(R.string.please_connect_network));
                        return;
                    }
                    // The reply dialog must be dismissed before showProgressDialog reassigns the
                    // dialog field, or it would stay on screen with no remaining reference to
                    // close it.
                    dialog.dismiss();
                    activity.hideSoftInput();
                    showProgressDialog(getString(R.string.releasing_command));

                    // Parameter order: dynamic id, text, current user id, parent comment id, reply
                    // target id, longitude, latitude, then "3"; the direct send in onClick uses ""
                    // as the target and "2" as the last value.
                    List<Object> params1 = new ArrayList<>(6);
                    params1.add(comment.getDynamicId());
                    params1.add(input.getText().toString());
                    params1.add(app.getCurrentUserId());
                    params1.add(comment.getCommentId());
                    params1.add(replyId);
                    params1.add(longitude);
                    params1.add(latitude);
                    params1.add("3");

                    sendRefreshRequest(408, typeDialog, params1);
                }
            }
        };
        confirm.setOnClickListener(listener);
        cancel.setOnClickListener(listener);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            // The dialog takes 80% of the screen width, e.g. 1080 px gives 1080 * 8 / 10 = 864 px.
            params.width = screenWidth * 8 / 10;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
        }
        // Unlike the progress dialog, which cannot be dismissed by an outside touch, this one can
        // be closed by tapping outside while no request is running.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showProgressDialog(String content) {
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));
        TextView textView = view.findViewById(R.id.tv_content);
        textView.setText(content);

        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.onWindowAttributesChanged(params);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void initViews() {
        setTitleHidden(true);

        // The built-in title is hidden, so this guideline is pushed down by the title bar height
        // to keep the custom header clear of it.
        Guideline guideTitle = findViewById2(R.id.guide_line_title);
        guideTitle.setGuidelineBegin(getTitleView().getTitleBarHeight());

        RelativeLayout rlTitleBack = findViewById2(R.id.rl_title_back);
        ImageView imgSend = findViewById2(R.id.img_send);
        rlTitleBack.setOnClickListener(this);
        imgSend.setOnClickListener(this);

        headImage = findViewById2(R.id.img_head);
        nicknameView = findViewById2(R.id.tv_nickname);
        distanceView = findViewById2(R.id.tv_distance);
        dateView = findViewById2(R.id.tv_date);
        contentView2 = findViewById2(R.id.tv_comment);
        commentInput = findViewById2(R.id.et_comment);
        headImage.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(activity);
        commentAdapter = new CommentAdapter(CommentDetailFragment.this, comments);
        commentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping a row replies to that row's comment, not to the comment shown in the
                // header.
                showReplyDialog(comments.get(position).getCommentId());
            }
        });
        RecyclerView recyclerView = findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(commentAdapter);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());

        swipeRefresh = findViewById2(R.id.ly_swipe);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While any 411 load is in flight the pull is cancelled at once, so two page loads
                // never overlap and the list is not cleared under a pending response.
                if (loading) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                comments.clear();
                commentAdapter.notifyDataSetChanged();

                loading = true;
                // pageIndex goes back to 0 while page "1" is requested; a non-empty response
                // raises it to 1, so the next load-more asks for page 2.
                pageIndex = 0;
                List<Object> param = new ArrayList<>(6);
                param.add(comment.getDynamicId());
                param.add(comment.getCommentId());
                param.add("1");
                param.add("10");
                param.add(longitude);
                param.add(latitude);
                requestData(411, param);
            }
        });

        // Location is read once here and sent unchanged with every list and post request.
        app = (BaseApplication) getApplicationInstance();
        SharedPreferences prefs = getSharedPrefs();
        longitude = prefs.getString("longitude", "");
        latitude = prefs.getString("latitude", "");
    }

    @Override
    public void updateTitle() {
        // Runs the header setup and the first page load for the comment in the arguments;
        // dynamicInfo is refreshed on every call, even when the method returns early.
        dynamicInfo = getFragmentArguments().getParcelable("dynamic");
        CommentInfo commentTemp = getFragmentArguments().getParcelable("comment");
        if (commentTemp == null) {
            return;
        }
        // Returning to the same comment (same comment id) keeps the current list and scroll state
        // instead of reloading.
        if (comment != null && comment.getCommentId() == commentTemp.getCommentId()) {
            return;
        }
        comment = commentTemp;
        // For user id "561" the header shows the official-reply label in the theme colour and the
        // launcher icon, with no distance; any other user gets distance, nickname and an avatar
        // loaded from a fixed server prefix plus the head path.
        if (comment.getUserId().equals("561")) {
            distanceView.setText("");
            nicknameView.setText(getString(R.string.q_fit_official_reply));
            nicknameView.setTextColor(getColor(R.color.theme_color));
            headImage.setImageResource(R.mipmap.ic_launcher);
        } else {
            distanceView.setText(getString(R.string.km_with_brackets, comment.getDistance()));
            nicknameView.setText(comment.getNickName());
            nicknameView.setTextColor(0xff383838);
            loadImage("http://www.app-server.example/vrbicycle" + comment.getHeadPath(), headImage);
        }
        contentView2.setText(comment.getContent());
        dateView.setText(DateUtil.formatDate(comment.getCreateDate().getTimeMillis(), "yyyy-MM-dd"));

        comments.clear();
        // The refresh spinner is started by hand because this load is not triggered by a pull; the
        // 411 callbacks stop it.
        swipeRefresh.setRefreshing(true);
        commentAdapter.notifyDataSetChanged();

        loading = true;
        pageIndex = 0;
        List<Object> param = new ArrayList<>(6);
        param.add(comment.getDynamicId());
        param.add(comment.getCommentId());
        param.add("1");
        param.add("10");
        param.add(longitude);
        param.add(latitude);
        requestData(411, param);
    }

    /**
     * True only while a direct send from the bottom input is pending; replies posted from the
     * dialog do not set it.
     */
    private boolean sending;

    /**
     * Request-type tags echoed back through ApiResponse.getTimestamp() to route 408 results.
     */
    private final long typeDirect = 1, typeDialog = 2;

    @Override
    protected void onSuccess(Message msg) {
        switch (msg.what) {
            case 408: {
                ApiResponse response = (ApiResponse) msg.obj;
                dialog.dismiss();
                // Both counters are raised locally after a successful post rather than re-read
                // from the server.
                dynamicInfo.setCommentNum(dynamicInfo.getCommentNum() + 1);
                comment.setReplayNum(comment.getReplayNum() + 1);
                ((List) comments).add(0, response.getMessage());
                commentAdapter.notifyItemInserted(0);
                // Every row is rebound because inserting at 0 shifts the position of each existing
                // item.
                commentAdapter.notifyItemRangeChanged(0, commentAdapter.getItemCount());

                // Only a direct send clears the bottom input and releases the sending guard; a
                // dialog reply used its own input field, which is already gone.
                if (response.getTimestamp() == typeDirect) {
                    commentInput.setText("");
                    sending = false;
                }
                break;
            }
            case 411: {
                ApiResponse response = (ApiResponse) msg.obj;
                // A null or empty page leaves the list and pageIndex unchanged, so the next scroll
                // to the end requests the same page again.
                if (response.getMessage() != null && ((List) response.getMessage()).size() > 0) {
                    pageIndex++;
                    comments.addAll((List) response.getMessage());
                    commentAdapter.notifyDataSetChanged();
                }
                // The loading flag is cleared in both callbacks, success or failure; otherwise
                // load-more and pull-to-refresh would stay blocked for good.
                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
            }
        }
    }

    @Override
    protected void onFailure(Message msg) {
        switch (msg.what) {
            case 408: {
                // Failure releases the send guard and closes the progress dialog but keeps the
                // typed text so the user can retry.
                sending = false;
                dialog.dismiss();
                break;
            }
            case 411: {
                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_comment_detail;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rl_title_back) {
            activity.goBack();
        } else if (id == R.id.img_send) {
            // The default message is the empty-input prompt; the empty-content branch below leaves
            // it as is and falls through to the toast.
            String result = getString(R.string.please_input_comment);
            if (sending) {
                result = getString(R.string.releasing_command);
            } else if (TextUtils.isEmpty(commentInput.getText().toString())) {
                // 内容为空，提示输入评论
            } else if (!NetworkUtil.isNetworkAvailable(activity)) {
                result = getString(R.string.please_connect_network);
            } else {
                // Set before the request so repeated taps while it is pending only show the
                // releasing message.
                sending = true;
                activity.hideSoftInput();
                showProgressDialog(getString(R.string.releasing_command));

                List<Object> params = new ArrayList<>(6);
                params.add(comment.getDynamicId());
                params.add(commentInput.getText().toString());
                params.add(app.getCurrentUserId());
                params.add(comment.getCommentId());
                // An empty reply target marks a reply to the header comment itself rather than to
                // a row in the list.
                params.add("");
                params.add(longitude);
                params.add(latitude);
                params.add("2");

                sendRefreshRequest(408, typeDirect, params);
                return;
            }
            showToast(result);
        }
    }

    /**
     * Triggers the next page load when scrolling stops near the bottom after a downward scroll.
     */
    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        boolean scrollDown = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A zero dy keeps the last known direction, so a layout pass with no movement does not
            // reset it.
            if (dy > 0) {
                scrollDown = true;
            } else if (dy < 0) {
                scrollDown = false;
            } else {
                return;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                return;
            }
            // 向下滑动到接近末尾时加载下一页
            int firstComplete = layoutManager.findLastVisibleItemPosition();
            int itemCount = layoutManager.getItemCount();
            // Loads only after a downward scroll, when the last visible position is within the
            // final four items, and when no load is running: with 10 items, position 6 triggers (6
            // < 6 is false) while position 5 returns.
            if (!scrollDown || firstComplete < itemCount - 4 || loading) {
                return;
            }
            loading = true;
            List<Object> param = new ArrayList<>(6);
            param.add(comment.getDynamicId());
            param.add(comment.getCommentId());
            // Requests the page after the last one that returned data, e.g. pageIndex 1 requests
            // page "2".
            param.add(String.valueOf(pageIndex + 1));
            param.add("10");
            param.add(longitude);
            param.add(latitude);
            requestData(411, param);
        }
    }
}
