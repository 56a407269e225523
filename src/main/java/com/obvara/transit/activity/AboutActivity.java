/*
 * Shows the about screen: after the base setup it sets a toolbar with a translated title and a
 * back arrow, and adds the about fragment to the shared toolbar layout only when no fragment with
 * its tag exists.
 */
package com.obvara.transit.activity;

import android.os.Bundle;

import com.obvara.transit.R;
import com.obvara.transit.fragment.AboutFragment;

public class AboutActivity extends BaseActivity {

    private static final String FRAGMENT_TAG_ABOUT = "com.obvara.transit.activity.FRAGMENT_TAG_ABOUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.menu_about_screen), true);
        addFragmentIfNeeded(FRAGMENT_TAG_ABOUT, R.id.container_fragment, AboutFragment.newInstance());
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }
}
