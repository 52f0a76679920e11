/*
 * A fixed help page with a white background, a back icon and its own title, holding no state and
 * sending no requests.
 */
package com.quasanor.VRSportSimple.fragment.group;

import android.view.View;

import com.quasanor.VRSportSimple.R;
import com.solrolin.framework.BaseFragment;

/**
 * The help text of the group certification form (the help icon of GroupCertificationFragment).
 */
public class AuthHelpFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_help;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        // No listener is passed, so the back icon gets whatever BaseFragment does for a null
        // listener.
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
    }

    @Override
    public String getTitle() {
        return getString(R.string.auth_help);
    }
}
