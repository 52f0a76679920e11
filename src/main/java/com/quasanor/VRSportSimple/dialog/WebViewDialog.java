/*
 * A full-screen dialog that shows one web page in a WebView and closes from its close icon, the
 * back key or a touch outside it. The page is chosen with setUrl and loaded again every time show
 * is called.
 */
package com.quasanor.VRSportSimple.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quasanor.VRSportSimple.R;

public class WebViewDialog extends Dialog {
    
    @BindView(R.id.web_view)
    WebView webView;
    
    private String url;

    public WebViewDialog(Context context) {
        super(context, R.style.DialogStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_web_view);
        
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Both dimensions match the parent, so the dialog covers the whole screen.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            onWindowAttributesChanged(params);
        }
        
        ButterKnife.bind(this);
    }
    
    @OnClick(R.id.iv_close)
    public void onClick() {
        dismiss();
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, and that is where webView gets bound;
        // loading before this call would find the field still null. With no URL set, nothing is
        // loaded and the WebView keeps whatever it showed last.
        super.show();
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
