/*
 * Shows service alert messages in a horizontal layout capped at a fixed height and scrolls them
 * automatically. Each constructor calls init, which reads the height cap, inflates the layout and
 * finds the text and scroll views. setAlerts sets the joined text, then posts startAutoScroll with
 * a delay so the new text has been measured first. Starting a scroll always cancels any running
 * animator first, and touching the scroll view cancels it too.
 */
package com.obvara.transit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvara.transit.R;
import com.obvara.transit.data.ServiceAlert;

import java.util.ArrayList;
import java.util.List;

public class ServiceAlertView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String SEPARATOR_ALERT_LINE = "\n----\n";
    /**
     * Scroll time grows with the text, for example 5 wrapped lines give 5 * 1600 = 8000 ms.
     */
    private static final long DURATION_SCROLL_ANIM_PER_LINE = 1600;

    private int maxHeight;
    private ScrollView scrollView;
    private TextView text;
    private ValueAnimator scrollAnimator;

    public ServiceAlertView(Context context) {
		super(context);
        init();
    }

    public ServiceAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ServiceAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        debugLog("init");

        // Read before inflating because onMeasure uses it as the height limit.
        maxHeight = getResources().getDimensionPixelSize(R.dimen.alert_max_height);

        inflate(getContext(), R.layout.view_service_alert, this);
        setOrientation(LinearLayout.HORIZONTAL);

        text = findViewById(R.id.tvAlert);
        scrollView = findViewById(R.id.svAlertText);

        scrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // User has manually changed the position.
                stopAutoScroll();
                // Returning false leaves the touch to the scroll view, so manual scrolling still
                // works after the animation is stopped.
                return false;
            }
        });
    }

    public void setAlerts(List<ServiceAlert> alerts) {
        List<String> messages = new ArrayList<String>();

        for (ServiceAlert alert : alerts) {
            String message = alert.getMessage();

            // TextUtils.isEmpty treats null and "" alike, so alerts without a message are skipped.
            if (!TextUtils.isEmpty(message)) {
                // Remove surrounding whitespace/newlines.
                messages.add(message.trim());
            }
        }

        // For messages "A" and "B" the text becomes "A\n----\nB"; an empty list sets an empty
        // text.
        text.setText(TextUtils.join(SEPARATOR_ALERT_LINE, messages));

        // Start animation after the stuff above has been measured.
        text.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The delayed task can run after later calls, so both views are checked before
                // use.
                if (scrollView != null && text != null) {
                    startAutoScroll();
                }
            }
        }, 256);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, so the view is at most maxHeight tall and shorter
        // when its content is smaller; the width spec passes through unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void startAutoScroll() {
        // getLineCount reflects the last layout, which is why setAlerts delays this call; 0 lines
        // give a 0 ms duration.
        long duration = text.getLineCount() * DURATION_SCROLL_ANIM_PER_LINE;
        debugLog("startAutoScroll duration=%d lineCount=%d", duration, text.getLineCount());

        // Cancels the previous animator so two animators never set the scroll position at once.
        stopAutoScroll();

        // Starts from the current offset, so a partly scrolled view continues from where it is.
        scrollAnimator = ValueAnimator.ofInt(scrollView.getScrollY(), text.getHeight());
        scrollAnimator.setDuration(duration);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ofInt produces Integer values, which makes this cast valid.
                int scrollY = (Integer) animator.getAnimatedValue();
                scrollView.setScrollY(scrollY);
            }
        });

        scrollAnimator.start();
    }

    private void stopAutoScroll() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator.removeAllUpdateListeners();
            // Cleared so a second stopAutoScroll call does nothing.
            scrollAnimator = null;
        }
    }

    /**
     * Both logging methods have empty bodies, so their calls produce no output.
     */
    private void debugLog(String msg, Object... args) {
    }

    @SuppressWarnings("unused")
    private void debugLog(Throwable error, String msg, Object... args) {
    }
}
