/*
 * Shows a modal agreement prompt whose body text mixes plain grey runs with two tappable links,
 * each opening a web page in a WebViewDialog, and whose two buttons report the user's choice
 * through optional listeners. Callers set the cancel and agree listeners before a button is
 * clicked; on click the dialog closes itself first and then calls whichever listener matches.
 * Outside touches and the back key are ignored, so the two buttons are the only way to close it.
 */
package com.quasanor.VRSportSimple.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.util.LinkTextBuilder;

public class AgreementDialog extends Dialog {

    @BindView(R.id.tv_content)
    TextView tv_content;
    
    private View.OnClickListener cancelListener;
    private View.OnClickListener agreeListener;
    /**
     * Kept for string lookups, the screen width in onCreate and for creating the web page dialogs
     * from the link spans.
     */
    private final Context context;

    public AgreementDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setAgreeListener(View.OnClickListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);

        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The width is 80% of the screen width, e.g. 1080 px gives 864 px; the height follows
            // the content.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            onWindowAttributesChanged(params);
        }

        // Binding has to come after setContentView because it looks up tv_content inside the
        // content view that was just set.
        ButterKnife.bind(this);

        // LinkMovementMethod is what routes taps to the ClickableSpans, so without it the links do
        // nothing; the transparent highlight hides the coloured flash behind a tapped link.
        tv_content.setHighlightColor(Color.TRANSPARENT);
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        // Five pieces alternate plain text and links: the second piece opens the first page
        // (isFirstUrl true) and the fourth opens the second page.
        LinkTextBuilder builder = new LinkTextBuilder();
        builder.appendText(context.getString(R.string.cut_text_1_1), 0xFF666666);
        builder.appendSpan(context.getString(R.string.cut_text_1_2), new AgreementLinkSpan(true, context));
        builder.appendText(context.getString(R.string.cut_text_1_3), 0xFF666666);
        builder.appendSpan(context.getString(R.string.cut_text_1_4), new AgreementLinkSpan(false, context));
        builder.appendText(context.getString(R.string.cut_text_1_5), 0xFF666666);
        tv_content.setText(builder);
    }

    @OnClick({R.id.tv_cancel, R.id.tv_agree})
    public void onClick(View view) {
        // The dialog is dismissed before the listener runs, so it is already closing when the
        // listener acts; with no listener set the click only closes the dialog.
        dismiss();
        switch (view.getId()) {
            case R.id.tv_cancel:
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                break;
            case R.id.tv_agree:
                if (agreeListener != null) {
                    agreeListener.onClick(view);
                }
                break;
        }
    }

    /**
     * Static, so it holds no reference to the dialog, only the context. Each span creates its
     * WebViewDialog on the first tap and reuses it afterwards; since WebViewDialog loads its URL
     * in show, every tap reloads the page.
     */
    private static class AgreementLinkSpan extends ClickableSpan {
        private final Context context;
        private final boolean isFirstUrl;
        private WebViewDialog webViewDialog;

        private AgreementLinkSpan(boolean isFirstUrl, Context context) {
            this.context = context;
            this.isFirstUrl = isFirstUrl;
        }

        @Override
        public void onClick(View widget) {
            if (webViewDialog == null) {
                webViewDialog = new WebViewDialog(context);
                webViewDialog.setUrl(isFirstUrl ? "http://www.service-agreement.example/index2.htm" : "http://www.company-profile.example/about/");
            }
            webViewDialog.show();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // A fixed link colour with the underline turned off replaces the default link look.
            ds.setColor(0xFF365F91);
            ds.setUnderlineText(false);
        }
    }
}
