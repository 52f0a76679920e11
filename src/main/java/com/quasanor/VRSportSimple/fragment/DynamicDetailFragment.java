/*
 * Shows one post with its author header, a likes row and a paged comment list, and lets the user
 * like, unlike and comment on it. Loading starts in updateTitle or on pull-to-refresh. The post
 * detail (404), the like list (407) and the first comment page (410) are requested together.
 * onSuccess counts those replies in loadedCount, so the spinner stops and the adapter redraws only
 * when all three are in. likeList and commentList are shared with DynamicDetailAdapter, so every
 * change to them is followed by a notify call. The second argument to sendRequest comes back
 * through ApiResponse.getTimestamp, which is how this code tells refresh replies for 410 from
 * load-more replies.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.quasanor.VRSportSimple.adapter.DynamicDetailAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.dynamic.ClickLikeInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.CommentInfo;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the back button, the avatar and the send icon wired in
 * initViews.
 */
public class DynamicDetailFragment extends BaseFragment implements View.OnClickListener{
    private EditText commentEdit;
    private ImageView headImage;
    private TextView nicknameView , distanceView , dateView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private DynamicDetailAdapter adapter;

    /**
     * Replaced by each showProgressDialog call; the like, unlike and comment replies dismiss
     * whichever dialog is current, in both onSuccess and onFailure.
     */
    private Dialog progressDialog;

    // loadedCount counts finished refresh requests (detail, likes, comments); 3 means all done
    private int commentPage , loadedCount;

    private BaseApplication app;
    /**
     * Read once from shared preferences in initViews, with empty strings when unset, and sent with
     * the detail and comment requests.
     */
    private String longitude , latitude;

    /**
     * loadingMore stops a second comment-page request while one is pending; commenting stops a
     * second send while a comment is being posted.
     */
    private boolean loadingMore , commenting;

    /**
     * Null until a post is known, either from the fragment arguments or from the 404 reply; the
     * send button returns early while it is null.
     */
    private DynamicInfo dynamicInfo;


    /**
     * Passed as the tag of 410 requests and compared with getTimestamp in onSuccess: refresh
     * replies count toward loadedCount, while load-more replies redraw at once.
     */
    private final long MODE_LOAD_MORE = 0L;
    private final long MODE_REFRESH = 1L;

    /**
     * Adapter position of the comment opened in CommentDetailFragment; updateTitle redraws that
     * row on return and resets this to -1.
     */
    private int pendingPosition = -1;

    /**
     * Handed to the adapter by reference in initViews, so they are cleared and filled in place and
     * never reassigned.
     */
    private ArrayList<ClickLikeInfo> likeList = new ArrayList<>();
    private ArrayList<CommentInfo> commentList = new ArrayList<>();

