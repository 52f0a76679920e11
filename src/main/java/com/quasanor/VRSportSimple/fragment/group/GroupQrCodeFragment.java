/*
 * Shows a group's QR code page, filled from the "groupInfo" argument with the group's name,
 * introduction, logo and QR code image. The share button saves a screenshot of the whole content
 * view as an image file and opens the OnekeyShare sheet with it. The views are bound in initViews,
 * so updateTitle, which fills them, relies on running after it.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.httpbean.group.GroupInfo;
import com.quasanor.VRSportSimple.util.BitmapUtil;
import com.quasanor.VRSportSimple.util.ScreenshotUtil;
import com.solrolin.framework.BaseFragment;

public class GroupQrCodeFragment extends BaseFragment implements View.OnClickListener {

    private ImageView qrCodeImage;
    private ImageView logoImage;
    private TextView nameText;
    private TextView introduceText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_qr_code;
    }

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        // The framework title bar is hidden because the layout draws its own back and share
        // buttons; the guideline is moved down by the title bar's height so the content starts
        // below that row.
        setTitleHidden(true);
        Guideline guideline = (Guideline) findViewById2(R.id.guide_line_title);
        guideline.setGuidelineBegin(getTitleView().getTitleBarHeight());

        RelativeLayout backButton = (RelativeLayout) findViewById2(R.id.rl_title_back);
        RelativeLayout shareButton = (RelativeLayout) findViewById2(R.id.rl_title_share);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        qrCodeImage = (ImageView) findViewById2(R.id.img_qr_code);
        logoImage = (ImageView) findViewById2(R.id.img_group_logo);
        nameText = (TextView) findViewById2(R.id.tv_group_name);
        introduceText = (TextView) findViewById2(R.id.tv_group_introduce);
    }

    @Override
    public void updateTitle() {
        // Without a "groupInfo" parcelable the views keep whatever they showed before.
        GroupInfo groupInfo = getFragmentArguments().getParcelable("groupInfo");
        if (groupInfo != null) {
            nameText.setText(groupInfo.getGroupName());
            introduceText.setText(groupInfo.getGroupIntroduce());
            // Both the logo and the QR code arrive as paths that are appended to the same fixed
            // server prefix before loading.
            activity.loadImage("http://www.sportapp.example/vrbicycle" + groupInfo.getGroupLogo(), logoImage);
            activity.loadImage("http://www.sportapp.example/vrbicycle" + groupInfo.getGroupCode(), qrCodeImage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_title_back:
                activity.goBack();
                break;
            case R.id.rl_title_share:
                // The capture holds whatever the content view shows at that moment; when
                // saveBitmap returns null nothing is shared and nothing is shown to the user.
                String path = BitmapUtil.saveBitmap(activity, ScreenshotUtil.captureView(getContentView()));
                if (path != null) {
                    OnekeyShare oks = new OnekeyShare();
                    oks.setImagePath(path);
                    oks.show(activity);
                }
                break;
        }
    }
}
