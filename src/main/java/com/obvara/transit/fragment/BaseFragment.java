/*
 * Provides a common fragment base: each lifecycle callback logs the fragment at verbose level, and
 * onViewCreated pads the view's lvList list for system-bar insets. Subclasses can opt into
 * location updates by calling enableLocationWatcherUpdates before onActivityCreated, which
 * registers them as listeners only if the watcher is set by then. onDestroyView unregisters the
 * listener and clears the watcher, so updates end with the view.
 */
package com.obvara.transit.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;

import com.obvara.transit.R;
import com.obvara.transit.data.NamedObject;
import com.obvara.transit.util.LocationWatcher;
import com.obvara.transit.util.Util;

import timber.log.Timber;

public class BaseFragment extends Fragment implements LocationWatcher.LocationWatcherListener, NamedObject {

    /**
     * Null until enableLocationWatcherUpdates runs; it then holds the instance returned by
     * LocationWatcher.getInstance.
     */
    protected LocationWatcher locationWatcher;

    /**
     * Convenience method to be sure that the arguments are present. Use the newInstance() method to create this fragment
     *
     * @throws IllegalArgumentException when the arguments are not present
     *
     * @return The arguments bundle
     */
    protected Bundle getArgumentsOrThrow() {
        Bundle args =  getArguments();
        // Fragments restored by the system keep their arguments, so this only fails when a
        // fragment was built without newInstance.
        if (args == null) {
            throw new IllegalArgumentException("No arguments provided, use the newInstance() method to create this fragment!");
        }
        return args;
    }

    // Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Timber.v("onActivityCreated this=%s", this);

        if (locationWatcher != null) {
            locationWatcher.addLocationListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.v("onAttach this=%s", this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreate this=%s", this);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks the list up by the id lvList, which the departures layouts also use for their
        // list.
        applyListViewInsets(view.findViewById(R.id.lvList));
    }

    /**
     * Protected so subclasses can pad a different list the same way.
     */
    protected void applyListViewInsets(ListView listView) {
        Util.edgeToEdgeInsets(listView, (ListView view, Insets insets) -> {
            Util.setViewMaxPadding(view, insets.left, 0, insets.right, insets.bottom);
            view.setClipToPadding(false);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.v("onStart this=%s", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.v("onResume this=%s", this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.v("onPause this=%s", this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.v("onStop this=%s", this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.v("onDestroyView this=%s", this);

        // The null check skips fragments that never enabled location updates. Clearing the field
        // means a new view has to call enableLocationWatcherUpdates again to be registered.
        if (locationWatcher != null) {
            locationWatcher.removeLocationListener(this);
            locationWatcher = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.v("onDetach this=%s", this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.v("onDestroy this=%s", this);
    }

    // Location updates for subclassed fragments

    protected void enableLocationWatcherUpdates() {
        // Without an attached activity there is no context to get the watcher from, so the call
        // does nothing and the field stays null.
        if (getActivity() == null) {
            return;
        }

        // Uses the application context rather than the activity, so the watcher does not keep this
        // activity alive.
        locationWatcher = LocationWatcher.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onLocationUpdated(Location location) {
        // By default updates are only logged; subclasses override this to use the location.
        Timber.d("onLocationUpdated: " + location);
    }

    @Override
    public String getName() {
        // Returns null by default; subclasses override it to supply their own name.
        return null;
    }
}
