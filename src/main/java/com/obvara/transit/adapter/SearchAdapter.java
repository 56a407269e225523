/*
 * Shows search results as one list, stops first and routes after them, read from a MergeCursor of
 * the two queries, and supports fast scrolling by section. setStopsCursor and setRoutesCursor each
 * store their cursor and rebuild the merge from both. swapCursor then walks the merged rows and
 * records the first position of each section key. getView tells the row type from the current
 * row's column count and fills either a stop layout or a route layout, bolding matches of the
 * query set by setQuery. setStopsCursor must run first, because stopsCount marks where route rows
 * begin.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.gson.Gson;
import com.obvara.transit.R;
import com.obvara.transit.data.Trip;
import com.obvara.transit.util.FlavourUtil;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class SearchAdapter extends CursorAdapter implements SectionIndexer {

    private static final float SHORT_NAME_TEXT_SIZE = 28f;
    /**
     * Text size passed to Util.getLineNumberDrawable for the small line badges drawn inside a stop
     * row's list of lines.
     */
    private static final int LINE_NUMBER_TEXT_SIZE = 12;
    /**
     * Two row layouts, stop and route. ListView reuses a convertView only for a row of the same
     * type, so getView can cast the recycled view's tag to the matching holder.
     */
    private static final int MAX_TYPE_COUNT = 2;
    private static final int TYPE_STOP = 0;
    private static final int TYPE_ROUTE = 1;
    /**
     * Cache of line badge drawables, keyed first by route type and then by the trip description
     * text. The image spans in highlightLines fill it lazily, and it is never cleared.
     */
    private HashMap<Integer, HashMap<String, Drawable>> drawableHashMap = new HashMap<>();
    private Context context;
    private String query = null;
    /**
     * Column count of the stops query. getItemViewType compares the current row's column count
     * with it, so the stops and routes queries must return different column counts.
     */
    private int stopsCursorColumnCount;
    /**
     * Maps each section key to the first merged-cursor position that has that key. Every
     * swapCursor replaces it.
     */
    private HashMap<String, Integer> alphaIndexer;
    private ArrayList<String> sections;
    /**
     * Number of stop rows, which is also the position of the first route row in the merged cursor.
     */
    private int stopsCount;
    private Cursor stopsCursor;
    private Cursor routesCursor;
    private Gson gson;

  public SearchAdapter(Context context, Cursor c, boolean autoRequery) {
    super(context, c, autoRequery);
    this.context = context;
      gson = new Gson();
  }

    /**
     * Records the stops query's shape before the merge is rebuilt, because swapCursor reads
     * stopsCount to decide which rows are stops.
     */
    public void setStopsCursor(Cursor stopsCursor) {
        stopsCursorColumnCount = stopsCursor.getColumnCount();
        stopsCount = stopsCursor.getCount();
        this.stopsCursor = stopsCursor;
        // Stops come first in the merge, so positions below stopsCount are stops.
        Cursor[] cursors = new Cursor[] { this.stopsCursor, routesCursor };
        swapCursor(new MergeCursor(cursors));
    }

    /**
     * stopsCount is left as it is, so if this runs before setStopsCursor the count is still 0 and
     * swapCursor keys every row as a route.
     */
    public void setRoutesCursor(Cursor routesCursor) {
        this.routesCursor = routesCursor;
        Cursor[] cursors = new Cursor[] { stopsCursor, this.routesCursor };
        swapCursor(new MergeCursor(cursors));
    }

    /**
     * Overwritten to refresh alphaIndexer.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Walks the rows from the cursor's current position, which is before the first row for a
        // freshly built MergeCursor. Only the first position seen for each key is stored.
        alphaIndexer = new HashMap<>();

        while (cursor.moveToNext()) {
            int position = cursor.getPosition();
            String key;
            if (position < stopsCount) {
                String stopName = Util.getString(cursor, "stop_name");
                // The stop key is the first character of the name as stored, so "a" and "A" form
                // separate sections. A null name gets the empty key.
                key = stopName != null ? stopName.substring(0, 1) : "";
            } else {
                String routeShortName = Util.getString(cursor, "route_short_name");
                // The route key keeps only the digits of the short name: "N12" gives "12", and a
                // name with no digits gives "".
                key = routeShortName != null ? routeShortName.replaceAll("[^\\d]", "") : "";
            }
            if (!alphaIndexer.containsKey(key)) {
                alphaIndexer.put(key, position);
            }
        }
        Set<String> keys = alphaIndexer.keySet();

        // Sections start in the key set's unspecified order. getSections sorts this list in place
        // and getPositionForSection indexes into it, so section numbers only line up after
        // getSections has run.
        sections = new ArrayList<>(keys);

        // The walk leaves the cursor after its last row. getView and getItem move it to their
        // position before reading.
        return super.swapCursor(cursor);
    }

    /**
     * Checks whether given string is numeric
     *
     * @param str - string to check
     * @return true if it is numeric,false if not.
     */
    private boolean isNumeric(String str) {
        // Parses the string as a double, so "" and any other non-number give false. getSections
        // uses this to split digit keys from letter keys.
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        if (getCursor() == null) {
            return 0;
        }
        return getCursor().getCount();
    }

    @Override
    public Object getItem(int position) {
        // getItemViewType also moves the cursor to position, and the read helpers below depend on
        // that.
        int objectType = getItemViewType(position);
        switch (objectType) {
            case TYPE_STOP:
                return Util.readStopFromCursor(getCursor());
            case TYPE_ROUTE:
                return Util.readTripFromCursor(getCursor());
        } // check if stop, if route
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        getCursor().moveToPosition(position);
        // A MergeCursor reports the column count of whichever underlying cursor holds the current
        // row.
        if (getCursor().getColumnCount() == stopsCursorColumnCount) {
            return TYPE_STOP;
        }
        return TYPE_ROUTE;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        getCursor().moveToPosition(position);

        int objectType = getItemViewType(position);
        switch (objectType) {
            case TYPE_STOP:
                StopViewHolder stopViewHolder;
                // If convert view is null create a new one
                if (view == null) {
                    view = View.inflate(context, R.layout.list_item_search_stop, null);
                    // The holder keeps the child views in the row's tag, so recycled rows skip
                    // findViewById.
                    stopViewHolder = new StopViewHolder();
                    stopViewHolder.tvStopName = view.findViewById(R.id.tvStopName);
                    stopViewHolder.tvSubtitle = view.findViewById(R.id.tvSubtitle);
                    stopViewHolder.tvLines = view.findViewById(R.id.tvLines);
                    stopViewHolder.tvSeparator = view.findViewById(R.id.tvSeparator);
                    view.setTag(stopViewHolder);
                }

                stopViewHolder = (StopViewHolder) view.getTag();

                // Bolds every occurrence of the current query in the stop name.
                stopViewHolder.tvStopName.setText(highligthSearchText(Util.getString(getCursor(), "stop_name"),
                        query, stopViewHolder.tvStopName.getPaint()));

                String subtitle = Util.getString(getCursor(), "stop_desc");
                // The subtitle is hidden when there is no description, so a recycled row does not
                // keep showing an old one.
                if (!TextUtils.isEmpty(subtitle)) {
                    stopViewHolder.tvSubtitle.setText(subtitle);
                    stopViewHolder.tvSubtitle.setVisibility(View.VISIBLE);
                } else {
                    stopViewHolder.tvSubtitle.setVisibility(View.GONE);
                }
                // trips_aggregated holds a JSON array of the trips serving the stop. Each trip is
                // drawn as a line badge.
                ArrayList<Trip> trips = new ArrayList<>(Arrays.asList(gson.fromJson(Util.getString(getCursor(), "trips_aggregated"), Trip[].class)));
                stopViewHolder.tvLines.setText(highlightLines(trips, null));
                // Position 0 is the first stop, so only that row shows the separator that heads
                // the stops group.
                if (position == 0) {
                    stopViewHolder.tvSeparator.setVisibility(View.VISIBLE);
                } else {
                    stopViewHolder.tvSeparator.setVisibility(View.GONE);
                }
                break;
            case TYPE_ROUTE:
                RouteViewHolder routeViewHolder;
                // If convert view is null create a new one
                if (view == null) {
                    view = View.inflate(context, R.layout.list_item_search_route, null);
                    routeViewHolder = new RouteViewHolder();
                    routeViewHolder.ivRouteShortName = view.findViewById(R.id.ivRouteShortName);
                    routeViewHolder.tvRouteLongName = view.findViewById(R.id.tvRouteLongName);
                    routeViewHolder.tvSeparator = view.findViewById(R.id.tvSeparator);
                    view.setTag(routeViewHolder);
                }
                routeViewHolder = (RouteViewHolder) view.getTag();

                // Draws the route's short name as a badge styled by route type, in place of plain
                // text.
                routeViewHolder.ivRouteShortName.setImageDrawable(Util.getLineNumberDrawable(context,
                        Util.getString(getCursor(), "route_short_name"),
                        Util.getInt(getCursor(), "route_type"),
                        true,
                        false,
                        Util.SHORT_NAME_CIRCLE_PADDING,
                        true));

                SpannableStringBuilder spannableStringBuilder = highligthSearchText(Util.getString(getCursor(), "trip_long_name"), query,
                        routeViewHolder.tvRouteLongName.getPaint());
                routeViewHolder.tvRouteLongName.setText(spannableStringBuilder);

                // stopsCount is the first route position, so only the first route row shows the
                // separator above the routes group.
                if (position == stopsCount) {
                    routeViewHolder.tvSeparator.setVisibility(View.VISIBLE);
                } else {
                    routeViewHolder.tvSeparator.setVisibility(View.GONE);
                }
                break;
        }

        return view;
    }

    /**
     * Affects only rows drawn after this call; nothing here refreshes the list.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section number past the end of the list falls back to position 0.
        if (sections.size() - 1 < section) {
            return 0;
        }
        String key = sections.get(section);
        return alphaIndexer.get(key);
    }

    // convert text parts that match the query to bold text
    private SpannableStringBuilder highligthSearchText(String text, String query, TextPaint textPaint) {
        // Both strings are lowercased so matching ignores case, and the match indices found in the
        // lowercase text become span offsets in the original text.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(query)) {
            // make text lower case to make search case insensitive
            String lowerText = text.toLowerCase();
            String lowerQuery = query.toLowerCase();
            int start = 0;
            do {
                start = lowerText.indexOf(lowerQuery, start);

                if (start == -1)
                    break;

                spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    start,
                    start + lowerQuery.length(),
                    0);

                // Advancing by one rather than by the query length also bolds overlapping matches:
                // text "aaa" with query "aa" bolds 0–2 and 1–3.
                start++;
            } while (true);
        }
        // Runs on every path, including an empty query, using the row's paint for measuring.
        Util.getFormatedTripLongName(context, spannableStringBuilder, Util.ARROW_LARGE_BLACK, textPaint);
        return spannableStringBuilder;
    }

    private SpannableStringBuilder highlightLines(ArrayList<Trip> trips, String alternateText) {
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        for (int i = 0; i < trips.size(); i++) {
            final Trip trip = trips.get(i);
            final CharSequence shortName = FlavourUtil.getSearchStopTripDescription(context, trip);
            final int type = trip.getRouteType();

            stringBuilder.append(shortName.toString());

            // The badge drawable is built on first draw and cached per route type and description,
            // so rows that list the same line share one drawable.
            DynamicDrawableSpan dynamicDrawableSpan = new DynamicDrawableSpan() {
                @Override
                public Drawable getDrawable() {
                    Drawable value;


                    // The first request for a type creates that type's inner map and falls through
                    // to build the drawable.
                    if (!drawableHashMap.containsKey(type)) {
                        drawableHashMap.put(type, new HashMap<String, Drawable>());
                    } else if (drawableHashMap.get(type).containsKey(shortName.toString())) {
                        return drawableHashMap.get(type).get(shortName.toString());
                    }

                    value = Util.getLineNumberDrawable(context,
                            shortName,
                            trip.getRouteType(),
                            LINE_NUMBER_TEXT_SIZE,
                            false,
                            false);

                    drawableHashMap.get(type).put(shortName.toString(), value);

                    return value;
                }
            };
            // The span covers exactly the text just appended, so each description is replaced on
            // screen by its badge.
            stringBuilder.setSpan(dynamicDrawableSpan,
                    stringBuilder.length() - shortName.length(),
                    stringBuilder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Two spaces separate badges; none follow the last one.
            if (i != trips.size() - 1) {
                stringBuilder.append("  ");
            }
        }

        if (alternateText != null) {
            // Spaces become no-break spaces so the trailing text does not wrap in the middle. The
            // span tints it with the transparent text colour for both measuring and drawing.
            alternateText = alternateText.replace(" ", "\u00A0");
            stringBuilder.append(alternateText);
            MetricAffectingSpan metricAffectingSpan = new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint p) {
                    p.setColor(ContextCompat.getColor(context, R.color.transparent_text_color));
                }
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setColor(ContextCompat.getColor(context, R.color.transparent_text_color));
                }
            };
            stringBuilder.setSpan(metricAffectingSpan,
                stringBuilder.length() - alternateText.length(),
                stringBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return stringBuilder;
    }

    @Override
    public Object[] getSections() {

        // Sorts sections in place: non-numeric keys first in String order, then numeric keys by
        // integer value. For example "", "B", "A", "12", "3" becomes "", "A", "B", "3", "12".
        Collections.sort(sections, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                boolean lhsNumeric = isNumeric(lhs);
                boolean rhsNumeric = isNumeric(rhs);
                if (lhsNumeric && !rhsNumeric) {
                    return 1;
                } else if (!lhsNumeric && rhsNumeric) {
                    return -1;
                } else if (!lhsNumeric && !rhsNumeric) {
                    return lhs.compareTo(rhs);
                }
                // Both keys are numeric here and are compared by value, so "3" comes before "12".
                if (Integer.parseInt(lhs) > Integer.parseInt(rhs)) {
                    return 1;
                } else if (Integer.parseInt(lhs) < Integer.parseInt(rhs)) {
                    return -1;
                }
                return 0;
            }
        });

        return sections.toArray(new String[sections.size()]);
    }

    /**
     * Child views of a stop row, found once when the row is inflated and kept in the row's tag.
     */
    private static class StopViewHolder {
        public TextView tvSubtitle;
        private TextView tvStopName;
        private TextView tvLines;
        private TextView tvSeparator;
    }

    /**
     * Child views of a route row, found once when the row is inflated and kept in the row's tag.
     */
    private static class RouteViewHolder {
        private ImageView ivRouteShortName;
        private TextView tvRouteLongName;
        private TextView tvSeparator;
    }
}
