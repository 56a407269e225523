/*
 * Renders a timetable grouped by hour: each row is one SparseArray entry holding the Times for one
 * hour group, in ascending key order. A row shows the hour and all of its minutes as one spannable
 * text in which every minute is a clickable link that opens trip departures for that Time with the
 * adapter's stop and trip. The current hour is coloured, and so is the first minute in that hour
 * that is at or after the current minute. Non-primary trips get their trailing asterisk raised,
 * while primary trips have it made transparent.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvara.transit.R;
import com.obvara.transit.activity.TripDeparturesActivity;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.util.TimesClickableSpan;

import java.util.ArrayList;

public class ScheduleTimeListAdapter extends BaseAdapter {

    private static final int SPEC = View.MeasureSpec.makeMeasureSpec(0,
            View.MeasureSpec.UNSPECIFIED);
    private Context context;
    private SparseArray<ArrayList<Time>> times;
    private Stop stop;
    /**
     * Compared as a string with Time.getHour(), so it must use the same format, for example the
     * same zero-padding.
     */
    private String currentHour;
    private int currentMinute;
    private SimpleTrip trip;

    public ScheduleTimeListAdapter(Context context, SparseArray<ArrayList<Time>> times, Stop stop,
                                   String currentHour, int currentMinute, SimpleTrip trip) {
        this.context = context;
        this.times = times;
        this.stop = stop;
        this.currentHour = currentHour;
        this.currentMinute = currentMinute;
        this.trip = trip;
    }

    public void setTimes(SparseArray<ArrayList<Time>> times) {
        this.times = times;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return times.size();
    }

    @Override
    public Object getItem(int position) {
        int key = times.keyAt(position);
        return times.get(key);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The hour is taken from the first Time in the group, so every list in the SparseArray must be
     * non-empty.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.list_item_schedule_time, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvHour = view.findViewById(R.id.tvHour);
            viewHolder.tvMinutes = view.findViewById(R.id.tvMinutes);
            view.setTag(viewHolder);
        }

        int key = times.keyAt(position);
        final ArrayList<Time> minutes = times.get(key);
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.tvHour.setText(minutes.get(0).getHour());

        // Rows of the current hour leave the background as it is; other rows are reset to the
        // drawing-cache background colour.
        int defaultBackground = view.getDrawingCacheBackgroundColor();
        if (TextUtils.equals(minutes.get(0).getHour(), currentHour)) {
            viewHolder.tvHour.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            viewHolder.tvHour.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
            view.setBackgroundColor(defaultBackground);
        }

        // LinkMovementMethod is what delivers taps to the TimesClickableSpan ranges; without it
        // the minutes are not clickable.
        viewHolder.tvMinutes.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.tvMinutes.setText(getMinutesSpan(minutes));
        return view;
    }

    /**
     * For each Time, appends the minute followed by "*", then five spaces. Minutes "05" and "20"
     * give "05*     20*     ", with every span placed on a minute plus its asterisk and never on
     * the spaces.
     */
    private SpannableStringBuilder getMinutesSpan(ArrayList<Time> minutes) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String minuteText;
        boolean currentMinuteMarked = false;
        for (final Time time : minutes) {
            minuteText = time.getMinute() + "*";
            spannableStringBuilder.append(minuteText);
            // Only the first minute in the current hour that is not earlier than currentMinute is
            // highlighted. For example, with currentMinute 12 and minutes 05, 20 and 35, only
            // "20*" is coloured. Integer.parseInt throws if a minute is not numeric.
            if (TextUtils.equals(time.getHour(), currentHour) && !currentMinuteMarked && currentMinute <= Integer.parseInt(time.getMinute())) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                                context, R.color.colorPrimary)), spannableStringBuilder.length() -
                                minuteText.length(), spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                currentMinuteMarked = true;
            }

            // The asterisk is always the last character appended, which is why these spans cover
            // only length-1 to length.
            if (time.isPrimaryTrip()) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(
                          Color.TRANSPARENT),
                          spannableStringBuilder.length() -
                          1, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The ascent is negative, so the shift raises the asterisk by a quarter of the
                // font's ascent. Measure and draw state are both shifted so layout and rendering
                // agree.
                spannableStringBuilder.setSpan(new MetricAffectingSpan() {
                    @Override
                    public void updateMeasureState(TextPaint p) {
                        p.baselineShift += (int) (p.ascent() * 0.25);
                    }

                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.baselineShift += (int) (tp.ascent() * 0.25);
                    }
                }, spannableStringBuilder.length() - 1, spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Each span captures its own loop Time, so a tap opens departures for exactly that
            // minute. The activity is started from the adapter's context.
            spannableStringBuilder.setSpan(new TimesClickableSpan() {
                                               @Override
                                               public void onClick(View widget) {
                                                   Intent scheduleIntent = new
                                                           Intent(ScheduleTimeListAdapter.this.context,
                                                           TripDeparturesActivity.class);
                                                   scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_STOP, ScheduleTimeListAdapter.this.stop);
                                                   scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_TIME, time);
                                                   scheduleIntent.putExtra(TripDeparturesActivity.EXTRA_TRIP, ScheduleTimeListAdapter.this.trip);
                                                   ScheduleTimeListAdapter.this.context.startActivity(scheduleIntent);
                                               }
                                           }, spannableStringBuilder.length() - minuteText.length(),
                    spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // The spacer also follows the last minute, so the text always ends in five spaces.
            spannableStringBuilder.append("     ");

        }
        return spannableStringBuilder;
    }

    private static class ViewHolder {
        private TextView tvHour;
        private TextView tvMinutes;
    }
}
