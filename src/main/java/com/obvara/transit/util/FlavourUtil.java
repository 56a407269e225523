package com.obvara.transit.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.obvara.transit.R;
import com.obvara.transit.adapter.AboutAdapter.AboutItem;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Trip;

/**
 * Helper class to handle flavour-specific methods.
 */
public class FlavourUtil {
    /**
     * Favourite stop title.
     *
     * @param stop Stop.
     * @return Favourite stop title.
     */
    public static String getFavouriteStopTitle(Stop stop) {
        // This variant shows the plain stop name with no extra decoration.
        return stop.getStopName();
    }

    /**
     * Schedule times title.
     *
     * @param context Context.
     * @param simpleTrip SimpleTrip.
     * @return title.
     */
    public static String getScheduleTimesTitle(Context context, SimpleTrip simpleTrip) {
        // The context is not used in this variant; the title is simply the trip long name.
        return simpleTrip.getTripLongName();
    }

    /**
     * Get search stop trip description.
     *
     * @param context Context.
     * @param stopTrip Trip.
     * @return Title.
     */
    public static CharSequence getSearchStopTripDescription(Context context, Trip stopTrip) {
        // A throwaway TextView is created only to obtain a default Paint for text measurement.
        // This therefore needs a context able to construct views.
        return Util.getFormatedTripLongName(context, new SpannableStringBuilder(stopTrip.getTripLongName()),
                Util.ARROW_LARGE_WHITE, new TextView(context).getPaint());
    }

    /**
     * Get About page strings.
     *
     * @param context Context.
     * @return aboutItems.
     */
    public static AboutItem[] getAboutItems(Context context) {
        // Entries appear in array order. The version and database-updated items pass a null link,
        // while the first two carry link URLs from resources.
        return new AboutItem[] {
                new AboutItem(context.getString(R.string.text_about_dev_title),
                        context.getString(R.string.text_about_dev_desc),
                        context.getString(R.string.text_about_dev_link_url)),
                new AboutItem(context.getString(R.string.text_about_data_title),
                        context.getString(R.string.text_about_data_desc),
                        context.getString(R.string.text_about_data_link_url)),
                new AboutItem(context.getString(R.string.text_about_version),
                        Util.getBuildVersionName(context),
                        null),
                new AboutItem(context.getString(R.string.text_about_database_updated),
                        Util.getDatabaseUpdatedString(context),
                        null),
        };
    }
}
