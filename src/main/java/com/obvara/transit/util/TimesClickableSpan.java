package com.obvara.transit.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span used with "times" string resource.
 */

public class TimesClickableSpan extends ClickableSpan {
    @Override
    public void onClick(View widget) {
        //currently does nothing
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super is not called, so neither the link colour nor the underline is applied.
        ds.setUnderlineText(false);
    }
}
