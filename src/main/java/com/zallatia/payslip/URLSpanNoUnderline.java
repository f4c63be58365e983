package com.zallatia.payslip;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A URLSpan drawn without its underline; the link colour and the click stay.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
