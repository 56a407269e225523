/*
 * Shared base for cursor-backed lists of departures at one stop; subclasses bind the row views.
 * The first row whose departure time is not today is tracked, so a subclass can show a separator
 * above it through showOrHideHeader. Every notifyDataSetChanged recomputes that position and
 * reloads the favourites helper from shared preferences. Favourite badges and sections stay off
 * until enableFavourites or enableSections is called, and each of those triggers a data-set
 * change. The adapter also builds intents that open the trip departures or schedule times screens
 * for a row, reading the trip and time fields from the cursor at that row's position.
 */
package com.obvara.transit.adapter;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obvara.transit.R;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.TripDeparturesActivity;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.util.HashMap;

import timber.log.Timber;

public abstract class BaseDeparturesListAdapter extends CursorAdapter {

    /**
     * Means no next-day row was found; no cursor row has position -1, so showOrHideHeader then
     * hides every separator.
     */
    private static final int SECTION_HEADER_POSITION_DISABLED = -1;

    protected Context context;
    protected boolean showFavourites;
    protected boolean showSections;
    // position of the header of tomorrow's departures section in the list of departures.
    protected int sectionHeaderPosition;
    protected HashMap<Integer, HashMap<String, Drawable>> drawablesMap = new HashMap<>();
    protected FavouritesHelper favouritesHelper;
    protected String stopId;

    public BaseDeparturesListAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.context = context;
        showFavourites = false;
        favouritesHelper = null;
        showSections = false;
        sectionHeaderPosition = SECTION_HEADER_POSITION_DISABLED;
    }

    /**
     * The stop id is kept for subclasses' favourite lookups; until this is called showFavourites
     * is false, so badge checks never reach the helper.
     */
    public void enableFavourites(String stopId) {
        showFavourites = true;
        favouritesHelper = SharedPrefsHelper.getFavouritesHelper(context);
        this.stopId = stopId;
        notifyDataSetChanged();
    }

    /**
     * The position is computed here and then again inside notifyDataSetChanged, so the rebind that
     * follows sees an up-to-date value.
     */
    public void enableSections() {
        showSections = true;
        refreshSectionHeaderPosition();
        notifyDataSetChanged();
    }

    /**
     * Moving to -1 before moveToNext makes row 0 the first row checked. The scan stops at the
     * first match, so for rows timed today, today, tomorrow the result is 2. The shared cursor is
     * left at the match or past the end, so any later read must reposition it first.
     */
    private void refreshSectionHeaderPosition() {
        Timber.d("refreshSectionHeaderPosition called stopId=" + stopId);
        sectionHeaderPosition = SECTION_HEADER_POSITION_DISABLED;
        Cursor cursor = getCursor();
        if (cursor == null) {
            return;
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (isNextDayDeparture(cursor)) {
                sectionHeaderPosition = cursor.getPosition();
                break;
            }
        }
        Timber.d("refreshSectionHeaderPosition new position=" + sectionHeaderPosition);
    }

    /**
     * Any row whose departure calendar falls on a date other than the device's current date
     * counts, as judged by DateUtils.isToday in the default time zone.
     */
    private boolean isNextDayDeparture(Cursor cursor) {
        return !DateUtils.isToday(Util.getDepartureCalendar(
                Util.getString(cursor, "departureTime")).getTimeInMillis());
    }

    /**
     * The refresh runs after super, so favourites changed elsewhere and a new next-day boundary
     * are both picked up after each data change.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        favouritesHelper = SharedPrefsHelper.getFavouritesHelper(context);
        refreshSectionHeaderPosition();
    }

    /**
     * Rows whose layout has no tvSeparator are left untouched. Visibility is set in both branches
     * because recycled views keep their last state.
     */
    protected void showOrHideHeader(View view, int position) {
        TextView tvSeparator = view.findViewById(R.id.tvSeparator);
        if (tvSeparator == null) {
            Timber.d("showOrHideHeader tvSeparator view not found");
            return;
        }
        if (sectionHeaderPosition == position) {
            tvSeparator.setVisibility(View.VISIBLE);
        } else {
            tvSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * The image's drawable must be a LayerDrawable with at least two layers, otherwise the cast or
     * getDrawable(1) fails. Only layer 1 is animated, and a new animator is started on every call.
     */
    protected void startRealtimeAnimation(ImageView imageView) {
        Drawable segment = ((LayerDrawable) imageView.getDrawable()).getDrawable(1);
        final ObjectAnimator fade = (ObjectAnimator)
                AnimatorInflater.loadAnimator(context, R.animator.anim_fade);
        fade.setTarget(segment);
        fade.start();
    }

    /**
     * Moves the adapter's shared cursor to the row, then reads each field by column name through
     * Util.
     */
    private SimpleTrip getTrip(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        SimpleTrip trip = new SimpleTrip();
        trip.setRouteId(Util.getString(cursor, "routeId"));
        trip.setRouteType(Util.getInt(cursor, "routeType"));
        trip.setRouteShortName(Util.getString(cursor, "routeShortName"));
        trip.setTripLongName(Util.getString(cursor, "tripLongName"));
        trip.setDirectionId(Util.getInt(cursor, "directionId"));
        return trip;
    }

    /**
     * The Time is built from the row's departureTime and tripId, with 0 as its third argument.
     */
    private Time getTime(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return new Time(Util.getString(cursor, "departureTime"), Util.getInt(cursor, "tripId"),
                0);
    }

    /**
     * The component is resolved against the application context, but the activity is started from
     * the adapter's own context.
     */
    public void startTripDeparturesIntent(Stop stop, int position) {
        Intent scheduleIntent = new Intent(context.getApplicationContext(), TripDeparturesActivity
                .class);
        scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_STOP, stop);
        scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_TIME, getTime(position));
        scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_TRIP, getTrip(position));
        context.startActivity(scheduleIntent);
    }

    /**
     * Unlike startTripDeparturesIntent, this sends no Time extra; only the stop and the row's trip
     * are passed.
     */
    public void startScheduleTimesIntent(Stop stop, int position) {
        Intent scheduleIntent = new Intent(context.getApplicationContext(), ScheduleTimesActivity
                .class);
        scheduleIntent.putExtra(ScheduleTimesActivity.EXTRA_STOP, stop);
        scheduleIntent.putExtra(ScheduleTimesActivity.EXTRA_TRIP, getTrip(position));
        context.startActivity(scheduleIntent);
    }
}
