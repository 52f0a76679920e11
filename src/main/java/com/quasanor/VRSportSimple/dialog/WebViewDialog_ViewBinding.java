/*
 * Binds a WebViewDialog's web_view into its webView field and sends clicks on the close icon to
 * onClick, which dismisses the dialog. Both views must exist in the layout or the constructor
 * throws. unbind removes the close listener and throws if it is called a second time.
 */
package com.quasanor.VRSportSimple.dialog;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quasanor.VRSportSimple.R;

public class WebViewDialog_ViewBinding implements Unbinder {
    private WebViewDialog target;

    private View closeView;

    public WebViewDialog_ViewBinding(WebViewDialog target, View source) {
        this.target = target;

        View view;
        target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
        // The kept close view is needed later so unbind can take its listener off.
        view = Utils.findRequiredView(source, R.id.iv_close, "method 'onClick'");
        closeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        closeView.setOnClickListener(null);
        closeView = null;
    }
}
