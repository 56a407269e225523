/*
 * Orders stops by ascending value of Util.calculateDistanceToStop between the location given at
 * construction and each stop, recomputed on every comparison.
 */
package com.obvara.transit.comparator;

import android.location.Location;

import com.obvara.transit.data.Stop;
import com.obvara.transit.util.Util;

import java.util.Comparator;

public class StopDistanceComparator implements Comparator<Stop> {
    private Location location;

    public StopDistanceComparator(Location curLocation) {
        this.location = curLocation;
    }

    @Override
    public int compare(Stop stop1, Stop stop2) {
        float distance1 = Util.calculateDistanceToStop(location, stop1);
        float distance2 = Util.calculateDistanceToStop(location, stop2);
        // Uses explicit comparisons rather than subtraction, so equal values, including two NaN
        // results, return 0.
        if (distance1 > distance2) {
            return 1;
        } else if (distance1 < distance2) {
            return -1;
        } else
            return 0;
    }
}
