/*
 * Pairs a stop id with a message text; the no-argument constructor leaves both null, and unlike
 * the other records this class does not extend DataObject.
 */
package com.obvara.transit.data;

import java.io.Serializable;

public class ServiceAlert implements Serializable {

    private String stopId;
    private String message;

    public ServiceAlert() {
    }

    public ServiceAlert(String stopId, String message) {
        this.stopId = stopId;
        this.message = message;
    }

    public String getStopId() {
        return stopId;
    }

    public String getMessage() {
        return message;
    }

}
