/*
 * Gathers static helpers used across the transit app: reading stops, trips and departure times
 * from database cursors, managing the GTFS database files named by a stored timestamp, converting
 * times to one fixed zone, and drawing line-number badges and arrow spans as bitmaps. The time
 * helpers share one convention: getCurrentCalendar and getDepartureCalendar both yield millisecond
 * values that read as the fixed zone's wall clock when viewed in the default zone, so formatDelay
 * can subtract them directly. Database helpers derive file names from SharedPrefsHelper's
 * timestamp via generateDbName and build paths with getDbPath. deleteCurrentDatabase resets that
 * timestamp to 0, and getCurrentDbName then reports null.
 */
package com.obvara.transit.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obvara.transit.R;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import timber.log.Timber;

public class Util {

    /**
     * Prefix of colour resource names; getTripColor appends the route type, so route type 3 looks
     * up the colour resource named type3.
     */
    public static final String TRIP_COLOR_IDENTIFIER_BEGINNING = "type";
    /**
     * getFormatedTripLongName checks these in this order and the first one present wins, so the
     * spaced form takes priority over the one-sided forms; each contains exactly one dash.
     */
    public static final String[] TRIP_LONG_NAME_SEPARATORS = {" - ", "- ", " -"};
    public static final String TRIP_LONG_NAME_DEFAULT_SEPARATOR = TRIP_LONG_NAME_SEPARATORS[0];
    /**
     * Alpha on the 0–255 scale for the translucent black badge shadow.
     */
    public static final int BACKGROUND_ALPHA = 160;
    public static final int BUTTON_BACKGROUND_ALPHA = 50;
    /**
     * Pixels the badge shadow is shifted down; the same amount is added to the bitmap height.
     */
    public static final int SHADOW_STROKE = 3;
    /**
     * Pixels reserved around a badge that is neither selected nor shadowed.
     */
    public static final int STROKE_WIDTH = 4;
    /**
     * Unspecified spec with size 0, so measure lets the TextView take its natural size without
     * bounds.
     */
    private static final int SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * Zone used by getCurrentCalendar, and so by all departure time arithmetic.
     */
    private static final String TIMEZONE = "Europe/Tallinn";

    /**
     * Room for the outline of a selected map badge: 14 px.
     */
    public static final int HIGHLIGH_STROKE_WIDTH = STROKE_WIDTH + 10;
    /**
     * Horizontal padding in dp added to the measured text width of a badge.
     */
    public static final int BACKROUND_PADDING = 10;
    /**
     * Extra pixels added below the text in badge bitmaps.
     */
    public static final int LINE_SPACING = 2;
    public static final float SHORT_NAME_TEXT_SIZE = 16f;
    public static final int SHORT_NAME_CIRCLE_PADDING = 10;

    /**
     * Style values for getFormatedTripLongName: only ARROW_LARGE_WHITE picks the white arrow, and
     * any other value gives the gray one.
     */
    public static final int ARROW_LARGE_BLACK = 0;
    public static final int ARROW_LARGE_WHITE = 1;

    /**
     * Shared parse and display formats for formatDepartureTime; both use the default zone, so only
     * the wall-clock digits carry over from input to output.
     */
    private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    private static final SimpleDateFormat visibleTimeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Calculates distance between location and stop. If location is null then 0 is returned.
     *
     * @param currentLocation Actual location
     * @param stop            Stop where to calculate distance
     * @return Distance to stop from given location in meters or 0 if location is null
     */
    public static float calculateDistanceToStop(final Location currentLocation, final Stop stop) {
        float distance = 0;
        if (currentLocation != null) {
            // Copying the current location keeps its other fields; only the coordinates are
            // replaced by the stop's.
            Location stopLocation = new Location(currentLocation);
            stopLocation.setLatitude(stop.getLatitude());
            stopLocation.setLongitude(stop.getLongitude());
            // distanceTo returns the distance in meters between the two coordinates.
            distance = currentLocation.distanceTo(stopLocation);
        }
        return distance;
    }

