/*
 * Shows the user's favourite stops as swipeable pages with a page indicator and a title for the
 * current page. onCreateView reads the stored favourites into favouritesHelper, and a cursor
 * loader queries the stops content provider for those stop ids. onLoadFinished rebuilds
 * favouriteStops, sorts it by distance from the user's location or else by the stored favourite
 * order, and then rebuilds the pager. refreshFavourites runs on resume and on each
 * RouteFavouriteInvalidEvent; it restarts the loader only when the stored favourites no longer
 * equal the cached copy. Tapping the header opens StopActivity for the current page, and tapping
 * the empty text goes to the host activity's callback.
 */
package com.obvara.transit.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;
import com.obvara.transit.R;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.adapter.FavouritesPagerAdapter;
import com.obvara.transit.comparator.StopDistanceComparator;
import com.obvara.transit.comparator.StopIndexComparator;
import com.obvara.transit.contentprovider.StopsContentProvider;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.Stop;
import com.obvara.transit.event.RouteFavouriteInvalidEvent;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.util.FlavourUtil;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Displays favourite stops
 */
public class FavouritesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies the stops loader for onCreateLoader and onLoadFinished; restarting the loader
     * under this same id replaces any query still running.
     */
    private static final int LOADER_ID_STOPS = 211;
    private ViewPager viewFavouritesPager;
    private CirclePageIndicator indicatorFavourite;
    private TextView viewEmptyText;
    private LinearLayout viewContentContainer;
    private View viewHeaderContainer;

    /**
     * Cached copy of the stored favourites, which supplies the loader's selection args and the
     * fallback sort order; refreshFavourites replaces it when the stored copy changes.
     */
    private FavouritesHelper favouritesHelper;
    /**
     * Stops from the last cursor in display order; the header click and the page titles resolve
     * pager stop ids against this list, and onLoadFinished needs onCreateView to have created it.
     */
    private ArrayList<Stop> favouriteStops;
    private TextView viewTitle;
    /**
     * Host activity, set in onAttach; it receives taps on the empty text.
     */
    private OnFavouriteViewButtonClicked activityCallback;

    public FavouritesFragment(){}

    public static FavouritesFragment newInstance() {
        return new FavouritesFragment();
    }

    // Container Activity must implement this interface
    public interface OnFavouriteViewButtonClicked {
        void onAddFavouriteBtnClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting here makes a host without the interface fail as soon as it attaches rather
            // than on the first tap.
            activityCallback = (OnFavouriteViewButtonClicked) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFavouriteViewButtonClicked");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourites, null);

        viewContentContainer = view.findViewById(R.id.content_container);
        viewEmptyText = view.findViewById(R.id.empty_text);
        viewHeaderContainer = view.findViewById(R.id.header_container);
        viewFavouritesPager = view.findViewById(R.id.favourites_pager);
        indicatorFavourite = view.findViewById(R.id.indicator_ads_gallery);
        viewTitle = view.findViewById(R.id.title);
        favouriteStops = new ArrayList<>();

        // Must be read before onActivityCreated starts the loader, because onCreateLoader takes
        // its stop ids from this helper.
        favouritesHelper = SharedPrefsHelper.getFavouritesHelper(getActivity());
        Timber.d("onCreateView favouritesHelper=\n%s",
                new GsonBuilder().setPrettyPrinting().create().toJson(favouritesHelper));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open stop details
                if (viewFavouritesPager.getAdapter() != null) {
                    // Maps the current page to a stop id through the adapter and then to a Stop in
                    // favouriteStops; if no stop matches, nothing opens.
                    String selectedStopId = ((FavouritesPagerAdapter) viewFavouritesPager.getAdapter()).getStopId(viewFavouritesPager.getCurrentItem());
                    Stop selectedStop = favouritesHelper.findStopById(favouriteStops, selectedStopId);
                    if (selectedStop != null) {
                        Intent intent = new Intent(getActivity(), StopActivity.class);
                        intent.putExtra(StopActivity.EXTRA_STOP, selectedStop);
                        startActivity(intent);
                    }
                }
            }
        });

        viewEmptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityCallback.onAddFavouriteBtnClicked();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader rather than initLoader, so a recreated view always runs a fresh query with
        // the current favourites.
        getLoaderManager().restartLoader(LOADER_ID_STOPS, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up favourites changed while this fragment was not resumed, such as toggles saved
        // by LinesForStopFragment.
        refreshFavourites();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume so that events arrive only while the fragment
        // is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads the stops on the main thread if the stored favourites differ from the cached ones
     */
    public void refreshFavourites() {
        Timber.d("refreshFavourites");
        // Posted to the main looper so that callers on any thread can use it; by the time the
        // runnable runs the fragment may be detached, hence the null context check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                // Depends on FavouritesHelper.equals; when the stored copy compares equal, neither
                // the cache nor the pager is touched.
                if (!favouritesHelper.equals(SharedPrefsHelper.getFavouritesHelper(context))) {
                    Timber.d("refreshFavourites cached favourites differ, refresh");
                    favouritesHelper = SharedPrefsHelper.getFavouritesHelper(context);
                    getLoaderManager().restartLoader(LOADER_ID_STOPS, null, FavouritesFragment.this);
                }
            }
        });

    }

    /**
     * Runs after every load and builds a new adapter from favouriteStops each time instead of
     * updating the old one.
     */
    private void setupFavouritesPager() {
        Timber.d("setupFavouritesPager items.size=%d", favouriteStops.size());
        if (favouriteStops.size()>0) {
            viewContentContainer.setVisibility(View.VISIBLE);
            viewEmptyText.setVisibility(View.GONE);
            FavouritesPagerAdapter adapter = new FavouritesPagerAdapter(getActivity(), getChildFragmentManager(), favouriteStops);
            viewFavouritesPager.setAdapter(adapter);
            indicatorFavourite.setViewPager(viewFavouritesPager);
            // always start from first one
            viewFavouritesPager.setCurrentItem(0);
            updateTitles(0);
            // Cleared first so that repeated reloads do not stack listeners that would each call
            // updateTitles.
            viewFavouritesPager.clearOnPageChangeListeners();
            viewFavouritesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateTitles(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // notify the current adapter
            PagerAdapter adapter = viewFavouritesPager.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            viewEmptyText.setVisibility(View.VISIBLE);
            viewContentContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe
    public void onRouteFavouriteInvalidEvent(RouteFavouriteInvalidEvent event) {
        refreshFavourites();
    }

    /**
     * Fades the title out over 100 ms, and after a 100 ms delay sets the text for the stop on that
     * page and fades it back in; the title is hidden when the stop is missing or has an empty
     * name.
     */
    private void updateTitles(final int position) {
        Timber.d("updateTitles position=%d", position);

        final int size = favouriteStops.size();
        if (size > 0 && position <= size) {
            Timber.d("updateTitles more than 1 and position within range");
            viewTitle.animate().alpha(0f).setDuration(100);
            viewTitle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FavouritesPagerAdapter adapter = (FavouritesPagerAdapter) viewFavouritesPager.getAdapter();

                    Stop stop = null;
                    if (adapter != null) {
                        // Checked inside the delayed runnable because the adapter can have been
                        // replaced with fewer pages since the post.
                        if (adapter.getCount() > position) {
                            stop = getFavouriteStopById(adapter.getStopId(position));
                        }
                    }

                    if (stop == null || TextUtils.isEmpty(stop.getStopName())) {
                        viewTitle.setVisibility(View.INVISIBLE);
                    } else {
                        viewTitle.setVisibility(View.VISIBLE);
                        viewTitle.setText(FlavourUtil.getFavouriteStopTitle(stop));
                    }
                    viewTitle.animate().alpha(1f).setDuration(100);
                }
            }, 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the base class location updates; onLoadFinished reads locationWatcher to choose
        // between distance and favourite order.
        enableLocationWatcherUpdates();
    }

    /**
     * Linear scan returning the first stop whose id equals stopId, or null when none matches or
     * the list is null.
     */
    private Stop getFavouriteStopById(String stopId) {
        if (favouriteStops != null) {
            for (Stop stop: favouriteStops) {
                if (stop.getStopId().equals(stopId)) {
                    return stop;
                }
            }
        }

        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_STOPS) {
            // The path carries no id; the favourite ids go as selection args with a null
            // selection, one per stored favourite stop.
            Uri uri = Uri.parse(StopsContentProvider.CONTENT_URI_STOPS_BY_ID + "/");
            String projection [] = new String[]{
                    "_id",
                    "stop_id",
                    "stop_name",
                    "stop_lat",
                    "stop_lon",
                    "stop_desc"
            };
            // Read when the loader is created, so later changes need a restart, which
            // refreshFavourites does.
            String[] selectionArgs = favouritesHelper.getFavouriteStopsIdsAsList();

            return new SafeCursorLoader(getActivity(), uri, projection, null, selectionArgs, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the previous list and pager as they were.
        if(loader.getId() == LOADER_ID_STOPS && data != null){
            favouriteStops.clear();
            if (data.getCount()>0) {
                // Resets the position so the moveToNext loop starts from the first row even when
                // the loader delivers the same cursor again.
                Util.resetCursorPosition(data);
                while(data.moveToNext()) {
                    Stop stop = Util.readStopFromCursor(data);
                    favouriteStops.add(stop);
                }
            }

            //sort by distance if the user location is known, otherwise by the order of the favourites
            Location userLocation = locationWatcher.getLocation();

            // Without a location the stops follow the stored id list, so with stored ids [B, A, C]
            // and rows A, B, C the pages come out as B, A, C.
            if(userLocation == null) {
                String[] idsInOrderedList = favouritesHelper.getFavouriteStopsIdsAsList();
                List orderedArray = Arrays.asList(idsInOrderedList);
                Collections.sort(favouriteStops, new StopIndexComparator(orderedArray));
            } else {
                Collections.sort(favouriteStops, new StopDistanceComparator(userLocation));
            }

            setupFavouritesPager();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
