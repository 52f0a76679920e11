/*
 * Shows the users who liked an item, taken from a parcelable list in the fragment arguments, with
 * the title showing the count. getTitle fills the list field, initViews builds the adapter from
 * that field, and updateTitle reloads it and attaches a new adapter when arguments arrive again.
 */
package com.quasanor.VRSportSimple.fragment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.adapter.ClickLikeAdapter;
import com.quasanor.VRSportSimple.adapter.OnItemClickListener;
import com.quasanor.VRSportSimple.httpbean.dynamic.ClickLikeInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;

/**
 * @Description: 点赞列表
 */

public class ClickLikeListFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    public String getTitle() {
        // The list is read here as well, so the field holds whatever getTitle last found. For
        // example, 5 entries give the title "5" followed by the unit text, and no list gives "0".
        clickLikeList = getFragmentArguments().getParcelableArrayList("clickLikeList");
        return (clickLikeList == null ? "0" : clickLikeList.size()) + getString(R.string.click_lick_company);
    }

    private ArrayList<ClickLikeInfo> clickLikeList;
    private ClickLikeAdapter clickLikeAdapter;

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);

        RecyclerView recyclerView = (RecyclerView) findViewById2(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives the field as it stands when views are built, which may be null if
        // getTitle has not yet run.
        clickLikeAdapter = new ClickLikeAdapter(activity, clickLikeList);
        clickLikeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(clickLikeAdapter);
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // The list is read again from the arguments, and only when one is present the view gets a
        // new adapter over it.
        clickLikeList = getFragmentArguments().getParcelableArrayList("clickLikeList");
        if (clickLikeList != null) {
            // A new adapter replaces the old one, so the whole list is redrawn from the fresh
            // arguments.
            clickLikeAdapter = new ClickLikeAdapter(activity, clickLikeList);
            ((RecyclerView) findViewById2(R.id.recyclerView)).setAdapter(clickLikeAdapter);
        }
    }
}
