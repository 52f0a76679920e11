/*
 * Builds an about screen with a version line, made from the installed package's label and
 * versionName, and an agreement line with two tappable links that open web pages in a
 * WebViewDialog. Layout, background colour and title come from the overrides the base fragment
 * asks for; onSuccess and updateTitle do nothing here.
 */
package com.quasanor.VRSportSimple.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Message;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.dialog.WebViewDialog;
import com.quasanor.VRSportSimple.util.LinkTextBuilder;
import com.solrolin.framework.BaseFragment;

public class AboutFragment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_instruction;
    }

    @Override
    protected int getBackgroundColor() {
        return 0xFFF7F7F7;
    }

    @Override
    protected void initViews() {
        // The back icon is set without a listener of its own in this class.
        setLeftIcon(R.drawable.title_back, (View.OnClickListener) null);
        TextView tvVersion = findViewById2(R.id.tv_version);
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Looks up this app's own package; if that throws NameNotFoundException, the stack
            // trace is printed and the version view keeps the text from its layout.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // The label and version are joined by "V", e.g. label "App" with versionName "2.1"
            // gives "AppV2.1".
            String text = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                    + "V" + packageInfo.versionName;
            tvVersion.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        LinkTextBuilder textBuilder = new LinkTextBuilder();
        // Three pieces: a link, dark grey plain text, then a link; the first link opens the first
        // page and the last link opens the second.
        textBuilder.appendSpan(getString(R.string.cut_text_2_1), new AboutLinkSpan(true, activity));
        textBuilder.appendText(getString(R.string.cut_text_2_2), 0xFF333333);
        textBuilder.appendSpan(getString(R.string.cut_text_2_3), new AboutLinkSpan(false, activity));
        TextView tvAgreement = findViewById2(R.id.tv_agreement);
        tvAgreement.setText(textBuilder);
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
        // Span taps only reach the ClickableSpans with LinkMovementMethod set; the transparent
        // highlight removes the tap background.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onSuccess(Message msg) {

    }

    @Override
    public String getTitle() {
        return getString(R.string.about);
    }

    @Override
    public void updateTitle() {

    }

    /**
     * An inner class, not static, so updateDrawState can call the fragment's getColor for the
     * theme colour. Each span creates its WebViewDialog on the first tap and reuses it afterwards,
     * and the page reloads on every show.
     */
    private class AboutLinkSpan extends ClickableSpan {
        private final Context context;
        private final boolean isFirstUrl;
        private WebViewDialog webViewDialog;

        private AboutLinkSpan(boolean isFirstUrl, Context context) {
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
            ds.setColor(getColor(R.color.theme_color));
            ds.setUnderlineText(false);
        }
    }
}
