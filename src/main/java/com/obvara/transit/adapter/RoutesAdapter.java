/*
 * Lists the routes serving one stop from a cursor with snake_case columns. Each row shows a
 * line-number drawable and the formatted long name, and can show a checkbox marking whether the
 * route is a favourite at that stop. Row views are cached in a ViewHolder stored as the view's tag
 * in newView, and bindView reads them back from that tag. The favourites helper is reloaded on
 * each notifyDataSetChanged so the checkboxes follow changes saved elsewhere.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obvara.transit.R;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

public class RoutesAdapter extends CursorAdapter {

    private final Stop stop;
    private final boolean showFavouriteOption;
    /**
     * Not final, because notifyDataSetChanged replaces it with a fresh instance.
     */
    private FavouritesHelper favouritesHelper;
    private Context context;

    public RoutesAdapter(Context context, Cursor c, Stop stop, boolean showFavouriteOption, boolean
            autoRequery) {
        super(context, c, autoRequery);
        this.stop = stop;
        this.showFavouriteOption = showFavouriteOption;
        favouritesHelper = SharedPrefsHelper.getFavouritesHelper(context);
        this.context = context;
    }

    /**
     * Moves the shared cursor to the position and builds the trip from that row through
     * Util.readTripFromCursor.
     */
    @Override
    public SimpleTrip getItem(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        return Util.readTripFromCursor(c);
    }

    /**
     * The holder is set as the tag so bindView can skip findViewById on recycled rows. bindView
     * casts the tag, so every row must come from this method.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.list_item_route, null);
        ViewHolder holder = new ViewHolder();
        holder.ivRouteShortName = view.findViewById(R.id.ivRouteShortName);
        holder.tvRouteLongName = view.findViewById(R.id.tvRouteLongName);
        holder.cbFavourite = view.findViewById(R.id.checkbox_favourite);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        String routeShortName = Util.getString(cursor, "route_short_name");
        int routeType = Util.getInt(cursor, "route_type");
        String longName = Util.getString(cursor, "trip_long_name");
        Drawable d = Util.getLineNumberDrawable(context, routeShortName, routeType, true, false,
                Util.SHORT_NAME_CIRCLE_PADDING, true);
        viewHolder.ivRouteShortName.setImageDrawable(d);
        CharSequence tripLongNameSpan = Util.getFormatedTripLongName(context, new SpannableStringBuilder
                (longName), Util.ARROW_LARGE_BLACK, viewHolder.tvRouteLongName.getPaint());
        viewHolder.tvRouteLongName.setText(tripLongNameSpan);

        // The checkbox only reflects stored state here; both branches set visibility because
        // recycled rows keep what they last showed.
        if (showFavouriteOption) {
            String routeId = Util.getString(cursor, "route_id");
            viewHolder.cbFavourite.setVisibility(View.VISIBLE);
            viewHolder.cbFavourite.setChecked(favouritesHelper.isRouteInFavourites(stop.getStopId
                    (), routeId));
        } else {
            viewHolder.cbFavourite.setVisibility(View.GONE);
        }
    }

    /**
     * The helper is replaced before super so the rebinds triggered by the notification read the
     * new favourites.
     */
    @Override
    public void notifyDataSetChanged() {
        favouritesHelper = SharedPrefsHelper.getFavouritesHelper(context);
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        private ImageView ivRouteShortName;
        private TextView tvRouteLongName;
        private CheckBox cbFavourite;
    }
}
