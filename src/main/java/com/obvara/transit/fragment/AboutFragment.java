/*
 * Shows app information as a list. onViewCreated styles the list and inflates a header whose first
 * line carries an inline realtime indicator image and whose second holds a notice. It then adds
 * that header as a non-selectable row, sets the AboutAdapter and pads the list for the system-bar
 * insets.
 */
package com.obvara.transit.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.fragment.app.ListFragment;

import com.obvara.transit.R;
import com.obvara.transit.adapter.AboutAdapter;
import com.obvara.transit.util.Util;

/**
 * App information fragment
 */
public class AboutFragment extends ListFragment {

    public AboutFragment() {
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.background_light_grey);

        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.list_divider)));
        // One density-independent pixel is converted to physical pixels and rounded, so on a
        // screen with density 3.0 the divider is 3 pixels high.
        getListView().setDividerHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));


        // Inflated without a parent because the list view attaches it itself as a header row.
        View headerLayout = LayoutInflater.from(view.getContext()).inflate(R.layout.list_header_about, null);

        String realtimeDescription = getString(R.string.text_about_icon_descriptions);
        SpannableStringBuilder spanned = new SpannableStringBuilder(realtimeDescription);
        // The image replaces the first character (range 0 to 1) of the description string, so that
        // string must begin with a placeholder character.
        spanned.setSpan(new ImageSpan(getContext(), R.drawable.realtime_indicator, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ((TextView) headerLayout.findViewById(android.R.id.text1)).setText(spanned, TextView.BufferType.SPANNABLE);
        ((TextView) headerLayout.findViewById(android.R.id.text2)).setText(R.string.text_about_notice);

        // Passing false for isSelectable keeps the header from reacting to taps. Older platform
        // versions only accept headers added before the adapter, so this call comes before
        // setListAdapter.
        getListView().addHeaderView(headerLayout, null, false);

        setListAdapter(new AboutAdapter(getContext()));

        applyInsets();
    }

    private void applyInsets() {

        Util.edgeToEdgeInsets(getListView(), (ListView view, Insets insets) -> {

            // Left, right and bottom take the insets while the top stays zero. With
            // clip-to-padding off, rows scroll into the padded area instead of being cut at its
            // edge.
            Util.setViewMaxPadding(view, insets.left, 0, insets.right, insets.bottom);
            view.setClipToPadding(false);
        });
    }
}
