/*
 * Holds one departure of a trip at a stop, set once through the constructor and read back through
 * getters; the inherited id is not set here.
 */
package com.obvara.transit.data;

public class Departure extends DataObject {
	private static final long	serialVersionUID	= 42425004367776253L;

	private String				tripHeadsign;
	private String				departureTime;
	private String				routeShortName, tripLongName;
	private String				routeId;
	private int					routeType;
	private int					tripId;
	private boolean				realtime;
	private int					directionId;
	private String				stopId;
	private String stopName;
	private String				tripEndTime;
	private String serviceId;

	/**
	 * Argument order differs from field order: route type comes third and the integer trip id
	 * fifth, between the route short name and the trip long name, so callers must pass them in the
	 * order listed here.
	 */
	public Departure(String tripHeadsign, String departureTime, int routeType, String routeShortName, int tripId, String tripLongName, String routeId, String stopName, String stopId, String serviceId, int directionId, String tripEndTime) {
		this.tripHeadsign = tripHeadsign;
		this.departureTime = departureTime;
		this.routeType = routeType;
		this.routeShortName = routeShortName;
		this.tripLongName = tripLongName;
		this.tripId = tripId;
		this.routeId = routeId;
		this.stopName = stopName;
		this.stopId = stopId;
		this.serviceId = serviceId;
		this.directionId = directionId;
		this.tripEndTime = tripEndTime;
	}

	public int getDirectionId() {
		return directionId;
	}

	public String getStopId() {
		return stopId;
	}

	public String getRouteId() {
		return routeId;
	}

	public String getTripLongName() {
		return tripLongName;
	}

	public String getTripHeadsign() {
		return tripHeadsign;
	}

	public int getTripId() {
		return tripId;
	}

	public int getRouteType() {
		return routeType;
	}

	public String getRouteShortName() {
		return routeShortName;
	}

	/**
	 * Maps the realtime flag to 1 for true and 0 for false.
	 */
	public int isRealtimeAsInt() {
		return realtime ? 1 : 0;
	}

	/**
	 * Returned as the raw string given to the constructor; no parsing or formatting happens in
	 * this class.
	 */
	public String getDepartureTime() {
		return departureTime;
	}

	public String getTripEndTime() {
		return tripEndTime;
	}
}
