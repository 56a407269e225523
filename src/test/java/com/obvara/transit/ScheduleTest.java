/*
 * Checks the route-type pager shown both in MainActivity's second tab and in ScheduleActivity. Tab
 * titles are read from the TabPageIndicator's children, and route rows from each page's list. The
 * third test deletes route B5's trips from the published data before installing the database, so
 * only one route type is left and the indicator is hidden.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.activity.RouteActivity;
import com.obvara.transit.activity.ScheduleActivity;
import com.obvara.transit.data.SimpleTrip;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The schedule tab and the schedules screen. */
public class ScheduleTest extends AppTestCase {

    /**
     * Each indicator child is read as a TextView holding one tab title, in page order.
     */
    private static List<String> tabTitles(TabPageIndicator indicator) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            titles.add(((TextView) indicator.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void scheduleTabPagesRouteTypesAndOpensRoute() {
        installDatabase();
        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();

        // The indicator is null-checked first because it exists only once the schedule tab's view
        // has been created.
        waitFor("route type tabs", () -> activity.findViewById(R.id.piIndicator) != null
                && ((TabPageIndicator) activity.findViewById(R.id.piIndicator)).getChildCount() == 2);
        TabPageIndicator indicator = activity.findViewById(R.id.piIndicator);
        assertEquals(List.of("Train", "Bus"), tabTitles(indicator));
        ViewPager pager = activity.findViewById(R.id.vpPager);
        // Page 0 is the train page; its four rows are two for each route short name.
        waitFor("routes", () -> ((ListView) pager.getChildAt(0).findViewById(R.id.lvList)).getAdapter().getCount() == 4);
        ListView trains = pager.getChildAt(0).findViewById(R.id.lvList);
        assertEquals(List.of("10", "10", "20", "20"), column(trains, "route_short_name"));

        // Clicking the second indicator tab must move the pager to page 1.
        indicator.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Row 2 is the first row of route 20 in the train list, so the started RouteActivity must
        // carry route R20.
        click(trains, 2);
        Intent route = started(activity, RouteActivity.class);
        assertEquals("R20", ((SimpleTrip) route.getSerializableExtra(RouteActivity.EXTRA_TRIP)).getRouteId());
    }

    @Test
    public void schedulesScreenShowsTheRouteTypePager() {
        installDatabase();
        ScheduleActivity activity = launch(ScheduleActivity.class, new Intent(app, ScheduleActivity.class));

        TabPageIndicator indicator = activity.findViewById(R.id.piIndicator);
        waitFor("route type tabs", () -> indicator.getChildCount() == 2);
        assertEquals(List.of("Train", "Bus"), tabTitles(indicator));
        ViewPager pager = activity.findViewById(R.id.vpPager);
        pager.setCurrentItem(1);
        // The pager can keep more than one page as a child, so every child list is searched for
        // the bus page's two rows.
        waitFor("bus routes", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = pager.getChildAt(i).findViewById(R.id.lvList);
                if (column(list, "route_short_name").equals(List.of("5", "5"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void singleRouteTypeHidesTheTabs() throws Exception {
        publishNewData("DELETE FROM gtfs_trips WHERE route_id = 'B5';\n");
        installDatabase();
        ScheduleActivity activity = launch(ScheduleActivity.class, new Intent(app, ScheduleActivity.class));

        TabPageIndicator indicator = activity.findViewById(R.id.piIndicator);
        waitFor("hidden tabs", () -> indicator.getVisibility() == View.INVISIBLE);
        // With a single route type, the pager has exactly one page and the indicator is made
        // INVISIBLE rather than GONE.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vpPager)).getAdapter().getCount());
    }
}
