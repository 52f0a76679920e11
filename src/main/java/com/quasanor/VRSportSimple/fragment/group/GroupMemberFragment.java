/*
 * Lists the members of one group, with keyword search, swipe refresh and paging on scroll. Through
 * dialogs, the user can change a member's role, remove a member or hand over leadership.
 * updateTitle takes the group and mode flags from the fragment arguments and resets the list.
 * Every search, refresh or paging trigger goes through requestMembers, whose reply comes back to
 * onSuccess or onFailure under code 354. Role actions are sent under code 352, and when one
 * succeeds the list is cleared and fetched again from the first batch. The members list is shared
 * with the adapter and is only changed in place.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupRoleAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.httpbean.group.GroupMember;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberFragment extends BaseFragment implements OnClickListener{
	private RelativeLayout clearButton;
	private EditText searchEditText;
	private LinearLayoutManager layoutManager;
	private SwipeRefreshLayout refreshLayout;
    private GroupRoleAdapter memberAdapter;
    private List<GroupMember> members = new ArrayList<GroupMember>();
	/**
	 * Set when a member request is sent and cleared only when the latest reply is handled. While
	 * it is set, the scroll listener asks for no further batch.
	 */
	private boolean loading;
	private BaseApplication application;
	/**
	 * Number of batches appended since the last reset. requestMembers sends page + 1, and page
	 * only grows when a reply brings members.
	 */
	private int page;
	/**
	 * Member-list requests sent and not yet answered. Only the reply to the latest one is used.
	 */
	private int pendingRequests;
	/**
	 * Filter sent with every member request. It is empty after updateTitle and after the search
	 * box is emptied.
	 */
	private String keyword;
	/**
	 * Holds whichever dialog was shown last; the listeners of both dialogs dismiss through this
	 * field.
	 */
	private Dialog dialog;
	private GroupInfo group;
	/**
	 * Read from the "isGiveLeader" argument. When it is set, tapping a row offers to hand
	 * leadership to that member; otherwise row taps do nothing.
	 */
	private boolean giveLeader;
	
	@Override
	protected void initViews() {
		this.setLeftIcon(R.drawable.title_back, null);
        searchEditText = (EditText) this.findViewById2(R.id.edit_text);
        searchEditText.setHint(R.string.member_nickname);
        searchEditText.addTextChangedListener(new MemberSearchTextWatcher());
        searchEditText.setOnEditorActionListener(new MemberSearchEditorListener());
		clearButton=(RelativeLayout) this.findViewById2(R.id.rl_delete);
		clearButton.setOnClickListener(this);
		ImageView search = (ImageView) this.findViewById2(R.id.img_search);
		search.setOnClickListener(this);
		
        layoutManager = new LinearLayoutManager(activity);
        memberAdapter = new GroupRoleAdapter(activity, members);
        memberAdapter.setItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (giveLeader) {
					// position indexes members directly, which matches the rows because the
					// adapter was built on the same list.
					final GroupMember member = members.get(position);
					showGiveLeaderDialog(member);
				}
			}
		});

        memberAdapter.setRoleClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				final GroupMember member = members.get(position);
				showRoleDialog(member);
			}
		});
        
        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(memberAdapter);
        recyclerView.addOnScrollListener(new MemberLoadMoreScrollListener());
        
        refreshLayout = (SwipeRefreshLayout)findViewById2(R.id.ly_swipe);
        refreshLayout.setColorSchemeResources(R.color.theme_color);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);

		// A pull to refresh drops every loaded batch and starts again from the first. It uses
		// whatever is in the search box, an empty string included.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				activity.showLoading();
				page = 0;
				members.clear();
				memberAdapter.notifyDataSetChanged();
				keyword = searchEditText.getText().toString();
				requestMembers();
			}
		});
        
        application = (BaseApplication) getApplicationInstance();
	}
	
	/**
	 * Asks for confirmation before handing leadership to member; only the confirm button sends the
	 * request.
	 */
	private void showGiveLeaderDialog(final GroupMember member) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_notify, new LinearLayout(activity));

		TextView text = (TextView)view.findViewById(R.id.tv_text);
		RelativeLayout confirmLayout = (RelativeLayout)view.findViewById(R.id.ly_confirm);
		RelativeLayout cancleLayout = (RelativeLayout)view.findViewById(R.id.ly_cancel);
		text.setText(getString(R.string.confirm_give_leader_to_string, member.getUserNickname()));
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons dismiss before the switch, so cancel needs no case of its own.
				dialog.dismiss();
				switch (v.getId()) {
				case R.id.ly_confirm:
					List<Object> args = new ArrayList<Object>();
					args.add(application.getCurrentUserId());
					args.add(group.getGroupId());
					args.add(member.getUserId());
					args.add((byte) 0);
					args.add("0");
					// 0 marks a role change, 1 a removal from the group
					sendRequest(352, 0, args);
					break;
				}
			}
		};
		confirmLayout.setOnClickListener(listener);
		cancleLayout.setOnClickListener(listener);
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
			layoutParams.gravity = Gravity.CENTER;
			// Multiplying before dividing keeps the integer result: a screenWidth of 1080 gives
			// 1080 * 8 / 10 = 864, while 8 / 10 alone would be 0.
			layoutParams.width = screenWidth * 8 / 10;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.onWindowAttributesChanged(layoutParams);
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Bottom sheet with two actions for member: toggle their identity type, or remove them from
	 * the group. The header shows the member's nickname and logo.
	 */
	private void showRoleDialog(final GroupMember member) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_group_role, new LinearLayout(activity));

		TextView cancleText = (TextView) view.findViewById(R.id.tv_cancle);
		TextView oneText = (TextView) view.findViewById(R.id.tv_one);
		TextView twoText = (TextView) view.findViewById(R.id.tv_two);
		ImageView head = (ImageView) view.findViewById(R.id.img_headview);
		TextView name = (TextView) view.findViewById(R.id.tv_role_name);
		name.setText(member.getUserNickname());
		activity.loadImage("http://www.server.example/vrbicycle" + member.getUserLogo(), head);
		// The first action's label uses the same identity-type test as the value sent in the
		// tv_one branch below.
		oneText.setText(member.getIdentityType() == 1 ? "\u8bbe\u4e3a\u6210\u5458" : "\u8bbe\u4e3a\u526f\u56e2\u957f");
		twoText.setText("\u8e22\u51fa\u56e2");
		cancleText.setText(getString(android.R.string.cancel));
		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_cancle:
					break;

				case R.id.tv_one: {
					List<Object> args = new ArrayList<Object>();
					args.add(application.getCurrentUserId());
					args.add(group.getGroupId());
					args.add(member.getUserId());
					// Toggles between two identity values: a member of type 1 is sent "10", and
					// any other type is sent "1".
					args.add(member.getIdentityType() == 1 ? "10" : "1");
					args.add("0");
					sendRequest(352, 0, args);
				    }
					break;
					
				case R.id.tv_two: {
					List<Object> args = new ArrayList<Object>();
					args.add(application.getCurrentUserId());
					args.add(group.getGroupId());
					args.add(member.getUserId());
					// Removal sends an empty identity and "1" in the last slot, and passes 1
					// instead of 0 as the second sendRequest argument.
					args.add("");
					args.add("1");
					sendRequest(352, 1, args);
				    }
					break;

				// Clicks from any other view return without dismissing. Cancel and both actions
				// fall through to the dismiss below.
				default:
					return;
				}
				dialog.dismiss();
			}
		};
		cancleText.setOnClickListener(listener);
		oneText.setOnClickListener(listener);
		twoText.setOnClickListener(listener);
		// The width is read from the display metrics here, so the sheet spans the full screen
		// width at the bottom.
		final DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth = metric.widthPixels;
		
		dialog = new Dialog(activity, R.style.DialogStyle);
		dialog.setContentView(view);
		if (dialog.getWindow() != null) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.width = screenWidth;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(layoutParams);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Each call stays counted as pending until onSuccess or onFailure lowers the count. The page
	 * sent is one past the batches already loaded, so a fresh list sends 1.
	 */
	private void requestMembers() {
		loading = true;
		pendingRequests++;
		List<Object> args = new ArrayList<Object>(6);
      	args.add(group.getGroupId());
      	args.add(keyword);
      	args.add("");
      	args.add(page + 1);
      	args.add("10");
      	args.add("1");
        requestData(354, args);
	}
	
	/**
	 * Code 354 replies carry a member list in the response message. Code 352 replies answer the
	 * role requests sent from the two dialogs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(Message msg) {
		ApiResponse response;
		switch (msg.what) {
		case 354:
            response = (ApiResponse) msg.obj;
            List<GroupMember> memberResults = (List<GroupMember>) response.getMessage();
            // The count drops for every reply, whether it is used or dropped. Example: search A,
            // then search B, gives 2; A's reply leaves 1 and is dropped, and B's leaves 0 and is
            // shown.
            pendingRequests--;
            // A newer member request is still in flight, so this reply belongs to an older query.
            if (pendingRequests > 0) {
            	break;
            }
        	// An empty or null result appends nothing and leaves page unchanged. The toast appears
        	// only when nothing has been loaded since the last reset.
        	if (memberResults != null && memberResults.size() > 0) {
        		page++;
                members.addAll(memberResults);
         	    memberAdapter.notifyDataSetChanged();
            } else {
            	if (page == 0) {
            		showToast(getString(R.string.no_more_nickname_member));
            	}
            }
        	// Only the latest reply clears loading and the spinner, so both stay on while older
        	// replies are being dropped.
        	loading = false;
            refreshLayout.setRefreshing(false);
			break;
			
		case 352:
			response = (ApiResponse) msg.obj;
			// Any role reply resets the list and requests it again from the first batch, and only
			// then runs the bookkeeping below.
			page = 0;
			members.clear();
			memberAdapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(true);
			requestMembers();
			// The branch is chosen by the response timestamp. Zero flags the detail screen's join
			// requests for reload. In give-leader mode it also flags the group list and the member
			// list for reload, sets the group's identity type to 10 and opens the group detail.
			if (response.getTimestamp() == 0) {
				GroupDetailFragment.reloadJoinRequests = true;
				if (giveLeader) {
					GroupListFragment.needReload = true;
					GroupDetailFragment.reloadMembers = true;
					Bundle args = new Bundle();
					group.setIdentityType((byte) 10);
					args.putParcelable("groupInfo", group);
					activity.openFragment(GroupDetailFragment.class, args);
				}
			} else {
				// Any nonzero timestamp flags the group list for reload and the detail screen for
				// a forced refresh, and lowers the stored member count by one.
				GroupListFragment.needReload = true;
				GroupDetailFragment.forceRefresh = true;
				// The member count is held as a string, so it is parsed, decremented and stored
				// again. A non-numeric value throws NumberFormatException.
				group.setGroupMemberNum(Integer.parseInt(group.getGroupMemberNum()) - 1);
			}
			break;
		}
	}
	
	/**
	 * Only code 354 failures change state here, and the same pending count applies: only the last
	 * outstanding reply ends loading and the spinner.
	 */
	@Override
	protected void onFailure(Message msg) {
		switch (msg.what) {
		case 354:
			pendingRequests--;
			if (pendingRequests > 0) {
				break;
			}
        	loading = false;
        	refreshLayout.setRefreshing(false);
			break;
		}
	}
	
	/**
	 * Resets the filter, paging and list. It then reads the group, the give-leader flag and the
	 * "isSetting" editability from the fragment arguments.
	 */
	@Override
	public void updateTitle() {
		keyword = "";
		page = 0;
		members.clear();
		memberAdapter.notifyDataSetChanged();
		group = getFragmentArguments().getParcelable("groupInfo");
		giveLeader = getFragmentArguments().getBoolean("isGiveLeader");
		memberAdapter.setEditable(getFragmentArguments().getBoolean("isSetting"));
		searchEditText.setText("");
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.group_role);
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
				showToast(getString(R.string.please_input_search_nickname));
				return;
			}
			activity.showLoading();
			keyword = searchEditText.getText().toString();
			page = 0;
			members.clear();
			memberAdapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(true);
			requestMembers();
			break;
		}
	}

    /**
     * The keyboard's search action behaves like the search icon and returns true to consume the
     * event. Any other action returns false and gets the default handling.
     */
    private class MemberSearchEditorListener implements OnEditorActionListener {
		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        if (TextUtils.isEmpty(searchEditText.getText().toString())) {
					showToast(getString(R.string.please_input_search_nickname));
					return true;
				}
				activity.showLoading();
				keyword = searchEditText.getText().toString();
				page = 0;
				loading = true;
				members.clear();
				memberAdapter.notifyDataSetChanged();
				refreshLayout.setRefreshing(true);
				requestMembers();
				return true;
            }
            return false;
        }
    }
    
    /**
     * Only afterTextChanged acts. Non-empty text shows the clear button; emptied text reloads the
     * whole member list with no keyword.
     */
    private class MemberSearchTextWatcher implements TextWatcher {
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
            	// requestMembers dereferences group, so this reload is skipped until updateTitle
            	// has set one.
            	if (group != null) {
            		clearButton.setVisibility(View.GONE);
    				page = 0;
    				members.clear();
    				memberAdapter.notifyDataSetChanged();
    				keyword = "";
    	        	refreshLayout.setRefreshing(true);
    				requestMembers();
            	}
            }
        }
    }
    
    /**
     * Requests the next batch when a downward scroll comes to rest near the end of the list.
     */
    private class MemberLoadMoreScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Direction of the last scroll that moved vertically; callbacks with a dy of zero keep the
         * previous value.
         */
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
					requestMembers();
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
