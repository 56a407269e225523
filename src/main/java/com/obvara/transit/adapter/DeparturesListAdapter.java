/*
 * Concrete departures list that inflates one row per cursor row and fills it from the
 * departureTime, tripEndTime, tripLongName, realtime and routeId columns. The base class supplies
 * the next-day separator, the realtime fade animation and the favourites state.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvara.transit.R;
import com.obvara.transit.util.Util;

public class DeparturesListAdapter extends BaseDeparturesListAdapter {
    public DeparturesListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return View.inflate(context, R.layout.list_item_departure, null);
    }

    /**
     * CursorAdapter has already moved the cursor to this row, so getPosition() is the list
     * position that is compared with the section header position.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        showOrHideHeader(view, cursor.getPosition());

        final TextView tvTripTimes = view.findViewById(R.id.tvTripTimes);
        String departureTime = getFormattedTripTimes(cursor);
        tvTripTimes.setText(departureTime);

        final TextView tvTripLongName = view.findViewById(R.id.tvTripLongName);
        SpannableStringBuilder tripNameSpan = new SpannableStringBuilder(Util.getString(cursor,
                "tripLongName"));
        CharSequence longName = Util.getFormatedTripLongName(context, tripNameSpan, Util.ARROW_LARGE_BLACK,
                tvTripLongName.getPaint());
        tvTripLongName.setText(longName);

        final TextView tvUntilDeparture = view.findViewById(R.id.tvUntilDeparture);
        // The text comes from Util.formatDelay applied to the row's departureTime string.
        tvUntilDeparture.setText(Util.formatDelay(context,
                Util.getString(cursor, "departureTime"), true));

        final ImageView tvRealtimeIndicator = view.findViewById(R.id.tvRealtimeIndicator);
        // Only a stored value of exactly 1 counts as realtime. The animation is restarted each
        // time a realtime row is bound.
        boolean realtime = Util.getInt(cursor, "realtime") == 1;
        if (realtime) {
            tvRealtimeIndicator.setVisibility(View.VISIBLE);
            startRealtimeAnimation(tvRealtimeIndicator);
        } else {
            tvRealtimeIndicator.setVisibility(View.GONE);
        }

        View favouriteView = view.findViewById(R.id.ivFavouriteBadge);
        // Because of the short-circuit, the helper is consulted only when favourites are enabled.
        // Otherwise the badge is hidden, which also clears state left over from a recycled row.
        if (showFavourites && favouritesHelper.isDepartureInFavourites(stopId, Util.getString
                (cursor, "routeId"))) {
            favouriteView.setVisibility(View.VISIBLE);
        } else {
            favouriteView.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the formatted start and end times with " - ", so a trip leaving at the first time and
     * ending at the second reads "<departure> - <end>".
     */
    private String getFormattedTripTimes(Cursor cursor) {
        return Util.formatDepartureTime(Util.getString(cursor,
                "departureTime")) + " - " +
                Util.formatDepartureTime(Util.getString(cursor, "tripEndTime"));
    }
}
