package com.quasanor.VRSportSimple.fragment;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.http.ApiResponse;
import com.quasanor.VRSportSimple.util.PhoneUtil;
import com.solrolin.framework.BaseFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that prove a phone number or an e-mail address (layout_verify_code): request
 * 4 sends a code to a phone, 5 to an e-mail address, and the code in the answer is compared here
 * with the one typed, since requests 1 and 21 carry no code.
 */
public abstract class VerifyCodeFragment extends BaseFragment {

    protected EditText editAccount;
    /**
     * Null on a screen without a password (fragment_revise_contact).
     */
    protected EditText editPwd;
    protected EditText editCode;
    private String sentCode;
    private String codeAccount;

    /**
     * Runs on btn_confirm once the password, where there is one, and the code are checked.
     */
    protected abstract void onConfirm();

    @Override
    public int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected void initViews() {
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        editAccount = findViewById2(R.id.edit_text_account);
        editCode = findViewById2(R.id.edit_text_code);
        editPwd = findViewById2(R.id.edit_text_pwd);
        findViewById2(R.id.tv_get_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = editAccount.getText().toString();
                if (!checkAccount(account)) return;
                sentCode = null;
                codeAccount = account;
                requestRefresh(PhoneUtil.isEmail(account) ? 5 : 4, Arrays.<Object>asList(account));
            }
        });
        findViewById2(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((editPwd == null || checkPassword(editPwd.getText().toString())) && checkCode()) {
                    onConfirm();
                }
            }
        });
    }

    /**
     * An e-mail address, or a phone number checked as LoginFragment checks it.
     */
    protected boolean checkAccount(String account) {
        int textId;
        if (PhoneUtil.isEmail(account)) {
            return true;
        } else if (account.length() != 11) {
            textId = R.string.phone_number_length_error;
        } else if (!PhoneUtil.isPhoneNumber(account)) {
            textId = R.string.phone_number_error;
        } else {
            return true;
        }
        showToast(getString(textId));
        return false;
    }

    private boolean checkPassword(String pwd) {
        if (pwd.equals("")) {
            showToast(getString(R.string.password_empty));
            return false;
        }
        if (pwd.length() > 50) {
            showToast(getString(R.string.password_too_long));
            return false;
        }
        return true;
    }

    /**
     * True when a code was sent to the account now typed and the typed code is that code.
     */
    private boolean checkCode() {
        if (sentCode != null && editAccount.getText().toString().equals(codeAccount)
                && sentCode.equals(editCode.getText().toString())) {
            return true;
        }
        showToast(getString(R.string.verification_code_error));
        return false;
    }

    /**
     * Request 21 for the proved account: mode "2" sets a new password, mode "3" binds the account
     * to the user; the fields it does not change are sent as "". Its success goes back.
     */
    protected void requestModify(String mode, String userId, String password) {
        String account = editAccount.getText().toString();
        boolean isEmail = PhoneUtil.isEmail(account);
        List<Object> params = Arrays.<Object>asList("", isEmail ? "" : account, password, "", userId,
                "", "", "", "", "", "", mode, isEmail ? account : "");
        sendRequest(21, Long.parseLong(mode), params);
    }

    @Override
    protected void onSuccess(Message msg) {
        ApiResponse response = (ApiResponse) msg.obj;
        if (msg.what == 4 || msg.what == 5) {
            sentCode = (String) response.getMessage();
            showToast(getString(R.string.code_sent));
        } else if (msg.what == 21) {
            showToast(getString(response.getTimestamp() == 2 ? R.string.password_changed : R.string.revise_info_success));
            activity.goBack();
        }
    }
}
