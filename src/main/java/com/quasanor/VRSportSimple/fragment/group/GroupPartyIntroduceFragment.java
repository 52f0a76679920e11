/*
 * Shows a group party's introduction text and up to three of its images, taken from the fragment
 * arguments under the key "groupParty". initViews binds the text view and three image views into
 * fields that updateTitle then fills, so updateTitle relies on initViews having run first.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupParty;
import com.solrolin.framework.BaseFragment;

import java.util.List;

public class GroupPartyIntroduceFragment extends BaseFragment{
    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back,(View.OnClickListener) null);

        introduceText = (TextView) findViewById2(R.id.tv_introduce);
        firstImage = (ImageView) findViewById2(R.id.image_view1);
        secondImage = (ImageView) findViewById2(R.id.image_view2);
        thirdImage = (ImageView) findViewById2(R.id.image_view3);
    }

    @Override
    public void updateTitle() {
        Bundle bundle = getFragmentArguments();
        GroupParty groupParty = bundle.getParcelable("groupParty");
        if(groupParty != null){
            introduceText.setText(groupParty.getPartyIntroduce());
            List<String> list = groupParty.getImgList();
            // Fall through on purpose: hide every image view beyond the number of images
            switch (list.size()){
                // With two images, entry at case 2 hides only the third view. With three or more,
                // no case matches and nothing is hidden.
                case 0:
                    firstImage.setVisibility(View.GONE);
                case 1:
                    secondImage.setVisibility(View.GONE);
                case 2:
                    thirdImage.setVisibility(View.GONE);
            }
            // Fall through on purpose: show and load one image view per image
            switch (Math.min(list.size(), 3)){
                // The cap keeps a list of five images at three views. With two images, entry at
                // case 2 loads index 1, then falls to index 0.
                case 3:
                    thirdImage.setVisibility(View.VISIBLE);
                    // The list entry is appended straight onto the fixed prefix, with no separator
                    // added.
                    activity.loadImage("http://images.example/vrbicycle" + list.get(2),thirdImage);
                case 2:
                    secondImage.setVisibility(View.VISIBLE);
                    activity.loadImage("http://images.example/vrbicycle" + list.get(1),secondImage);
                case 1:
                    firstImage.setVisibility(View.VISIBLE);
                    activity.loadImage("http://images.example/vrbicycle" + list.get(0),firstImage);
                // An empty list loads nothing, and all views stay hidden from the first switch.
                case 0:
            }
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.party_introduce);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_party_introduce;
    }

    /**
     * These are assigned in initViews and read in updateTitle.
     */
    private TextView introduceText;
    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
}