    /**
     * Returns full path to given database
     *
     * @param context      Calling context
     * @param databaseName Name of database
     * @return Full path to given database
     */
    public static String getDbPath(final Context context, final String databaseName) {
        // Databases live directly in the app's files directory, so every database helper here
        // builds its paths through this method.
        return String.format("%s%s%s", context.getFilesDir(), File.separator, databaseName);
    }

    /**
     * Returns formatted String from Calendar object
     *
     * @param time Calendar
     * @return formatted date of the calendar or String "No calendar" if time == null
     */
    public static String getCalendarString(final Calendar time) {
        if (time == null) {
            return "No calendar";
        }

        // A new formatter per call, using the default locale and the default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.getDefault());
        return sdf.format(time.getTime());
    }


    /**
     * This method returns true if system has databaseName
     *
     * @param context      Calling context
     * @param databaseName Name of database file
     * @return true if databaseName exists, false otherwise
     */
    public static boolean databaseExists(final Context context, final String databaseName) {
        File file = new File(Util.getDbPath(context, databaseName));
        return file.exists();
    }

    public static float getDensity(final Context context) {
        // A null context gives density 0, so callers multiplying by the result get 0 rather than
        // an exception.
        if (context == null) {
            return 0;
        }
        // Ratio against the 160 dpi baseline, e.g. 480 dpi gives 3.0.
        return ((float) context.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static void closeKeyBoard(final Context context, final IBinder token) {
        // Hides the soft keyboard for the window identified by token; unlike closeKeyboard it does
        // no null checks.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Get boolean value indicating if a network connection is available
     *
     * @param context Calling context
     * @return Boolean indicating if the active network is connected or connecting
     */
    public static boolean isInternetAvailable(final Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Connecting counts as available, so a network that is still being set up returns
            // true.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static StateListDrawable getColouredBackground(final Context context) {
        final StateListDrawable background = new StateListDrawable();
        final ColorDrawable colouredDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.actionbar_background));
        // Only the pressed and focused states get the colour; in any other state no drawable
        // matches and the background stays empty.
        background.addState(new int[]{android.R.attr.state_pressed}, colouredDrawable);
        background.addState(new int[]{android.R.attr.state_focused}, colouredDrawable);
        // Alpha 50 of 255 keeps the highlight faint.
        background.setAlpha(BUTTON_BACKGROUND_ALPHA);
        return background;
    }

    public static Drawable getColouredDrawable(final Context context, final int drawableId) {
        Drawable colouredDrawable = context.getResources().getDrawable(drawableId);
        // Multiplying by 0 and adding the action bar colour turns every pixel's RGB into that
        // colour while its alpha is kept, so the icon's shape is tinted flat.
        colouredDrawable.setColorFilter(new LightingColorFilter(0, ContextCompat.getColor(context, R.color.actionbar_background)));
        return colouredDrawable;
    }

    /**
     * @param context
     * @param filePath
     * @return true if database file readable
     */
    public static boolean isDatabaseFileReadable(final Context context, final String filePath) {
        boolean readable = true;
        SQLiteDatabase db = null;
        try {
            // Any failure, such as a missing file or a file that is not a valid database, lands in
            // the catch and yields false; on success the handle is closed at once.
            db = SQLiteDatabase.openDatabase(Util.getDbPath(context, filePath), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.close();
        } catch (Exception e) {
            readable = false;
        }
        return readable;
    }

    public static SpannableString getFormatedShortName(final Context context, final CharSequence shortName) {
        SpannableString spannableString = new SpannableString(shortName);
        // shortName must be non-empty, since its last character is read directly.
        char lastChar = shortName.toString().substring(shortName.length() - 1, shortName.length()).toCharArray()[0];

        // Only a trailing letter gets styled, e.g. 12A spans the A, while 12 is returned
        // unchanged.
        if (!Character.isLetter(lastChar)) {
            return spannableString;
        }
        int start = shortName.length() - 1;
        spannableString.setSpan(new ShortNameLetterSpan(context), start, shortName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Converts DP to PX
     *
     * @param context
     * @param dp      in DPs
     * @return DP in PXs
     */
    public static float dpToPx(final Context context, final int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Method used to get correct color
     *
     * @param context
     * @param routeType of the trip
     * @return resId for route type
     */
    public static int getTripColor(final Context context, final int routeType) {
        final String packageName = context.getPackageName();
        // getIdentifier returns 0 when no colour resource has that name, so callers passing the
        // result to ContextCompat.getColor need a typeN resource for every route type in the data.
        return context.getResources().getIdentifier(TRIP_COLOR_IDENTIFIER_BEGINNING + routeType, "color", packageName);
    }

    public static SpannableStringBuilder getFormatedTripLongName(final Context context, final SpannableStringBuilder ssb, final int style, final TextPaint textPaint) {
        String text = ssb.toString();
        // Only the first separator found is formatted; once one matches, the remaining separators
        // are not searched.
        for (final String separator : Util.TRIP_LONG_NAME_SEPARATORS) {
            if (text.contains(separator)) {
                return getFormatedTripLongNameImpl(context, separator, ssb, style, textPaint);
            }
        }
        return ssb;
    }

    private static SpannableStringBuilder getFormatedTripLongNameImpl(final Context context, final String separator, final SpannableStringBuilder ssb, final int style, final TextPaint textPaint) {
        String text = ssb.toString();
        // Slides a window of the separator's length across the text and marks each occurrence
        // found.
        for (int startIndex = 0; startIndex < text.length() - separator.length(); startIndex++) {
            // Offset of the dash inside the separator: 1 for " - " and " -", 0 for "- ".
            final int textIndex = separator.indexOf(separator.trim());
            if (TextUtils.equals(text.subSequence(startIndex, separator.length() + startIndex), separator)) {
                DynamicDrawableSpan span = new DynamicDrawableSpan() {
                    @Override
                    public Drawable getDrawable() {
                        Drawable arrowDrawable;

                        if (style != ARROW_LARGE_WHITE) {
                            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.arrow_big_gray_right);
                        } else {
                            arrowDrawable = ContextCompat.getDrawable(context, R.drawable.arrow_big_white_right);
                        }

                        // Height reference: the paint's text size when a paint is given, else the
                        // toolbar title text size.
                        final int space;
                        if (textPaint == null) {
                            space = context.getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size);
                        } else {
                            // The cast truncates the text size, e.g. 42.7 px becomes 42.
                            space = (int) textPaint.getTextSize();
                        }

                        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
                        // The bitmap is as wide as the arrow and 1 dp shorter than the text size,
                        // so the arrow fits inside one line of text.
                        Bitmap bitmap = Bitmap.createBitmap(
                                arrowDrawable.getIntrinsicWidth(),
                                space - Math.round(Util.dpToPx(context, 1)),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // The two branches place the arrow differently: without a paint it is
                        // shifted by half its height minus a quarter of the text size; with a
                        // paint it is centred in the bitmap and raised by 2 dp.
                        if (textPaint == null) {
                            canvas.translate(0, arrowDrawable.getIntrinsicHeight() / 2 - space / 4);
                        } else {
                            canvas.translate(0, bitmap.getHeight() / 2 - arrowDrawable.getIntrinsicHeight() / 2 - Util.dpToPx(context, 2));
                        }
                        arrowDrawable.draw(canvas);
                        // Wrapping the canvas bitmap makes the span's size the padded bitmap
                        // rather than the arrow's own height.
                        Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                        return d;
                    }
                };
                // Covers only the dash, e.g. in "A - B" the window matches at index 1 and the span
                // covers index 2, so the spaces stay visible around the arrow.
                ssb.setSpan(span, startIndex + textIndex, startIndex + textIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * Method used to create Stop object from current Cursor entry
     *
     * @param cursor Current entry of stops table
     * @return Stop object
     */
    public static Stop readStopFromCursor(final Cursor cursor) {
        // Reads the cursor's current row without moving it; missing columns leave null strings or
        // -1.0 coordinates through the helpers below.
        Stop item = new Stop();
        item.setStopDescription(getString(cursor, "stop_desc"));
        item.setStopId(getString(cursor, "stop_id"));
        item.setStopName(getString(cursor, "stop_name"));
        item.setLatitude(getDouble(cursor, "stop_lat"));
        item.setLongitude(getDouble(cursor, "stop_lon"));
        return item;
    }

    /**
     * Method used to create departure calendar from String
     *
     * @param departureTime in format yyyyMMdd HH:mm:ss
     * @return Calendar object that has departure time
     */
    public static Calendar getDepartureCalendar(final String departureTime) {
        // Starts as the current instant, so a malformed string yields a departure of now rather
        // than an exception.
        Date dep = new Date();

        try {
            // Parsed in the default zone, which matches the shifted millis of getCurrentCalendar,
            // so both compare as wall-clock times of the fixed zone.
            dep = new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(departureTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar depTime = Util.getCurrentCalendar();
        depTime.setTime(dep);
        return depTime;
    }

    public static Calendar convertCalendar(final Calendar cal, final TimeZone targetTimeZone) {
        Calendar convertedCalendar = new GregorianCalendar(targetTimeZone);
        // Shifts the instant by the difference of the two zone offsets so that, read in the
        // default zone, it shows the target zone's wall clock, e.g. with the default zone at UTC
        // and the target at UTC+2, 10:00 UTC becomes the instant 12:00 UTC. Both offsets are taken
        // at the original instant.
        convertedCalendar.setTimeInMillis(cal.getTimeInMillis() + targetTimeZone.getOffset(cal.getTimeInMillis()) - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
        return convertedCalendar;
    }

    /**
     * Method used to get correct format for weekday string
     *
     * @param cal with correct time
     * @return String that contains name of the weekday
     */
    public static String getWeekdayString(final Calendar cal) {
        final int dayOfweek = cal.get(Calendar.DAY_OF_WEEK);
        // Lowercase English names; a value matching no branch returns the empty string.
        String weekday = "";

        if (Calendar.MONDAY == dayOfweek) {
            weekday = "monday";
        } else if (Calendar.TUESDAY == dayOfweek) {
            weekday = "tuesday";
        } else if (Calendar.WEDNESDAY == dayOfweek) {
            weekday = "wednesday";
        } else if (Calendar.THURSDAY == dayOfweek) {
            weekday = "thursday";
        } else if (Calendar.FRIDAY == dayOfweek) {
            weekday = "friday";
        } else if (Calendar.SATURDAY == dayOfweek) {
            weekday = "saturday";
        } else if (Calendar.SUNDAY == dayOfweek) {
            weekday = "sunday";
        }
        return weekday;
    }

    public static String formatDelay(final Context context, final String depTime, boolean showPast) {
        int hours, minutes;
        long timeNow = Util.getCurrentCalendar().getTimeInMillis();
        long depTimeMillis = Util.getDepartureCalendar(depTime).getTimeInMillis();
        // Integer division truncates toward zero, so anything from 59 seconds in the past up to
        // 119 seconds ahead gives 0 or 1 rather than a fraction; a departure 30 seconds away
        // counts as 0.
        final int minToDepTime = (int) ((depTimeMillis - timeNow) / 1000 / 60);

        // With showPast false, departures a full minute or more in the past return an empty
        // string; with it true they fall through to the "now" text.
        if (showPast == false && minToDepTime < 0) {
            return "";
        }
        if (minToDepTime < 1) {
            return context.getString(R.string.text_delay_now);
        } else if (minToDepTime < 60) {
            return context.getString(R.string.text_delay_minutes, minToDepTime);
        } else {
            // Removes the remainder before dividing, e.g. 135 minutes gives hours 2 and minutes
            // 15.
            hours = minToDepTime - minToDepTime % 60;
            hours /= 60;
            minutes = minToDepTime - hours * 60;
            return context.getString(R.string.text_delay_hours_minutes, hours, minutes);
        }
    }

    /**
     * Method used to create simple Trip object from current Cursor entry
     *
     * @param cursor Current entry of trips table
     * @return SimpleTrip object
     */
    public static SimpleTrip readTripFromCursor(final Cursor cursor) {
        // Reads the current row; missing columns give null names and -1 for route type and
        // direction.
        SimpleTrip item = new SimpleTrip();
        item.setRouteId(getString(cursor, "route_id"));
        item.setRouteType(getInt(cursor, "route_type"));
        item.setRouteShortName(getString(cursor, "route_short_name"));
        item.setTripLongName(getString(cursor, "trip_long_name"));
        item.setDirectionId(getInt(cursor, "direction_id"));
        return item;
    }

    public static ArrayList<Time> readTimesFromCursor(final Cursor cursor) {
        ArrayList<Time> array = new ArrayList<Time>();
        // Rewinds to before the first row, so the loop reads every row wherever the caller left
        // the cursor; afterwards the cursor sits past the last row.
        cursor.moveToPosition(-1);

        while (cursor.moveToNext()) {
            // Each row becomes a Time built from its departureTime, tripId and primaryTrip
            // columns; missing columns give null or -1.
            Time item = new Time(getString(cursor, "departureTime"), getInt(cursor, "tripId"), getInt(cursor, "primaryTrip"));
            array.add(item);
        }
        return array;
    }

    /**
     * Format departure time from String of format yyyyMMdd HH:mm:ss to String of format HH:mm
     *
     * @param fullDateString
     * @return formatted departure time
     */
    public static String formatDepartureTime(final String fullDateString) {
        Date d = new Date();

        try {
            // On a parse failure the current time is formatted instead.
            d = datetimeFormat.parse(fullDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return visibleTimeFormat.format(d);
    }

    public static Calendar getCurrentCalendar() {
        // The current instant, shifted by convertCalendar to the fixed zone's wall clock;
        // formatDelay uses it as now, and getDepartureCalendar uses it to hold parsed departures.
        return convertCalendar(Calendar.getInstance(), TimeZone.getTimeZone(TIMEZONE));
    }

    public static Drawable getLineNumberDrawable(final Context context, final CharSequence text, final int routeType, final float textSize,
                                                 final boolean isMetroLineNumber, final boolean shadow) {
        // Non-map badge with no selection outline and no padding, at a caller-chosen text size.
        return getLineNumberBackground(context, text, routeType, textSize, isMetroLineNumber, false, false, shadow, 0, false);
    }

    public static Drawable getLineNumberDrawable(final Context context, final String numberText, final int routeType,
                                                 final boolean isMetroLineNumber, final boolean shadow) {
        // Same as above at the default short-name text size.
        return getLineNumberBackground(context, numberText, routeType, SHORT_NAME_TEXT_SIZE, isMetroLineNumber, false, false, shadow, 0, false);
    }

    public static Drawable getLineNumberDrawable(final Context context, final String numberText, final int routeType,
                                                 final boolean isMetroLineNumber, final boolean shadow, final int paddingDP, final boolean round) {
        return getLineNumberBackground(context, numberText, routeType, SHORT_NAME_TEXT_SIZE, isMetroLineNumber, false, false, shadow, paddingDP, round);
    }

    public static Drawable getLineNumberDrawableForMap(final Context context, final String numberText, final int routeType,
                                                       final int textSize, final int paddingDP, final boolean selectedTrip) {
        // Map badges always style metro letters, skip the shadow and use a pill shape;
        // selectedTrip adds the highlight outline.
        return getLineNumberBackground(context, numberText, routeType, textSize, true, true, selectedTrip, false, paddingDP, true);
    }

    /**
     * Renders a badge bitmap in four layers: an optional outline for a selected map badge, an
     * optional shadow, the route-coloured background, and the text drawn by a TextView. Sizes come
     * from measuring that TextView, and the bitmap is enlarged for the stroke and shadow room
     * chosen by the selected and shadow flags.
     */
    public static Drawable getLineNumberBackground(final Context context, final CharSequence numberText, final int routeType, final float textSize,
                                                   final boolean isMetroLineNumber, final boolean isMapLineNumber, final boolean selected, final boolean shadow, final int paddingDP, final boolean roundBackground) {
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);

        // A throwaway TextView lays out and draws the text, so the badge matches normal text
        // rendering, including the letter span from getFormatedShortName.
        TextView tv = new TextView(context);

        if (isMetroLineNumber) {
            SpannableString spannableString = Util.getFormatedShortName(context, numberText);
            tv.setText(spannableString);
        } else {
            tv.setText(numberText);
        }
        if (paddingDP > 0) {
            int dpPadding = (int) dpToPx(context, paddingDP);
            tv.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        }
        tv.setTypeface(null, Typeface.BOLD);
        // setTextSize takes scaled pixels, so textSize is in sp.
        tv.setTextSize(textSize);
        tv.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        //calculate size
        tv.measure(SPEC, SPEC);
        int textHeight = tv.getMeasuredHeight();
        int textWidth = tv.getMeasuredWidth();

        // Width adds 10 dp of padding to the text width; height is the text height alone.
        float originalDrawableWidth = textWidth + Util.dpToPx(context, Util.BACKROUND_PADDING);
        final float originalDrawableHeight = textHeight;

        //If acutally circle
        if (originalDrawableWidth < originalDrawableHeight) {
            // e.g. text 20 px wide plus 20 px padding against a 50 px height widens to 50, which
            // becomes a circle under the pill radius.
            originalDrawableWidth = originalDrawableHeight;
        }

        final int strokePadding;
        // Selection wins over shadow: a selected badge reserves 14 px even with a shadow, while an
        // unselected shadowed badge reserves no stroke room.
        if (selected) {
            strokePadding = Util.HIGHLIGH_STROKE_WIDTH;
        } else if (!shadow) {
            strokePadding = Util.STROKE_WIDTH;
        } else {
            strokePadding = 0;
        }

        final int shadowPadding = (shadow ? Util.SHADOW_STROKE : 0);

        final int roundedCornerSize = context.getResources().getDimensionPixelSize(R.dimen.rounded_corner_radius_small);
        //setup text view
        tv.layout(0, 0, textWidth, textHeight);

        // The bitmap holds the background plus room for the stroke, the shadow offset and
        // LINE_SPACING.
        Bitmap bm = Bitmap.createBitmap(
                (int) (originalDrawableWidth + strokePadding),
                textHeight + Util.LINE_SPACING + shadowPadding + strokePadding,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        // The outline is drawn only for selected map badges; selected non-map badges get the extra
        // room but no outline.
        if (selected && isMapLineNumber) {
            circle.setColor(ContextCompat.getColor(context, R.color.map_highlighted_route_outline_stroke));
            final RectF bgRect = new RectF(0, 0, strokePadding + originalDrawableWidth,
                    strokePadding + shadowPadding + originalDrawableHeight);
            // A round background uses half the height as radius, giving a pill; otherwise the
            // small corner radius dimension is used.
            final float cornerX = roundBackground ? (int) bgRect.height() / 2 : roundedCornerSize;
            final float cornerY = roundBackground ? (int) bgRect.height() / 2 : roundedCornerSize;
            canvas.drawRoundRect(bgRect, cornerX, cornerY, circle);
        }
        //setup canvas
        canvas.translate(strokePadding / 2f, strokePadding / 2f);

        if (shadow) {
            // The shadow is the same shape drawn 3 px lower in translucent black, and the offset
            // is undone afterwards so the coloured shape covers all of it except its lower edge.
            canvas.translate(0, shadowPadding);
            RectF oval = new RectF(0, 0, originalDrawableWidth, originalDrawableHeight);
            circle.setColor(Color.BLACK);
            circle.setAlpha(Util.BACKGROUND_ALPHA);

            canvas.drawRoundRect(oval, textHeight / 2, textHeight / 2, circle);
            canvas.translate(0, -shadowPadding);
        }

        final RectF oval = new RectF(0, 0, originalDrawableWidth, originalDrawableHeight);
        // Background colour comes from the route type's typeN resource.
        circle.setColor(ContextCompat.getColor(context, Util.getTripColor(context, routeType)));

        if (roundBackground) {
            canvas.drawRoundRect(oval, textHeight / 2, textHeight / 2, circle);
        } else {
            canvas.drawRoundRect(oval, roundedCornerSize, roundedCornerSize, circle);
        }
        // Centres the text horizontally within the possibly widened background and lifts it by 1
        // px.
        canvas.translate(originalDrawableWidth / 2 - textWidth / 2, -1);
        tv.draw(canvas);

        //wrap the drawn bitmap into a drawable
        Drawable d = new BitmapDrawable(context.getResources(), bm);
        // A drawable with empty bounds draws nothing, so the bounds are set to the bitmap's
        // intrinsic size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        return d;
    }

    /**
     * Returns the width of the screen in pixels.
     *
     * @param currentActivity currently active activity object
     * @return the width of the screen in pixels
     */
    public static int getScreenWidth(Activity currentActivity) {
        Display d = currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        return size.x;
    }

    /**
     * Shows soft keyboard, requires EditText param
     *
     * @param context   Application context
     * @param inputView Editable view
     */
    public static void openKeyboard(Context context, View inputView) {
        // Null input is logged and ignored rather than thrown.
        if (context == null || inputView == null) {
            Timber.e("openKeyboard: context == null || view == null");
            return;
        }
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as an implicit request, which the system may decline.
        mgr.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes virtual keyboard
     *
     * @param context
     */
    public static void closeKeyboard(Context context, View input) {
        if (context == null || input == null) {
            Timber.e("closeKeyboard: context == null || view== null");
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's own window token, so the keyboard is hidden only when the view is
        // attached to a window.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Return build version
     *
     * @param context
     * @return package version or empty string
     */
    public static String getBuildVersionName(Context context) {
        try {
            // An unknown package falls through to the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public static String getDatabaseUpdatedString(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // The stored timestamp is in seconds, so it is scaled to milliseconds; the result is
        // formatted in the default zone.
        return sdf.format(new Date(SharedPrefsHelper.getCurrentDatabaseTimestamp(context) * 1000));
    }

    public static void resetCursorPosition(Cursor c) {
        // Moves only when the cursor is not already before the first row.
        if (c != null && !c.isBeforeFirst()) {
            c.moveToPosition(-1);
        }
    }

    /**
     * The by-name column readers share one pattern: a null cursor or an unknown column gives a
     * sentinel (null here, -1 for getInt, -1.0 for getDouble) and logs the column name instead of
     * throwing.
     */
    public static String getString(Cursor c, String columnName) {
        if (c == null) {
            return null;
        }
        try {
            return c.getString(c.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            Timber.e("getString() column %s not found", columnName);
        }
        return null;
    }

    /**
     * A -1 stored in the column looks the same to callers as a missing column.
     */
    public static int getInt(Cursor c, String columnName) {
        if (c == null) {
            return -1;
        }
        try {
            return c.getInt(c.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            Timber.e("getInt() column %s not found", columnName);
        }
        return -1;
    }

    public static double getDouble(Cursor c, String columnName) {
        if (c == null) {
            return -1d;
        }
        try {
            return c.getDouble(c.getColumnIndexOrThrow(columnName));
        } catch (IllegalArgumentException e) {
            Timber.e("getDouble() column %s not found", columnName);
        }
        return -1d;
    }

    /**
     * @return Name of active Database or null if not found
     */
    public static String getCurrentDbName(Context context) {
        final long enddate = SharedPrefsHelper.getCurrentDatabaseTimestamp(context);
        Timber.d("getCurrentDbName saved timestamp:%s", enddate);
        // A timestamp of 0 means no database is installed; deleteCurrentDatabase writes 0.
        if (enddate == 0) {
            return null;
        }
        Timber.d("getCurrentDbName name:%s", generateDbName(enddate));
        return generateDbName(enddate);
    }

    public static void dumpFiles(Context c) {
    }

    public static String generateDbName(long timeStamp) {
        // e.g. timestamp 12345 gives gtfs_12345.db.
        return String.format("%s_%d%s", "gtfs", timeStamp, ".db");
    }

    /**
     * Deletes database files in the files dir other than the current database.
     *
     * @param context context
     */
    public static void deleteOldDatabaseFiles(Context context, String currentDbName) {
        // Selects files for deletion: only names starting with gtfs_ that do not start with the
        // current name; new_gtfs.db does not start with gtfs_, so it survives.
        File[] oldDbFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // startsWith also spares companion files whose names begin with the current
                // database name.
                return (name != null && !name.startsWith(currentDbName) && name.startsWith("gtfs_"));
            }
        });

        Timber.d("total files to delete: %s", oldDbFiles.length);
        for (File f : oldDbFiles) {
            Timber.d("db file to be deleted: %s", f.getAbsolutePath());
            // The result of delete is ignored, so files that fail to delete remain without notice.
            f.delete();
        }
    }

    /**
     * Deletes the currently active database and resets its saved timestamp and sha1.
     *
     * @param context
     */
    public static void deleteCurrentDatabase(Context context) {
        if (context == null) {
            return;
        }
        // The name must be read before the timestamp is cleared below, since it is derived from
        // that timestamp.
        final String currentDbName = getCurrentDbName(context);
        if (currentDbName != null) {
            new File(Util.getDbPath(context, currentDbName)).delete();
        }
        // The new_gtfs.db file is removed as well, whether or not a current database was named.
        new File(Util.getDbPath(context, "new_gtfs.db")).delete();
        // Timestamp 0 makes later getCurrentDbName calls return null.
        SharedPrefsHelper.setCurrentDatabaseTimestamp(context, 0L);
        SharedPrefsHelper.setCurrentDatabaseSha1(context, null);
    }

    public static boolean testSHA1(String dbFileSha1, File dbFile) {
        if (dbFileSha1 == null || dbFile == null) {
            return false;
        }

        Timber.d("Checking file: " + dbFile.getAbsolutePath() + " filesize:" + dbFile.length() + " with sha1:" + dbFileSha1);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Exception while getting Digest");
            return false;
        }

        InputStream is;
        try {
            is = new FileInputStream(dbFile);
        } catch (FileNotFoundException e) {
            Timber.e(e, "Exception while getting FileInputStream");
            return false;
        }

        // Streams the file in 8 KB chunks, so the database is never held in memory whole.
        byte[] buffer = new byte[8192];
        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] sha1sum = digest.digest();
            // Sign 1 makes the digest a non-negative number, but toString drops leading zero
            // digits, e.g. a digest beginning with byte 0x0a prints as 39 hex digits until the
            // padding restores the 0.
            BigInteger bigInt = new BigInteger(1, sha1sum);
            String output = bigInt.toString(16);
            // Fill to 40 chars
            output = String.format("%40s", output).replace(' ', '0');
            Timber.i("Test: " + dbFileSha1);
            Timber.i("Generated: " + output);
            // Comparison is exact and case-sensitive against lowercase hex, so the expected sum
            // must be 40 lowercase characters.
            return dbFileSha1.equals(output);

        } catch (IOException e) {
            // Read errors surface as an unchecked exception rather than false; finally still
            // closes the stream.
            throw new RuntimeException("Unable to process file for sha1", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Timber.e(e, "Exception on closing sha1 input stream");
            }
        }
    }

    public static boolean hasLocationPermission(Context context) {
        // Either coarse or fine access is enough.
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 35 and above, passes the system bar and display cutout insets of the view to the given consumer.
     */
    public static <T extends View> void edgeToEdgeInsets(T v, BiConsumer<T, Insets> applier) {
        if (v == null) return;
        // Below API 35 no listener is registered and applier never runs.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
                // The listener is set on v, so the view passed back is v and the cast to T
                // matches.
                applier.accept(
                        (T) view,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()));
                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            });
        }
    }

    /**
     * Same as {@link View#setPadding(int, int, int, int)}, but won't decrease the current padding amount
     */
    public static void setViewMaxPadding(View view, int left, int top, int right, int bottom) {
        // Each side takes the larger of the current and the requested padding, e.g. a current top
        // of 16 with an inset of 24 gives 24, and a later inset of 0 keeps 24.
        view.setPadding(
                Math.max(view.getPaddingLeft(), left),
                Math.max(view.getPaddingTop(), top),
                Math.max(view.getPaddingRight(), right),
                Math.max(view.getPaddingBottom(), bottom));
    }
}
