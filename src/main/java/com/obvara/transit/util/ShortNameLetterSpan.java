/*
 * Span that shrinks text, colours it from a resource and raises it above the baseline, making the
 * same paint changes when measuring and drawing so layout matches what is drawn.
 */
package com.obvara.transit.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.ContextCompat;

import com.obvara.transit.R;

public class ShortNameLetterSpan extends MetricAffectingSpan {
    private final Context context;

/** Ratio between text baseline and top of superscript text */
    static final double RATIO = 0.5;

    public ShortNameLetterSpan(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint p) {
        // Scales to 60%, e.g. 20px becomes 12px.
        p.setTextSize(p.getTextSize() * 0.6F);
        p.setColor(ContextCompat.getColor(context, R.color.bubble_short_name_text_color));
        // ascent() is negative and read after shrinking, so ascent -11 gives a shift of (int)-5.5
        // = -5, raising the text.
        p.baselineShift += (int) (p.ascent() * RATIO);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTextSize(p.getTextSize() * 0.6F);
        p.setColor(ContextCompat.getColor(context, R.color.bubble_short_name_text_color));
        p.baselineShift += (int) (p.ascent() * RATIO);
    }
}
