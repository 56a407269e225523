/*
 * Holds one departure of a trip as a raw timestamp string and turns it into display pieces: the
 * HH:mm text, a two-digit hour and a two-digit minute. Each getter parses the string with the
 * yyyyMMdd HH:mm:ss pattern and formats the result on its own.
 */
package com.obvara.transit.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Time extends DataObject {

    private static final long serialVersionUID = 487306289067776253L;

    private String departureTime;
    private int tripId;
    /**
     * Stored as an int flag; isPrimaryTrip treats only 1 as true.
     */
    private int primaryTrip;

    /**
     * Marked transient so they are not serialized; the getters rebuild them when they come back
     * null after deserialization.
     */
    private transient SimpleDateFormat depTimeformat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    private transient SimpleDateFormat visibleTimeFormat = new SimpleDateFormat("HH:mm");


    public Time(String departureTime, int tripId, int primaryTrip) {
        this.departureTime = departureTime;
        this.tripId = tripId;
        this.primaryTrip = primaryTrip;
    }

    public boolean isPrimaryTrip() {
        return primaryTrip == 1;
    }

    public int getTripId() {
        return tripId;
    }

    public String getDepartureTimeString() {
        if (depTimeformat == null) {
            depTimeformat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        }
        if (visibleTimeFormat == null) {
            visibleTimeFormat = new SimpleDateFormat("HH:mm");
        }

        // If parsing fails the stack trace is printed and the current moment is formatted instead.
        Date date = new Date();
        try {
            date = depTimeformat.parse(departureTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return visibleTimeFormat.format(date);
    }

    public String getHour() {
        if (depTimeformat == null) {
            depTimeformat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        }

        Date date = new Date();
        try {
            date = depTimeformat.parse(departureTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int hours = date.getHours();
        // A time part of 00:15:00 yields 24 rather than 00, while other hours pass through
        // unchanged, so 07:05:00 yields 07.
        if (hours == 0) hours = 24; //midnight is shown as 24

        return String.format("%02d", hours);
    }

    public String getMinute() {
        if (depTimeformat == null) {
            depTimeformat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        }

        Date date = new Date();
        try {
            date = depTimeformat.parse(departureTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Minutes are zero-padded the same way, so 07:05:00 yields 05.
        int minutes = date.getMinutes();

        return String.format("%02d", minutes);
    }

}
