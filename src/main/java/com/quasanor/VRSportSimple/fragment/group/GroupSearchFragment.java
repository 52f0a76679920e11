/*
 * Searches groups by name around the user's stored location, with swipe refresh and paging on
 * scroll. Tapping a row opens that group's detail screen. initViews sends the first unfiltered
 * request. After that, the search icon, keyboard search, refresh, an emptied box and scrolling
 * near the end all go through requestGroups, whose reply arrives under code 363. Each reset sets
 * page to 0 before requesting, and this is what lets requestGroups mark every reply still pending
 * as stale, so that only replies for the new query are appended.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchFragment extends BaseFragment implements OnClickListener{
	private RelativeLayout clearButton;
	private EditText searchEditText;
	private LinearLayoutManager layoutManager;
	private SwipeRefreshLayout refreshLayout;
    private GroupAdapter adapter;
    private List<GroupInfo> groups = new ArrayList<GroupInfo>();
	private boolean loading;
	/**
	 * Requests sent and not yet answered, and how many of those answers belong to a list that has
	 * since been cleared and must be dropped.
	 */
	private int pendingRequests;
	private int staleResponses;
	private BaseApplication application;
	/**
	 * Batches appended since the last reset; 0 means the next request starts a new list.
	 */
	private int page;
	/**
	 * Read once from shared preferences, empty if nothing was stored, and sent unchanged with
	 * every request.
	 */
	private String longitude;
	private String latitude;
	private String keyword;
    
	@Override
	protected void initViews() {
		this.setLeftIcon(R.drawable.title_back, null);
        searchEditText = (EditText) this.findViewById2(R.id.edit_text);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnEditorActionListener(new SearchEditorListener());
		clearButton=(RelativeLayout) this.findViewById2(R.id.rl_delete);
		clearButton.setOnClickListener(this);
		ImageView search = (ImageView) this.findViewById2(R.id.img_search);
		search.setOnClickListener(this);
		
        layoutManager = new LinearLayoutManager(activity);
        adapter = new GroupAdapter(activity, groups);
		adapter.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				Bundle args = new Bundle();
				args.putParcelable("groupInfo", groups.get(position));
				activity.openFragment(GroupDetailFragment.class, args);
			}
		});
		
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new LoadMoreScrollListener());
        
        refreshLayout = (SwipeRefreshLayout)findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				activity.showLoading();
				page = 0;
				groups.clear();
				adapter.notifyDataSetChanged();
		        // Refresh keeps the previous keyword when the box is empty instead of clearing it.
		        if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
		        	keyword = searchEditText.getText().toString();
		        }
				requestGroups();
			}
		});
        
        application = (BaseApplication) getApplicationInstance();
        SharedPreferences preferences = getSharedPrefs();
        longitude = preferences.getString("longitude", "");
        latitude = preferences.getString("latitude", "");
        keyword = "";
        // Shows the spinner and loads the first unfiltered batch as soon as the views exist.
        refreshLayout.setRefreshing(true);
        requestGroups();
	}
	
	private void requestGroups() {
		loading = true;
		// A request for a fresh list makes every reply still outstanding stale. Example: with 2
		// requests pending, a new search sets staleResponses to 2 and pendingRequests to 3, so the
		// next two replies are dropped and the third is used.
		if (page == 0) {
			staleResponses = pendingRequests;
		}
		pendingRequests++;
		List<Object> args = new ArrayList<Object>(7);
      	args.add(application.getCurrentUserId());
      	args.add(longitude);
      	args.add(latitude);
      	// One past the batches already appended, so a fresh list sends 1.
      	args.add(page + 1);
      	args.add("10");
      	args.add(keyword);
      	args.add((byte) 0);
        requestData(363, args);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Message msg) {
		switch (msg.what) {
		case 363:
            // Each reply lowers the pending count whether it is used or not. A stale reply also
            // uses up one stale slot and leaves loading and the spinner as they are.
            pendingRequests--;
            if (staleResponses > 0) {
            	staleResponses--;
            	break;
            }
            ApiResponse response = (ApiResponse) msg.obj;
            List<GroupInfo> data = (List<GroupInfo>) response.getMessage();
        	// Data is appended, and page advanced, only for a non-empty reply. An empty first
        	// batch shows a toast; an empty later batch only stops the spinner.
        	if (data != null && data.size() > 0) {
        		groups.addAll(data);
        		adapter.notifyDataSetChanged();
        		page++;
            } else if (page == 0) {
            	showToast(getString(R.string.no_more_group_data));
            }
        	loading = false;
            refreshLayout.setRefreshing(false);
			break;
		}
	}
	
	@Override
	public void onFailure(Message msg) {
		switch (msg.what) {
		case 363:
            pendingRequests--;
            if (staleResponses > 0) {
            	staleResponses--;
            	break;
            }
        	loading = false;
        	refreshLayout.setRefreshing(false);
			break;
		}
	}
	
	@Override
	public void updateTitle() {

	}
	
	@Override
	public String getTitle() {
		return getString(R.string.has_join_group);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_group_search;
	}
	
	@Override
	public int getBackgroundResId() {
		return R.color.white;
	}
	
	/**
	 * The clear button empties the text, and the text watcher then reloads the unfiltered list.
	 * The search icon starts a new filtered query, and an empty box only shows a toast.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_delete:
			searchEditText.setText("");
			break;
			
		case R.id.img_search:
	        if (TextUtils.isEmpty(searchEditText.getText().toString())) {
				showToast(getString(R.string.please_input_search_group_name));
				return;
			}
			activity.showLoading();
			keyword = searchEditText.getText().toString();
			page = 0;
			groups.clear();
			adapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(true);
			requestGroups();
			break;
		}
	}

    /**
     * The keyboard's search action behaves like the search icon and consumes the event. Any other
     * action returns false.
     */
    private class SearchEditorListener implements OnEditorActionListener {
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        if (TextUtils.isEmpty(searchEditText.getText().toString())) {
					showToast(getString(R.string.please_input_search_group_name));
					return true;
				}
				activity.showLoading();
				keyword = searchEditText.getText().toString();
				page = 0;
				groups.clear();
				adapter.notifyDataSetChanged();
				refreshLayout.setRefreshing(true);
				requestGroups();
				return true;
            }
            return false;
        }
    }
    
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
				page = 0;
				groups.clear();
				adapter.notifyDataSetChanged();
				keyword = "";
            	refreshLayout.setRefreshing(true);
				requestGroups();
            }
        }
    }
    
    private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        boolean scrollingDown = false;

		@Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Example for the check below: with 20 rows, stopping with index 16 visible loads
                // more (16 >= 16), while index 15 does not.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                // load the next page once scrolling down stops within 4 items of the end
				if (scrollingDown && lastVisibleItem >= itemCount - 4 && !loading) {
					requestGroups();
				}
            }
        }

		@Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                scrollingDown = true;
            }
            else if (dy < 0) {
                scrollingDown = false;
            }
        }
    }
}
