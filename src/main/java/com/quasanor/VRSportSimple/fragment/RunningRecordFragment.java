/*
 * Shows the current user's sport records as a paged list backed by the shared records list and its
 * adapter. A first page (page value "1") is requested by updateTitle or by pull-to-refresh, both
 * of which first clear the list and reset paging. Further pages are requested by the scroll
 * listener as the user scrolls down near the end. Every response for request code 310 arrives in
 * onSuccess, which appends the page and re-arms loading. Tapping a record opens one of two share
 * screens, chosen by whether the record is indoor.
 */
package com.quasanor.VRSportSimple.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.adapter.SportRecordAdapter;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.httpbean.SportRecordSingle;
import com.quasanor.VRSportSimple.view.SpaceItemDecoration;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class RunningRecordFragment extends BaseFragment {

	private BaseApplication app;

	private SwipeRefreshLayout refreshLayout;

	/**
	 * Set to true only by pull-to-refresh; onSuccess uses it to decide whether to stop the refresh
	 * spinner.
	 */
	private boolean refreshing;
	/**
	 * Gate for loading more: cleared before every request so a second one is not sent while one is
	 * pending, and set again only when a non-empty page arrives.
	 */
	private boolean hasMore;

	/**
	 * Pages appended since the last reset; a request for more asks for page + 1, so after the
	 * first page arrives (page 1) the next request asks for "2".
	 */
	private int page;

	private SportRecordAdapter adapter;

	private LinearLayoutManager layoutManager;

	/**
	 * The adapter and the click handler use this same list, so adapter positions index it
	 * directly.
	 */
	private List<SportRecordSingle> records = new ArrayList<>();

	/**
	 * Requests the next page when scrolling stops after a downward scroll near the end of the
	 * list.
	 */
	private class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

		boolean scrolledDown = false;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);

			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				int firstVisibleItem = layoutManager.findLastVisibleItemPosition();
				int totalItemCount = layoutManager.getItemCount();

				// With 20 items loaded, the request fires once the last visible position is 16 or
				// more, the last scroll went down, and no request is pending.
				if (scrolledDown && (firstVisibleItem >= totalItemCount - 4) && hasMore) {
					hasMore = false;

					List<Object> values = new ArrayList<>(4);
					values.add(app.getCurrentUserId());
					values.add(String.valueOf(page + 1));
					values.add("10");

					requestData(310, values);
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// A zero dy leaves the last direction unchanged.
			if (dy > 0) {
				scrolledDown = true;
			} else if (dy < 0) {
				scrolledDown = false;
			}
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.running_record);
	}

	@Override
	public void onSuccess(Message msg) {
		switch (msg.what) {
			case 310: {
				ApiResponse response = (ApiResponse) msg.obj;

				@SuppressWarnings("unchecked")
				List<SportRecordSingle> list = (List<SportRecordSingle>) response.getMessage();

				// A null or empty page leaves hasMore false, so scrolling no longer requests pages
				// until the next reset.
				if (list != null && list.size() > 0) {
					for (SportRecordSingle record : list) {
						records.add(record);
						adapter.notifyDataSetChanged();
					}

					hasMore = true;
					page++;
				}

				if (refreshing) {
					refreshLayout.setRefreshing(false);
				}
			}
			break;
		}
	}

	@Override
	protected int getBackgroundColor() {
		return 0xfff7f7f7;
	}

	@Override
	protected void initViews() {
		setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);

		app = (BaseApplication) activity.getApplication();

		RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new SportRecordAdapter(activity, records);
		adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				SportRecordSingle record = records.get(position);
				if (record != null) {
					Bundle data = new Bundle();
					data.putBoolean("isFromRecord", true);
					data.putParcelable("recordInfo", record);
					if (record.isIndoor()) {
						activity.openFragment(ShareRecordFragment.class, data);
					} else {
						activity.openFragment(ShareOutdoorFragment.class, data);
					}
				}
			}
		});
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new LoadMoreScrollListener());
		recyclerView.addItemDecoration(new SpaceItemDecoration(20, 0));

		refreshLayout = (SwipeRefreshLayout) findViewById2(R.id.ly_swipe);
		refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
		refreshLayout.setColorSchemeResources(R.color.theme_color);
		refreshLayout.setProgressBackgroundColorSchemeResource(R.color.back_ground);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Empties the list and resets paging before requesting the first page again, so
				// the refreshed page replaces the old rows instead of being appended to them.
				records.clear();
				adapter.notifyDataSetChanged();

				page = 0;

				refreshing = true;

				hasMore = false;

				List<Object> values = new ArrayList<>();
				values.add(app.getCurrentUserId());
				values.add("1");
				values.add("10");

				requestData(310, values);
			}
		});
	}

	@Override
	public void updateTitle() {
		// Same reset and first-page request as pull-to-refresh, but without setting refreshing, so
		// no spinner is stopped when the data arrives.
		page = 0;

		hasMore = false;

		records.clear();
		adapter.notifyDataSetChanged();

		List<Object> values = new ArrayList<>();
		values.add(app.getCurrentUserId());
		values.add("1");
		values.add("10");

		requestData(310, values);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_running_record1;
	}
}
