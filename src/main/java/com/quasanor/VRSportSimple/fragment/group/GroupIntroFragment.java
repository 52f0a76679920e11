/*
 * Shows a group's introduction images in a vertical list. initViews builds the adapter over the
 * imageUrls list. updateTitle then reads the GroupInfo passed under "groupInfo", copies its image
 * list into that same list and hands the group to the adapter. Because updateTitle uses the
 * adapter, it relies on initViews having run first.
 */
package com.quasanor.VRSportSimple.fragment.group;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.GroupIntroduceAdapter;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;

public class GroupIntroFragment extends BaseFragment {
	private GroupIntroduceAdapter imageAdapter;
	private ArrayList<String> imageUrls = new ArrayList<String>();

	@Override
	protected void initViews() {
		this.setLeftIcon(R.drawable.title_back, null);
		
		imageAdapter = new GroupIntroduceAdapter(activity, imageUrls);
        RecyclerView imageRecyclerView = (RecyclerView) this.findViewById2(R.id.recyclerView);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        imageRecyclerView.setAdapter(imageAdapter);
	}
	
	@Override
	public void updateTitle() {
		GroupInfo group = getFragmentArguments().getParcelable("groupInfo");
		if (group != null) {
			imageUrls.clear();
			// imageUrls is the list the adapter was built with, so it is refilled in place instead
			// of being replaced. notifyDataSetChanged then redraws the rows. When no group
			// argument is present, the earlier images stay.
			imageUrls.addAll(group.getGroupImageList());
			imageAdapter.setGroupInfo(group);
			imageAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.group_introduce);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_list;
	}
	
	@Override
	protected int getBackgroundColor() {
		return 0xfff0f0f0;
	}
}
