/*
 * Schedule list built on the framework CursorAdapter with automatic requery off. Each row shows
 * the route's line-number drawable and formatted trip long name, and getItem returns the row as a
 * SimpleTrip.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvara.transit.R;
import com.obvara.transit.util.Util;

public class ScheduleAdapter extends CursorAdapter {

    public ScheduleAdapter(Context context, Cursor c) {
        super(context, c, false);
    }

    /**
     * Moves the shared cursor to the position before reading, so callers that use the cursor
     * afterwards must reposition it.
     */
    @Override
    public Object getItem(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return Util.readTripFromCursor(c);
    }

    /**
     * Stores the holder as the tag, which bindView requires to be a ViewHolder.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.list_item_schedule, null);
        ViewHolder holder = new ViewHolder();
        holder.ivRouteShortName = view.findViewById(R.id.ivRouteShortName);
        holder.tvRouteLongName = view.findViewById(R.id.tvRouteLongName);
        view.setTag(holder);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Column names are snake_case here, as in RoutesAdapter, unlike the camelCase names the
        // departures adapters read.
        String routeShortName = Util.getString(cursor, "route_short_name");
        int routeType = Util.getInt(cursor, "route_type");
        Drawable d = Util.getLineNumberDrawable(context, routeShortName, routeType, true, false,
                Util.SHORT_NAME_CIRCLE_PADDING, true);
        viewHolder.ivRouteShortName.setImageDrawable(d);
        CharSequence tripLongName = Util.getFormatedTripLongName(context, new SpannableStringBuilder
                        (Util.getString(cursor, "trip_long_name")), Util.ARROW_LARGE_BLACK,
                viewHolder.tvRouteLongName.getPaint());
        viewHolder.tvRouteLongName.setText(tripLongName);
    }

    private static class ViewHolder {
        private TextView tvRouteLongName;
        private ImageView ivRouteShortName;
    }
}
