/*
 * Screen for choosing a stop's lines to mark as favourite. It reads the Stop passed under
 * EXTRA_STOP, sets a titled toolbar with a back arrow, and adds a LinesForStopFragment for that
 * stop once, with a lines label and true as its last argument.
 */
package com.obvara.transit.activity;

import android.os.Bundle;

import com.obvara.transit.R;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.LinesForStopFragment;

public class FavouriteRoutesActivity extends BaseActivity {

    public static final String EXTRA_STOP = "com.obvara.transit.EXTRA_STOP";
    private static final String FRAGMENT_TAG_FAVOURITE_TRIPS = "com.obvara.transit.activity.FRAGMENT_TAG_FAVOURITE_TRIPS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must put a serializable Stop under EXTRA_STOP; an intent with no extras makes
        // getExtras() return null and this line throw.
        Stop stop = (Stop) getIntent().getExtras().getSerializable(EXTRA_STOP);

        setupToolbar(getString(R.string.title_add_as_favourite), true);
        addFragmentIfNeeded(FRAGMENT_TAG_FAVOURITE_TRIPS, R.id.container_fragment,
                LinesForStopFragment.newInstance(getString(R.string.text_lines), stop, true));
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }

}
