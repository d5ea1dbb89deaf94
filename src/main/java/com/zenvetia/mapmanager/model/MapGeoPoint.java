package com.zenvetia.mapmanager.model;

/**
 * A latitude/longitude pair, and the status of the geocoding query that produced it
 * (see GoogleMaps.getGeoPoint). Coordinates are null when the query found none.
 */
public class MapGeoPoint {
	public Double mLatitude;
	public Double mLongitude;
	public int mStatus;

	public MapGeoPoint(Double latitude, Double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}
}
