package com.quasanor.VRSportSimple.fragment;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;

/**
 * Sets a new password for the account of a proved phone number or e-mail address (request 21, mode
 * "2"). Opened from the login screen ("from" = "login") or, for the user's own account, from the
 * personal page ("from" = "personal").
 */
public class ResetPasswordFragment extends VerifyCodeFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reset_password;
    }

    @Override
    public String getTitle() {
        return getString(R.string.reset_password);
    }

    @Override
    protected void onConfirm() {
        // Nobody is logged in on the login screen; from the personal page the account must be the
        // user's own.
        boolean fromPersonal = "personal".equals(getFragmentArguments().getString("from"));
        requestModify("2", fromPersonal ? ((BaseApplication) getApplicationInstance()).getCurrentUserId() : "",
                editPwd.getText().toString());
    }
}
