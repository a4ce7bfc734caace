/*
 * Puts a check box and then a text view into one LinearLayout, and shows agreement HTML in the
 * text view. setText replaces each HTML link span with a clickable span that reports the link's
 * URL to the listener. The listener and the link colour are both read when a link is clicked or
 * drawn, so they may be set before or after the text.
 */
package com.dh.platform.widget.splash;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Agreement text beside a check box: HTML whose links are handed to an OnLinkClickedleListener
 * instead of being opened.
 */
public class AgreementTextView extends LinearLayout {

    private CheckBox checkBox;
    private TextView textView;
    /**
     * Each link reads this while it is drawn, so a later setClickTextColor shows on the next
     * redraw; links are blue until it is set.
     */
    private int clickTextColor = Color.BLUE;
    private OnLinkClickedleListener onLinkClickedleListener;

    public AgreementTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkBox = new CheckBox(context);
        textView = new TextView(context);
        // Without this movement method, taps on the text never reach the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(checkBox);
        addView(textView);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
     * setClickTextColor does the same.
     */
    public void setTextColor(String color) {
        textView.setTextColor(Color.parseColor(color));
    }

    public void setClickTextColor(String color) {
        clickTextColor = Color.parseColor(color);
    }

    public void hideCheckBox() {
        checkBox.setVisibility(View.GONE);
    }

    /**
     * Shows the HTML; each link is drawn in the click colour and reports its URL to the listener.
     */
    public void setText(String html) {
        // A mutable copy of the parsed HTML, so its spans can be removed and added.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The URLSpan is removed first so that a tap only calls the listener and does not also
            // open the URL.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onLinkClickedleListener != null) {
                        // span is captured per link, so each clickable span reports its own URL.
                        onLinkClickedleListener.onLinkClicked(span.getURL());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(clickTextColor);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
    }

    public void setOnLinkClickedleListener(OnLinkClickedleListener onLinkClickedleListener) {
        this.onLinkClickedleListener = onLinkClickedleListener;
    }

    public interface OnLinkClickedleListener {
        void onLinkClicked(String url);
    }
}
