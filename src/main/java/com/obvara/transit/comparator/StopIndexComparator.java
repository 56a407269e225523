/*
 * Orders stops by where each stop's ID first appears in the list given at construction, so a sort
 * follows that list's order.
 */
package com.obvara.transit.comparator;

import com.obvara.transit.data.Stop;

import java.util.Comparator;
import java.util.List;

public class StopIndexComparator implements Comparator<Stop> {
    private List<String> stopIds;

    public StopIndexComparator(List<String> stopIds){
        this.stopIds = stopIds;
    }

    @Override
    public int compare(Stop stop1, Stop stop2) {
        // indexOf returns -1 for an ID missing from the list, so such stops sort before all listed
        // ones.
        int index1 = stopIds.indexOf(stop1.getStopId());
        int index2 = stopIds.indexOf(stop2.getStopId());
        if (index1 > index2) {
            return 1;
        } else if (index1 < index2) {
            return -1;
        } else
            return 0;
    }
}
