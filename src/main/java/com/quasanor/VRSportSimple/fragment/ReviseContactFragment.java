package com.quasanor.VRSportSimple.fragment;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.application.BaseApplication;
import com.quasanor.VRSportSimple.util.PhoneUtil;

/**
 * Binds a new phone number ("target" = "phone") or e-mail address ("target" = "email") to the user
 * once it is proved by its code (request 21, mode "3").
 */
public class ReviseContactFragment extends VerifyCodeFragment {

    private boolean isEmail;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_revise_contact;
    }

    @Override
    public void updateTitle() {
        // The same screen serves both targets, so each opening reads its target again.
        isEmail = "email".equals(getFragmentArguments().getString("target"));
        editAccount.setText("");
        editCode.setText("");
        editAccount.setHint(isEmail ? R.string.new_email : R.string.new_phone);
        super.updateTitle();
    }

    @Override
    public String getTitle() {
        return getString(isEmail ? R.string.revise_email : R.string.revise_phone);
    }

    @Override
    protected boolean checkAccount(String account) {
        if (isEmail != PhoneUtil.isEmail(account)) {
            showToast(getString(isEmail ? R.string.email_error : R.string.phone_number_error));
            return false;
        }
        return super.checkAccount(account);
    }

    @Override
    protected void onConfirm() {
        requestModify("3", ((BaseApplication) getApplicationInstance()).getCurrentUserId(), "");
    }
}
