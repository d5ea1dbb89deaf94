/*
 * Declares what a map service offers: taking keys, setting up and tearing down against the
 * Application, turning addresses into MapGeoPoint results, and finding a point's country code.
 * GoogleMaps implements it.
 */
package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.Context;

import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;

/**
 * A map service as MapManager drives it: keys, set-up and geocoding.
 */
public abstract class MapBase {

	public abstract boolean setKey(String... key);

	public abstract boolean initialize(Application application, MapInitListener mapInitListener);

	public abstract boolean uninitialize(Application application);

	public abstract MapGeoPoint getGeoPoint(String address);

	public abstract MapGeoPoint getGeoPoint(MapAddress address);

	/**
	 * At most maxResults points come back; GoogleMaps gives one per address, in list order.
	 */
	public abstract ArrayList<MapGeoPoint> getGeoPointList(ArrayList<MapAddress> addressList, int maxResults);

	public abstract String getCountryCode(Context context, double latitude, double longitude);
}
