/*
 * Drives the main screen's toolbar menu to its about and language entries and checks where each
 * one leads. Both tests go through choose, which installs the database, launches MainActivity into
 * the activity field and fires one menu item, so every later step reads that field. The about test
 * follows the started AboutActivity and checks its list rows by position. The language test works
 * on the latest alert dialog and on the stored language preference.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.obvara.transit.activity.AboutActivity;
import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The main menu's about screen and language choice. */
public class MainMenuTest extends AppTestCase {

    private MainActivity activity;

    /**
     * Scans the toolbar's children for the ActionMenuView, because that is where the menu is held
     * rather than under a fixed id. If there is none, the method throws instead of returning
     * without firing anything.
     */
    private void choose(int menuItem) {
        installDatabase();
        activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                // The menu button is clicked before the item action is performed, so the menu is
                // opened first, as a user would open it.
                activity.findViewById(R.id.btn_menu).performClick();
                ((ActionMenuView) toolbar.getChildAt(i)).getMenu().performIdentifierAction(menuItem, 0);
                return;
            }
        }
        throw new AssertionError("no menu in the toolbar");
    }

    @Test
    public void aboutShowsHeaderAndItemsWithLinks() {
        choose(R.id.menu_about);
        AboutActivity about = follow(activity, AboutActivity.class);
        ListView list = about.findViewById(android.R.id.list);

        // There are five rows. Row 0 is the header, row 1 the developer entry, and rows 3 and 4
        // hold the version and the database update string. Row 2 is not checked here.
        assertEquals(5, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        Spanned icons = (Spanned) ((TextView) header.findViewById(android.R.id.text1)).getText();
        // The first ImageSpan must start at offset 0, so the icons come before any header text.
        assertEquals(0, icons.getSpanStart(icons.getSpans(0, icons.length(), ImageSpan.class)[0]));
        assertEquals(app.getString(R.string.text_about_notice), ((TextView) header.findViewById(android.R.id.text2)).getText().toString());

        View developer = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.text_about_dev_title), ((TextView) developer.findViewById(android.R.id.text1)).getText().toString());
        TextView link = developer.findViewById(android.R.id.text2);
        URLSpan[] links = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(app.getString(R.string.text_about_dev_link_url), links[0].getURL());
        // Clicking the span must start an ACTION_VIEW activity, which the shadow application
        // records as the next started activity.
        links[0].onClick(link);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals("2.3.3", ((TextView) list.getAdapter().getView(3, null, list).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(Util.getDatabaseUpdatedString(app), ((TextView) list.getAdapter().getView(4, null, list).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void languageChoiceIsStoredAndTheScreenReopensInIt() {
        choose(R.id.menu_language);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).toArray(String[]::new));
        assertEquals(List.of("English", "Eesti"), names);
        // Before any choice is made, the stored preference reads en.
        assertEquals("en", SharedPrefsHelper.getPreferredLanguage(app));

        // Picking item 0 must leave the activity running; the activity ends only when the chosen
        // language differs from the stored one.
        shadowOf(dialog).clickOnItem(0);
        assertFalse(activity.isFinishing());

        // Choosing item 1 stores et and finishes the activity. follow then picks up the restarted
        // MainActivity, whose tab title and search hint must now appear in the new language.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("et", SharedPrefsHelper.getPreferredLanguage(app));
        assertTrue(activity.isFinishing());
        MainActivity reopened = follow(activity, MainActivity.class);
        TabLayout tabs = reopened.findViewById(R.id.tabs);
        assertEquals("Lemmikud", tabs.getTabAt(0).getText().toString());
        assertNotNull(reopened.findViewById(R.id.search_box));
        assertEquals("Otsi peatusi ja liine", ((TextView) reopened.findViewById(R.id.search_box)).getHint().toString());
    }
}
