/*
 * Shared base for the app's screens. onCreate applies the stored language before inflating the
 * subclass layout, then pads the toolbar and search containers for the window insets. The shown
 * subclasses call setupToolbar and addFragmentIfNeeded from their own onCreate after super.
 * Location updates run only after a subclass calls enableLocationWatcher; they start in onResume
 * and stop in onPause.
 */
package com.obvara.transit.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obvara.transit.R;
import com.obvara.transit.model.Model;
import com.obvara.transit.util.LocationWatcher;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    private Model model;

    /**
     * Layout resource passed to setContentView in onCreate; the toolbar and inset lookups search
     * for their views inside it.
     */
    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("onCreate this=%s", this);

        // Runs before setContentView so the inflated views pick up strings in the preferred
        // language.
        setLanguage();

        setContentView(getLayout());

        // Apply window insets to the toolbar and the search fragment container
        applyToolbarInsets();
        applySearchBarInsets();
    }

    /**
     * Applies window insets to ensure proper spacing between the toolbar and system UI elements
     * for edge-to-edge display. Adjusts the toolbar's padding to accommodate system bars.
     */
    private void applyToolbarInsets() {
        Util.edgeToEdgeInsets(
                findViewById(R.id.toolbar_inc_container),
                (view, insets) -> Util.setViewMaxPadding(view, insets.left, insets.top, insets.right, 0)
        );
    }

    /**
     * Uses the same padding rule as the toolbar, so the search fragment container also clears the
     * top system bar area.
     */
    private void applySearchBarInsets() {
        Util.edgeToEdgeInsets(
                findViewById(R.id.search_container_fragment),
                (view, insets) -> Util.setViewMaxPadding(view, insets.left, insets.top, insets.right, 0)
        );
    }
    /**
     * On first run no language is stored, so the first entry of supported_languages is saved as
     * the default. The read that follows then gets that saved value, which becomes both the
     * process default locale and the base context's resource locale.
     */
    private void setLanguage() {
        if ( SharedPrefsHelper.getPreferredLanguage(this) == null ) {
            List<String> supportedLanguages = Arrays.asList(getResources().getStringArray(R.array.supported_languages));
            SharedPrefsHelper.setPreferredLanguage(this, supportedLanguages.get(0));
        }
        String preferredLanguage = SharedPrefsHelper.getPreferredLanguage(this);

        if ( preferredLanguage != null ) {
            Locale locale = new Locale(preferredLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.v("onDestroy this=%s", this);

        // Only the reference is dropped here; updates were already stopped in onPause, which runs
        // before onDestroy.
        locationWatcher = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.v("onResume this=%s", this);

        // Stays null unless enableLocationWatcher was called, so screens that never ask for
        // location skip this. Updates restart each time the screen returns to the foreground.
        if (locationWatcher != null) {
            locationWatcher.startLocationUpdatesIfNeeded(this, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.v("onPause this=%s", this);

        if (locationWatcher != null) {
            locationWatcher.stopLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.v("onStart this=%s", this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Timber.v("onStop this=%s", this);
    }


    /**
     * Holds the shared instance from LocationWatcher.getInstance, built from the application
     * context rather than this activity.
     */
    protected LocationWatcher locationWatcher;

    /**
     * Must be called before onResume, for example in onCreate, or the first resume finds a null
     * watcher and no updates start.
     */
    protected void enableLocationWatcher() {
        locationWatcher = LocationWatcher.getInstance(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes every screen except MainActivity; in both cases the event still goes
        // on to super.
        if (item.getItemId() == android.R.id.home) {
            if (!(this instanceof MainActivity)) finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looked up once and cached; returns null if the layout has no view with the toolbar id.
     */
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }

        return toolbar;
    }

    protected void setupToolbar(String title) {
        setupToolbar(null, title, null, false);
    }

    protected void setupToolbar(CharSequence title, boolean hasHomeAsUp) {
        setupToolbar(null, title, null, hasHomeAsUp);
    }

    protected void setupToolbar(int logoRes, CharSequence title, CharSequence subtitle) {
        Drawable logo = ContextCompat.getDrawable(this, logoRes);
        setupToolbar(logo, title, subtitle, false);
    }

    protected void setupToolbar(Drawable logo, CharSequence title, CharSequence subtitle) {
        setupToolbar(logo, title, subtitle, false);
    }

    @Override
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    /**
     * Returns early without a toolbar. An empty or null title or subtitle leaves the current text
     * and style as they were. The toolbar becomes the support action bar, so a tap on the
     * navigation icon reaches onOptionsItemSelected as android.R.id.home.
     */
    protected void setupToolbar(Drawable logo, CharSequence title, CharSequence subtitle, boolean hasHomeAsUp) {

        Toolbar toolbar = getToolbar();

        if (toolbar == null) return;

        if (logo != null) {
            toolbar.setLogo(logo);
        }

        // modify the text appearance of the toolbar title.
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleTextStyle);
            toolbar.setTitle(title);
        }

        // also modify the text appearance of the subtitle if exists.
        if (!TextUtils.isEmpty(subtitle)) {
            toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleTextStyle);
            toolbar.setSubtitle(subtitle);
        }

        setSupportActionBar(toolbar);

        if (hasHomeAsUp) {
            // add back button
            toolbar.setNavigationIcon(R.drawable.arrow_left_white);
        }
    }

    /**
     * After recreation the fragment manager restores fragments that were already added, so the tag
     * check stops a second copy being added. In that case the passed fragment is never used. The
     * commit runs asynchronously.
     */
    protected void addFragmentIfNeeded(String tag, int containerViewId, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(containerViewId, fragment, tag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Fetched on first use and kept for the rest of this activity's life.
     */
    protected Model getModel() {
        if (model == null) {
            model = Model.getInstance(this);
        }

        return model;
    }
}
