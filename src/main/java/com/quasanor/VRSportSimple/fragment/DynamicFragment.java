/*
 * Shows a paged list of posts, ten per page, with pull-to-refresh, loading on scroll and like
 * toggling on each row. loadPage asks for page pageIndex + 1 (403), and onSuccess appends the
 * reply to dynamics, which the adapter shares. loading keeps page requests one at a time.
 * reloadPending lets a refresh made during a load wait for that reply, discard it and then ask for
 * page 1. Tapping a row opens DynamicDetailFragment with the post parcelled; updateTitle later
 * redraws that row's counts or, when the static needRefresh is set, reloads the list.
 */
package com.quasanor.VRSportSimple.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.DynamicListAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.dynamic.DynamicInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends BaseFragment {
    /**
     * Static so other screens can ask for a full reload; updateTitle reads and clears it, and
     * initViews clears it after the first load starts.
     */
    public static boolean needRefresh = false;

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private DynamicListAdapter adapter;

    private List<DynamicInfo> dynamics = new ArrayList<>();

    private String longitude, latitude;

    /**
     * pageIndex counts non-empty pages received. pendingPosition is the row last opened, and is
     * set to -1 once it has been redrawn.
     */
    private int pageIndex , pendingPosition;
    private boolean loading;
    // Set when a pull-to-refresh arrives while a page load is pending; that reply is dropped and
    // page 1 is requested once it answers.
    private boolean reloadPending;

    private BaseApplication app;
    private Dialog progressDialog;

    @Override
    protected void initViews() {
        setRightIcon(R.drawable.add_dynamic, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();

                // Tells AddDynamicFragment it was opened from this list's add icon.
                args.putString("from" , "addDefault");

                activity.openFragment(AddDynamicFragment.class , args);
            }
        });

        layoutManager = new LinearLayoutManager(activity);

        adapter = new DynamicListAdapter(this , dynamics);
        adapter.setLikeClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showProgressDialog(getString(R.string.clicking_like));

                List<Object> params = new ArrayList<>(2);
                params.add(app.getCurrentUserId());
                params.add(dynamics.get(position).getDynamicId());

                // The row position goes along as the request tag and is read back from
                // getTimestamp in onSuccess to find the post to update.
                sendRequest(dynamics.get(position).hasClickLike() ? 406 : 405
                        , position, params);
            }
        });
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                pendingPosition = position;

                Bundle args = new Bundle();

                // hasDynamicInfo tells the detail screen to build its header from this parcel and
                // skip its own detail request.
                args.putBoolean("hasDynamicInfo" , true);
                args.putParcelable("dynamic" , dynamics.get(position));

                activity.openFragment(DynamicDetailFragment.class , args);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ListScrollListener());

        swipeRefresh = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setColorSchemeResources(R.color.theme_color);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 0;

                dynamics.clear();
                adapter.notifyDataSetChanged();

                // A pending page reply would belong to the cleared list, so the new request waits
                // for it through reloadPending instead of running alongside it.
                if (loading) {
                    reloadPending = true;
                } else {
                    loadPage();
                }
            }
        });

        SharedPreferences sp = getSharedPrefs();

        app = (BaseApplication) getApplicationInstance();
        longitude = sp.getString("longitude", "");
        latitude = sp.getString("latitude", "");

        // Shows the spinner for the first load; the 403 reply or its failure hides it.
        swipeRefresh.setRefreshing(true);

        loadPage();

        DynamicFragment.needRefresh = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dynamic;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    /**
     * Sets loading before sending, and it stays set until a 403 reply is handled without a pending
     * reload. Example: with pageIndex 2, page "3" is requested.
     */
    private void loadPage(){
        loading = true;

        List<Object> params = new ArrayList<>(7);

        params.add(app.getCurrentUserId());
        params.add(longitude);
        params.add(latitude);
        params.add(String.valueOf(pageIndex + 1));
        params.add("10");
        params.add("");
        params.add("");

        requestData(403 , params);
    }

    @Override
    public void onSuccess(Message msg) {
        ApiResponse response;

        switch (msg.what){
            case 403 :
                // A refresh came in while this page was loading. The reply is dropped and page 1
                // is requested, which leaves loading and the spinner on.
                if (reloadPending) {
                    reloadPending = false;
                    loadPage();
                    break;
                }

                List<DynamicInfo> infos = (List<DynamicInfo>) ((ApiResponse) msg.obj).getMessage();

                // An empty page leaves pageIndex unchanged, so the next scroll asks for the same
                // page again.
                if (infos != null && infos.size() > 0) {
                    pageIndex++;

                    dynamics.addAll(infos);

                    adapter.notifyDataSetChanged();
                }

                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
            case 405 :
                response = (ApiResponse) msg.obj;

                progressDialog.dismiss();

                // getTimestamp carries the row position that the like listener passed to
                // sendRequest.
                DynamicInfo info = dynamics.get((int) response.getTimestamp());

                info.setHasClickLike(true);
                info.setClickLikeNum(info.getClickLikeNum() + 1);

                refreshItemLikeState((int) response.getTimestamp());
                break;
            case 406 :
                response = (ApiResponse) msg.obj;

                progressDialog.dismiss();

                info = dynamics.get((int) response.getTimestamp());

                info.setHasClickLike(false);
                info.setClickLikeNum(info.getClickLikeNum() - 1);

                refreshItemLikeState((int) response.getTimestamp());
                break;
        }
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what){
            case 405 : progressDialog.dismiss();break;
            case 406 : progressDialog.dismiss();break;
            case 403 :
                // Same hand-off as in onSuccess, so a failed stale load still leads to the page-1
                // request.
                if (reloadPending) {
                    reloadPending = false;
                    loadPage();
                    break;
                }

                loading = false;
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    @Override
    public void updateTitle() {
        super.updateTitle();

        // A pending full reload takes precedence over redrawing the row opened earlier.
        if(needRefresh){
            needRefresh = false;
            swipeRefresh.setRefreshing(true);

            pageIndex = 0;
            dynamics.clear();
            adapter.notifyDataSetChanged();

            loadPage();
        }else if(pendingPosition >= 0){
            // Redraws the opened row from dynamics in case its likes or comments changed on the
            // detail screen.
            refreshItemLikeState(pendingPosition);
            pendingPosition = -1;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.dynamic);
    }

    /**
     * An on-screen row has its comment count, like count and like icon set directly from dynamics,
     * with no rebind. An off-screen row is only marked changed, so the adapter rebinds it when it
     * appears.
     */
    private void refreshItemLikeState(int position){
        View view = layoutManager.findViewByPosition(position);

        if (view == null) {
            adapter.notifyItemChanged(position);
        } else {
            DynamicInfo info = dynamics.get(position);
            TextView tv_comment_num = view.findViewById(R.id.tv_comment);
            TextView tv_add_like = view.findViewById(R.id.tv_like);
            ImageView img_add_like = view.findViewById(R.id.img_like);

            tv_comment_num.setText(String.valueOf(info.getCommentNum()));
            tv_add_like.setText(String.valueOf(info.getClickLikeNum()));

            if (info.hasClickLike()) {
                tv_add_like.setTextColor(getColor(R.color.theme_color));
                img_add_like.setImageResource(R.drawable.dynamic_tag_like_select);
            } else {
                // An unliked row uses a fixed text color instead of the theme color.
                tv_add_like.setTextColor(0xff1a1a1a);
                img_add_like.setImageResource(R.drawable.dynamic_tag_like_not_select);
            }
        }
    }

    /**
     * Same trigger as the detail screen's: a downward scroll that stops within four items of the
     * end loads the next page, unless a load is already pending.
     */
    private class ListScrollListener extends RecyclerView.OnScrollListener{
        boolean scrollingDown = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if(dy > 0){
                scrollingDown = true;
            }else if(dy < 0){
                scrollingDown = false;
            }else{
                return;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int maxPosition = layoutManager.getItemCount();

                // Example: with 10 items, stopping with position 6 or later visible calls
                // loadPage.
                if(scrollingDown && lastVisiblePosition >= maxPosition - 4 && !loading){
                    loadPage();
                }
            }
        }
    }

    /**
     * Builds a new dialog on each call, centered, wrapping its content and not closed by outside
     * touches; the like and unlike replies dismiss it in both onSuccess and onFailure.
     */
    private void showProgressDialog(String tip){
        View view = getLayoutInflater().inflate(R.layout.dialog_progress, new LinearLayout(activity));

        ((TextView)view.findViewById(R.id.tv_content)).setText(tip);

        progressDialog = new Dialog(activity , R.style.DialogStyle);
        progressDialog.setContentView(view);

        if(progressDialog.getWindow() != null){
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        progressDialog.onWindowAttributesChanged(params);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
