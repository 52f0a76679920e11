/*
 * Lists one group's parties for the current user, with paging, pull-to-refresh, and per-row
 * actions to open, edit or delete a party. updateTitle reads groupInfo from the arguments and
 * loads page one as call 372; the scroll listener asks for further pages, and onSuccess appends
 * them to parties. Deleting goes through a confirmation dialog that sends call 367 tagged with the
 * row position, and the reply removes that row. wantRefresh records that something changed and is
 * handed back when leaving, through either the toolbar icon or the back key.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupPartyAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PartyListFragment extends BaseFragment {

    private BaseApplication application;
    private SwipeRefreshLayout refreshLayout;
    private GroupPartyAdapter adapter;
    private LinearLayoutManager layoutManager;
    private List<GroupParty> parties = new ArrayList<>();
    private Dialog deleteDialog;
    private GroupInfo groupInfo;
    /**
     * Counts pages appended since the last reset; the next request asks for pageIndex + 1, so "3"
     * goes out after two pages have arrived.
     */
    private int pageIndex;
    /**
     * True while a page request is outstanding, which keeps the scroll listener from sending
     * another. Success or failure of call 372 clears it.
     */
    private boolean loading;
    /**
     * Once true, it stays true for the life of this fragment. A delete sets it, or it is copied
     * from a returning child screen, and nothing here sets it back to false.
     */
    private boolean wantRefresh;

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("from", "myParty");
                bundle.putBoolean("wantRefresh",wantRefresh);
                activity.showPreviousFragment(bundle);
            }
        });
        application = (BaseApplication) getApplicationInstance();
        layoutManager = new LinearLayoutManager(activity);
        adapter = new GroupPartyAdapter(activity,parties);
        adapter.setInMyParties(true);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // groupInfo goes along so the detail screen can check the user's identity type
                // before a join.
                Bundle bundle = new Bundle();
                bundle.putString("from","myParty");
                bundle.putParcelable("groupInfo",groupInfo);
                bundle.putParcelable("groupParty",parties.get(position));
                activity.openFragment(PartyDetailFragment.class,bundle);
            }
        });

        adapter.setOnReviseClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The release screen gets only the source and the party, not groupInfo.
                Bundle bundle = new Bundle();
                bundle.putString("from","myParty");
                bundle.putParcelable("groupParty",parties.get(position));
                activity.openFragment(GroupPartyReleaseFragment.class,bundle);
            }
        });

        adapter.setOnDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position and that row's party are captured now; the dialog later sends the
                // position back as the request tag.
                showDeleteDialog(position,parties.get(position));
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreListener());
        refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh starts over: the counter is zeroed, rows are cleared at once, and page
                // "1" of size "10" is requested for this user and group.
                pageIndex = 0;
                loading = true;
                parties.clear();
                adapter.resetFinishedPosition();
                adapter.notifyDataSetChanged();
                List<Object> params = new ArrayList<>(4);
                params.add(application.getCurrentUserId());
                params.add(groupInfo.getGroupId());
                params.add("1");
                params.add("10");
                requestData(372,params);
            }
        });
    }

    public void showDeleteDialog(final int position, final GroupParty groupParty){
        // A new view and listener are built on every call, so each listener holds the position and
        // party of its own call.
        View view = getLayoutInflater().inflate(R.layout.dialog_group_delete_party,new LinearLayout(activity));
        TextView tvText = (TextView) view.findViewById(R.id.tv_text);
        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
        ImageView imgClose = (ImageView) view.findViewById(R.id.img_close);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close icon and the confirm button both dismiss the dialog first; only
                // confirm sends the delete.
                deleteDialog.dismiss();
                if(v.getId() == R.id.tv_confirm){
                    List<Object> params = new ArrayList<>();
                    params.add(groupParty.getPartyId());
                    params.add(groupParty.getGroupId());
                    params.add(application.getCurrentUserId());
                    // The values go in order: party id, group id, user id, ten empty strings, the
                    // user id again and "2", with the row position as tag.
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add("");
                    params.add(application.getCurrentUserId());
                    params.add("2");
                    sendRequest(367, position, params);
                }
            }
        };
        imgClose.setOnClickListener(listener);
        tvConfirm.setOnClickListener(listener);
        tvText.setText(getString(R.string.is_delete_party_with_string,groupParty.getPartyName()));
        // The dialog is created and its window set up only once: centred, with the full-screen
        // flag, a width of nine tenths of screenWidth (1080 gives 972) and wrapped height. Later
        // calls only swap in the new view.
        if(deleteDialog == null){
            deleteDialog = new Dialog(activity, R.style.DialogStyle);
            deleteDialog.setContentView(view);
            if (deleteDialog.getWindow() != null) {
                deleteDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams param = deleteDialog.getWindow().getAttributes();
                param.gravity = Gravity.CENTER;
                param.width = screenWidth * 9 / 10;
                param.height = WindowManager.LayoutParams.WRAP_CONTENT;
                deleteDialog.onWindowAttributesChanged(param);
            }
            deleteDialog.setCanceledOnTouchOutside(true);
        } else {
            deleteDialog.setContentView(view);
        }
        deleteDialog.show();
    }

    @Override
    public void onSuccess(Message msg) {
        ApiResponse response;
        switch (msg.what){
            case 367:
                response = (ApiResponse) msg.obj;
                // Both flags record that a party is gone. wantRefresh travels back in the bundle,
                // and forceRefresh is a static flag on GroupPartyFragment.
                wantRefresh = true;
                GroupPartyFragment.forceRefresh = true;
                // The tag is the row position passed in showDeleteDialog, cast back to int.
                int index = (int) response.getTimestamp();
                parties.remove(index);
                adapter.resetFinishedPosition();
                adapter.notifyItemRemoved(index);
                // Rows from index onward are rebound, so their click positions match parties
                // again; removing index 2 of 6 shifts the old rows 3 to 5 down to 2 to 4.
                adapter.notifyItemRangeChanged(index,adapter.getItemCount());
                break;

            case 372:
                response = (ApiResponse) msg.obj;
                @SuppressWarnings("unchecked")
                List<GroupParty> newParties  = (List<GroupParty>) response.getMessage();
                // A null or empty page adds nothing and keeps pageIndex, but it still ends the
                // loading state and the spinner.
                if(newParties != null && newParties.size() > 0){
                    pageIndex++;
                    parties.addAll(newParties);
                    adapter.resetFinishedPosition();
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and returns to the previous screen with wantRefresh; any other
        // key returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Bundle bundle = new Bundle();
            bundle.putString("from", "myParty");
            bundle.putBoolean("wantRefresh",wantRefresh);
            activity.showPreviousFragment(bundle);
            return true;
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // The adapter gets the current user id on every visit, before the list reloads.
        adapter.setUserId(application.getCurrentUserId());
        String from = getFragmentArguments().getString("from","");
        switch (from){
            // Returning from "partyList" keeps wantRefresh as it is. "add" falls through to
            // "partyDetail", and both take the child's flag only while wantRefresh is still false,
            // so an earlier true is kept.
            case "partyList":
                break;

            case "add":

            case "partyDetail":
                if(!wantRefresh){
                    wantRefresh = getFragmentArguments().getBoolean("wantRefresh");
                }
                break;

        }
        groupInfo = getFragmentArguments().getParcelable("groupInfo");
        // Without groupInfo in the arguments, no reload happens and the current rows stay.
        if(groupInfo != null){
            refreshLayout.setRefreshing(true);
            pageIndex = 0;
            loading = true;
            parties.clear();
            adapter.resetFinishedPosition();
            adapter.notifyDataSetChanged();
            List<Object> params = new ArrayList<>(4);
            params.add(application.getCurrentUserId());
            params.add(groupInfo.getGroupId());
            params.add("1");
            params.add("10");
            requestData(372,params);
        }
    }

    @Override
    public void onFailure(Message msg) {
        switch (msg.what){
            // Only a failed page request is handled, by ending the loading state so a later scroll
            // can retry. A failed delete leaves the row in place.
            case 372:
                loading = false;
                refreshLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.my_party);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_swipe_list;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    private class LoadMoreListener extends RecyclerView.OnScrollListener{

        /**
         * Holds the direction of the latest scroll that moved; a dy of 0 keeps the previous value.
         */
        boolean scrollingDown = false;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollingDown = true;
            } else if (dy < 0) {
                scrollingDown = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Load-more is checked only when scrolling stops, and only after a downward scroll,
            // near the end of the list and with no request outstanding.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int first = layoutManager.findLastVisibleItemPosition();
                // With getItemCount() at 20 the threshold is 16, so the check passes once
                // findLastVisibleItemPosition() reaches 16.
                int last = layoutManager.getItemCount() - 4;
                if (scrollingDown) {
                    if (first >= last && !loading){
                        loading = true;
                        List<Object> params = new ArrayList<>();
                        params.add(application.getCurrentUserId());
                        params.add(groupInfo.getGroupId());
                        params.add(String.valueOf(pageIndex + 1));
                        params.add("10");
                        // requestData takes no tag here, and pageIndex + 1 names the next page, so
                        // the page after the first is "2".
                        requestData(372, params);
                    }
                }
            }
        }
    }
}
