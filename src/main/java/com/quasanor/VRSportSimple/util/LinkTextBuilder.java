package com.quasanor.VRSportSimple.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Builds a text of coloured parts and links. The TextView showing it needs a LinkMovementMethod
 * for the links to take taps.
 */
public class LinkTextBuilder extends SpannableStringBuilder {

    /**
     * Appends text in an ARGB colour.
     */
    public void appendText(String text, int color) {
        append(text, new ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends text that the span makes clickable.
     */
    public void appendSpan(String text, ClickableSpan span) {
        append(text, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