    @Override
    protected void initViews() {
        // The framework title bar is hidden, and the guideline is then placed at that bar's height
        // so the layout's own title row takes its place.
        setTitleHidden(true);

        ((Guideline)findViewById2(R.id.guide_line_title)).setGuidelineBegin(getTitleView().getTitleBarHeight());

        RelativeLayout rl_title_back = (RelativeLayout) findViewById2(R.id.rl_title_back);
        ImageView img_send = (ImageView) findViewById2(R.id.img_send);
        rl_title_back.setOnClickListener(this);
        img_send.setOnClickListener(this);

        headImage = (ImageView) findViewById2(R.id.img_head);
        nicknameView = (TextView) findViewById2(R.id.tv_nickname);
        distanceView = (TextView) findViewById2(R.id.tv_distance);
        dateView = (TextView) findViewById2(R.id.tv_date);
        commentEdit = (EditText) findViewById2(R.id.et_comment);

        headImage.setOnClickListener(this);

        layoutManager = new LinearLayoutManager(activity);

        adapter = new DynamicDetailAdapter(this , likeList , commentList);
        adapter.setLikeListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Sends 406 to remove the like when the post is already liked, else 405 to add it;
                // the row position goes along as the request tag, but neither reply reads it.
                if(!NetworkUtil.isNetworkAvailable(activity)){
                    showToast(getString(R.string.please_connect_network));
                }else {
                    showProgressDialog(getString(R.string.clicking_like));

                    List<Object> params = new ArrayList<>(2);

                    params.add(app.getCurrentUserId());
                    params.add(dynamicInfo.getDynamicId());

                    sendRequest(dynamicInfo.hasClickLike() ? 406 : 405,
                            position, params);
                }
            }
        });
        adapter.setCommentListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                pendingPosition = position;

                Bundle args = new Bundle();

                args.putParcelable("dynamic" , dynamicInfo);
                // Comments follow the post row and, when likes exist, the likes row, so the offset
                // is 2 or 1; with likes, position 3 maps to commentList index 1.
                args.putParcelable(
                        "comment", commentList.get((position - (likeList.size() > 0 ? 2 : 1)))
                );

                activity.openFragment(CommentDetailFragment.class , args);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new DetailScrollListener());

        swipeRefresh = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts the three-reply count and the comment paging, and empties both lists so
                // the adapter shows nothing until the replies arrive.
                loadedCount  = commentPage = 0;

                likeList.clear();
                commentList.clear();

                adapter.setDynamicInfo(null);
                adapter.notifyDataSetChanged();

                // Before the first 404 reply, only the id from the fragment arguments is known.
                int dynamicId = dynamicInfo != null ? dynamicInfo.getDynamicId()
                        : getFragmentArguments().getInt("dynamicId");

                List<Object> params = new ArrayList<>(4);

                params.add(app.getCurrentUserId());
                params.add(longitude);
                params.add(latitude);
                params.add(dynamicId);

                requestData(404 , params);

                loadComments(dynamicId);
            }
        });

        app = (BaseApplication) getApplicationInstance();

        SharedPreferences sp = getSharedPrefs();

        longitude = sp.getString("longitude", "");
        latitude = sp.getString("latitude", "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dynamic_detail;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public void onClick(View v) {
        String tips;
        switch (v.getId()){
            case R.id.rl_title_back : activity.goBack();   break;
            case R.id.img_head : break;
            // Checks run in order: a post still sending, empty text, then no network; each refusal
            // sets its own toast text, shown at the end of the case.
            case R.id.img_send :
                if (dynamicInfo == null)    return;
                if(commenting){
                    tips = getString(R.string.releasing_command);
                }else if(TextUtils.isEmpty(commentEdit.getText().toString())){
                    tips = getString(R.string.please_input_comment);
                }else if(!NetworkUtil.isNetworkAvailable(activity)){
                    tips = getString(R.string.please_connect_network);
                }else {
                    commenting = true;

                    activity.hideSoftInput();

                    showProgressDialog(getString(R.string.releasing_command));

                    List<Object> params = new ArrayList<>(6);

                    params.add(dynamicInfo.getDynamicId());          //动态ID
                    params.add(commentEdit.getText().toString());    //评论内容
                    params.add(app.getCurrentUserId());                     //用户ID
                    params.add("");
                    params.add("");
                    params.add(longitude);                           //经度
                    params.add(latitude);                            //纬度
                    params.add("1");

                    // The 408 reply clears the input and reloads the comments from page 1.
                    requestRefresh(408 , params);

                    // Returns so the toast below runs only for the refusal cases.
                    return;
                }
                showToast(tips);
                break;
        }
    }

    /**
     * Requests page 1 of likes (407) and page 1 of comments (410, refresh mode), ten items each;
     * both replies count toward loadedCount. loadingMore is set so that scrolling cannot ask for
     * page 2 before page 1 arrives.
     */
    private void loadComments(int dynamicId){
        List<Object> params = new ArrayList<>(3);

        params.add(dynamicId);
        params.add("1");
        params.add("10");

        requestData(407 , params);

        loadingMore = true;

        params = new ArrayList<>(5);

        params.add(dynamicId);
        params.add(longitude);
        params.add(latitude);
        params.add("1");
        params.add("10");

        sendRequest(410 , MODE_REFRESH , params);
    }

    /**
     * Records the last scroll direction, and when scrolling stops after moving down near the end
     * of the list, asks for the next comment page.
     */
    private class DetailScrollListener extends RecyclerView.OnScrollListener {
        boolean scrollingDown = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if(dy > 0){
                scrollingDown = true;
            }else if(dy < 0){
                scrollingDown = false;
            }else{
                // A zero dy keeps the previous direction.
                return;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int maxPosition = layoutManager.getItemCount();

                // Example: with 20 items the threshold is 16, so stopping with position 16 or
                // later visible starts a load of page commentPage + 1.
                if(scrollingDown && lastVisiblePosition >= maxPosition - 4 && !loadingMore){
                    loadingMore = true;

                    List<Object> params = new ArrayList<>(5);

                    params.add(dynamicInfo.getDynamicId());
                    params.add(longitude);
                    params.add(latitude);
                    params.add(String.valueOf(commentPage + 1));
                    params.add("10");

                    sendRequest(410 , MODE_LOAD_MORE, params);
                }
            }
        }
    }

    /**
     * Builds a new dialog on each call, centered, wrapping its content and not closed by outside
     * touches, showing tip.
     */
    private void showProgressDialog(String tip){
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));

        ((TextView)view.findViewById(R.id.tv_content)).setText(tip);

        progressDialog = new Dialog(activity , R.style.DialogStyle);
        progressDialog.setContentView(view);

        if(progressDialog.getWindow() != null){
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            progressDialog.onWindowAttributesChanged(params);
        }

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onSuccess(Message msg) {
        switch (msg.what){
            case 404 :
                ApiResponse response = (ApiResponse) msg.obj;

                // On the first load the header is filled from the reply. On a later refresh the
                // existing object is kept, and only its like count, comment count and like flag
                // are copied in.
                if(dynamicInfo == null){
                    dynamicInfo = (DynamicInfo) response.getMessage();

                    nicknameView.setText(dynamicInfo.getNickName());
                    distanceView.setText(getString(R.string.km_with_brackets,dynamicInfo.getDistance()));
                    dateView.setText(DateUtil.formatDate(dynamicInfo.getCreateDate().getTimeMillis(), "yyyy-MM-dd"));

                    // The avatar URL is a fixed prefix followed by the post's head path.
                    loadImage("http://www.images.example/vrbicycle"+dynamicInfo.getHeadPath() , headImage);
                }else{
                    DynamicInfo info = (DynamicInfo) response.getMessage();

                    dynamicInfo.setClickLikeNum(info.getClickLikeNum());
                    dynamicInfo.setCommentNum(info.getCommentNum());
                    dynamicInfo.setHasClickLike(info.hasClickLike());
                }

                adapter.setDynamicInfo(dynamicInfo);

                loadedCount ++;
                if(loadedCount==3){
                    swipeRefresh.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 410 :
                ApiResponse commentResponse = (ApiResponse) msg.obj;
                List<CommentInfo> commentInfos = (List<CommentInfo>) commentResponse.getMessage();

                if(commentInfos != null && commentInfos.size() > 0){
                    // commentPage counts non-empty pages received; an empty page leaves it
                    // unchanged, so the next load-more asks for the same page again.
                    commentPage ++;
                    commentList.addAll(commentInfos);

                    // Load-more replies redraw at once; refresh replies wait for the loadedCount
                    // check below.
                    if(commentResponse.getTimestamp() == MODE_LOAD_MORE){
                        adapter.notifyDataSetChanged();
                    }
                }

                loadingMore = false;

                if(commentResponse.getTimestamp() == MODE_REFRESH){
                    loadedCount ++;
                    if(loadedCount==3){
                        swipeRefresh.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 407:
                List<ClickLikeInfo> likeInfos = (List<ClickLikeInfo>)((ApiResponse) msg.obj).getMessage();

                if(likeInfos != null && likeInfos.size() > 0){
                    likeList.addAll(likeInfos);
                }

                loadedCount ++;
                if(loadedCount==3){
                    swipeRefresh.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }
                break;
            // After a comment is posted, only the comments are reloaded. loadedCount starts at 2,
            // so the single 410 reply brings it to 3 and ends the spinner. The comment count is
            // raised locally instead of being fetched again.
            case 408 :
                progressDialog.dismiss();
                commenting = false;

                commentPage = 0;
                loadedCount = 2;

                swipeRefresh.setRefreshing(true);

                commentEdit.setText("");

                commentList.clear();
                dynamicInfo.setCommentNum(dynamicInfo.getCommentNum()+1);
                adapter.notifyDataSetChanged();

                loadingMore = true;

                List<Object> params = new ArrayList<>(5);

                params.add(dynamicInfo.getDynamicId());
                params.add(longitude);
                params.add(latitude);
                params.add("1");
                params.add("10");

                sendRequest(410 , MODE_REFRESH, params);
                break;
            case 405 :
                ApiResponse likeResponse = (ApiResponse) msg.obj;

                progressDialog.dismiss();

                dynamicInfo.setHasClickLike(true);
                dynamicInfo.setClickLikeNum(dynamicInfo.getClickLikeNum() + 1);

                // The new like goes to the front of the list.
                likeList.add(0 , (ClickLikeInfo) likeResponse.getMessage());

                // When it is the only like, the likes row appears and shifts every comment down
                // one position, so the whole list is redrawn; otherwise only positions 0 and 1
                // change.
                if(likeList.size() == 1){
                    adapter.notifyDataSetChanged();
                }else{
                    adapter.notifyItemRangeChanged(0,2);
                }
                break;
            case 406 :
                progressDialog.dismiss();

                dynamicInfo.setHasClickLike(false);
                dynamicInfo.setClickLikeNum(dynamicInfo.getClickLikeNum() - 1);

                // Looks for the current user's entry in the loaded likes, comparing user ids with
                // equals.
                boolean isFound = false;
                for (ClickLikeInfo info : likeList){
                    if(info.getUserId().equals(app.getCurrentUserId())){
                        isFound = true;
                        break;
                    }
                }

                // If found, the like list is fetched again with loadedCount at 2, so the one 407
                // reply finishes the refresh; otherwise only the post row is redrawn for the new
                // count.
                if(isFound){
                    loadedCount = 2;
                    swipeRefresh.setRefreshing(true);
                    likeList.clear();

                    adapter.notifyDataSetChanged();

                    params = new ArrayList<>(3);

                    params.add(dynamicInfo.getDynamicId());
                    params.add("1");
                    params.add("10");

                    requestData(407 , params);
                }else{
                    adapter.notifyItemChanged(0);
                }
                break;
        }
    }

    /**
     * Relies on fall-through: 408 also clears commenting before the dismiss, and 410 also clears
     * loadingMore before the spinner stops.
     */
    @Override
    public void onFailure(Message msg) {
        switch (msg.what){
            case 408 : commenting = false;
            case 405 :
            case 406 : progressDialog.dismiss();   break;
            case 410 : loadingMore = false;
            case 404 :
            case 407 :
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    @Override
    public void updateTitle() {
        // pendingPosition is above 0 only after a comment row was opened; the post row and that
        // comment row are redrawn.
        if(pendingPosition > 0){
            adapter.notifyItemChanged(0);
            adapter.notifyItemChanged(pendingPosition);

            pendingPosition = -1;
        }

        int dynamicId;

        // With a post parcelled by the list screen, the header is filled at once and no 404 is
        // sent, so loadedCount starts at 1 and only the likes and comments replies are awaited.
        if(getFragmentArguments().getBoolean("hasDynamicInfo")){
            DynamicInfo info = getFragmentArguments().getParcelable("dynamic");

            if(info == null){
                return;
            }

            // The same post shown again is left as it is, with nothing reloaded.
            if(dynamicInfo != null && dynamicInfo.getDynamicId() == info.getDynamicId()) return;

            dynamicInfo = info;

            nicknameView.setText(dynamicInfo.getNickName());
            distanceView.setText(getString(R.string.km_with_brackets,dynamicInfo.getDistance()));
            dateView.setText(DateUtil.formatDate(dynamicInfo.getCreateDate().getTimeMillis(), "yyyy-MM-dd"));

            loadImage("http://www.images.example/vrbicycle"+dynamicInfo.getHeadPath() , headImage);

            swipeRefresh.setRefreshing(true);

            loadedCount = 1;
            commentPage = 0;

            likeList.clear();
            commentList.clear();

            adapter.setDynamicInfo(dynamicInfo);
            adapter.notifyDataSetChanged();

            dynamicId = dynamicInfo.getDynamicId();
        }else{
            // With only an id, the header also comes from the 404 reply, so the count starts at 0.
            dynamicId = getFragmentArguments().getInt("dynamicId");

            if(dynamicInfo != null && dynamicInfo.getDynamicId() == dynamicId) return;

            swipeRefresh.setRefreshing(true);

            loadedCount = commentPage = 0;
            dynamicInfo = null;

            likeList.clear();
            commentList.clear();

            adapter.setDynamicInfo(null);

            adapter.notifyDataSetChanged();

            List<Object> params = new ArrayList<>(4);

            params.add(app.getCurrentUserId());
            params.add(longitude);
            params.add(latitude);
            params.add(dynamicId);

            requestData(404 , params);
        }

        loadComments(dynamicId);
    }

    @Override
    public String getTitle() {
        return "";
    }
}
