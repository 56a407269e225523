/*
 * Shows one row per departure from a cursor: the formatted departure time, the stop name and the
 * delay. Rows whose stopId equals the stop passed to the constructor get the highlight colour.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.obvara.transit.R;
import com.obvara.transit.util.Util;

public class TripDepartureAdapter extends CursorAdapter {

    private int defaultColor;
    private int highlightColor;
    private Context context;
    private String currentStopId;

    public TripDepartureAdapter(Context context, Cursor cursor, boolean autoRequery, String currentStopId) {
        super(context, cursor, autoRequery);
        this.currentStopId = currentStopId;
        // Both colours are resolved once here rather than on every bind.
        defaultColor = ContextCompat.getColor(context, R.color.text_dark);
        highlightColor = ContextCompat.getColor(context, R.color.primary_color);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return View.inflate(context, R.layout.list_item_trip_departure, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView tvDepartureTime = view.findViewById(R.id.tvDepartureTime);
        tvDepartureTime.setText(Util.formatDepartureTime(Util.getString(cursor, "departureTime")));

        TextView tvDepartureStopName = view.findViewById(R.id.tvDepartureStopName);
        tvDepartureStopName.setText(Util.getString(cursor, "stopName"));

        TextView tvDepartureDelay = view.findViewById(R.id.tvDepartureDelay);
        // The delay text is derived from the same departureTime string as the time shown above it.
        tvDepartureDelay.setText(Util.formatDelay(context, Util.getString(cursor, "departureTime"), false));

        // TextUtils.equals treats two nulls as equal, so a null currentStopId highlights rows
        // whose stopId is also null.
        if (TextUtils.equals(Util.getString(cursor, "stopId"), currentStopId)) {
            tvDepartureTime.setTextColor(highlightColor);
            tvDepartureStopName.setTextColor(highlightColor);
        } else {
            // Both colours are reset explicitly because rows are recycled; otherwise a reused
            // highlighted row would keep the highlight.
            tvDepartureTime.setTextColor(defaultColor);
            tvDepartureStopName.setTextColor(defaultColor);
        }
    }
}
