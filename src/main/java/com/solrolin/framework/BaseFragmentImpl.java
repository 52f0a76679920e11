/*
 * Abstract contract that BaseFragment fills in and BaseActivityImpl calls: layout and view setup,
 * title, keyboard, background, and request-result hooks. onKeyDown is the only concrete method and
 * returns false, so keys count as unhandled.
 */
package com.solrolin.framework;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragmentImpl extends Fragment {

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract void onSuccess(Message message);

    protected abstract void onFailure(Message message);

    protected abstract String getTitle();

    public abstract void hideKeyboard();

    public abstract void updateTitle();

    protected abstract int getBackgroundResId();

    protected abstract int getBackgroundColor();

    protected abstract View createContentView();
}
