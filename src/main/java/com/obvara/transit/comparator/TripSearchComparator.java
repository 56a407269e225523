/*
 * Orders trips by where a search string first matches, case-insensitively, in the trip long name
 * split on '-' into stop names. Comparison ranks first by the index of the first matching segment,
 * then by the character offset of the match in that trimmed segment, then by the number in the
 * route short name. Trips with no match sort last.
 */
package com.obvara.transit.comparator;

import com.obvara.transit.data.SimpleTrip;

import java.util.Comparator;

public class TripSearchComparator implements Comparator<SimpleTrip> {
    private static final int INDEX_NOT_FOUND = -1;


    private String searchString;

    public TripSearchComparator(String searchString) {
        this.searchString = searchString;
    }

    @Override
    public int compare(SimpleTrip simpleTrip, SimpleTrip simpleTrip2) {
        SearchPosition searchPosition1 = getSearchPosition(simpleTrip);
        SearchPosition searchPosition2 = getSearchPosition(simpleTrip2);
        // A trip with no match gets the largest stopIndex, so it sorts after every matching trip.
        if (searchPosition1.stopIndex > searchPosition2.stopIndex ) {
            return 1;
        } else if (searchPosition1.stopIndex < searchPosition2.stopIndex) {
            return -1;
        }

        // Both offsets lie between -1 and a segment length, so the difference stays in int range;
        // two trips with no match both hold -1 and fall through to route names.
        int result = searchPosition1.indexInStop - searchPosition2.indexInStop;
        if (result == 0) {
            result = compareRouteShortNames(simpleTrip, simpleTrip2);
        }
        return result;
    }

    private int compareRouteShortNames(SimpleTrip simpleTrip, SimpleTrip simpleTrip2) {
        // Keeps only digits and dots, so "N12a" becomes "12", while "1.5" keeps its dot and fails
        // to parse.
        String shortName1 = simpleTrip.getRouteShortName().replaceAll("[^\\d.]", "");
        String shortName2 = simpleTrip2.getRouteShortName().replaceAll("[^\\d.]", "");

        // A name with no parsable number keeps MAX_VALUE and sorts after numbered ones.
        int n1 = Integer.MAX_VALUE;
        int n2 = Integer.MAX_VALUE;
        try {
            n1 = Integer.valueOf(shortName1);
        } catch (NumberFormatException ignore) {
        }
        try {
            n2 = Integer.valueOf(shortName2);
        } catch (NumberFormatException ignore) {
        }
        // Stripping the minus sign leaves parsed values non-negative, so the difference stays in
        // range; 7 against 12 gives -5.
        return n1 - n2;
    }

    private SearchPosition getSearchPosition(SimpleTrip simpleTrip) {
        // For "Central - Park" and search "par", segment 1 trimmed is "Park", matching at offset
        // 0, which gives (1, 0).
        String[] stopNames = simpleTrip.getTripLongName().split("-");
        int stopIndex;
        int indexInStop;
        for (int i = 0; i < stopNames.length; i++) {
            indexInStop = stopNames[i].trim().toLowerCase().indexOf(searchString.toLowerCase());
            if (indexInStop != INDEX_NOT_FOUND) {
                stopIndex = i;
                return new SearchPosition(stopIndex, indexInStop);
            }
        }
        stopIndex = Integer.MAX_VALUE;
        indexInStop = INDEX_NOT_FOUND;
        return new SearchPosition(stopIndex, indexInStop);
    }


    private static class SearchPosition {
        int stopIndex;
        int indexInStop;

        public SearchPosition(int stopIndex, int indexInStop) {
            this.stopIndex = stopIndex;
            this.indexInStop = indexInStop;
        }

        @Override
        public String toString() {
            return "SearchPosition{" +
                    "stopIndex=" + stopIndex +
                    ", indexInStop=" + indexInStop +
                    '}';
        }
    }
}
