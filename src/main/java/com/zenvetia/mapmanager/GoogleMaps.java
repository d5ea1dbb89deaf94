package com.zenvetia.mapmanager;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Google map service. Geocoding goes through the platform's android.location.Geocoder; the
 * map itself (GoogleMapsFragment) reads its API key from the manifest.
 */
public class GoogleMaps extends MapBase {

	/** getGeoPoint status: coordinates found. */
	private static final int STATUS_FOUND = 2;
	/** getGeoPoint status: the address matches no place (or is empty). */
	private static final int STATUS_NOT_FOUND = 1;
	/** getGeoPoint status: the geocoder failed or did not answer; the address is queried again later. */
	private static final int STATUS_ERROR = -1;
	/** getGeoPoint status: no geocoder on this device, or not initialized. */
	private static final int STATUS_NO_SERVICE = -2;

	private static final long GEOCODE_TIMEOUT_MS = 10000;

	private static GoogleMaps mInstance = new GoogleMaps();

	private Geocoder mGeocoder = null;

	private GoogleMaps() {}

	public static GoogleMaps getInstance() {
		return mInstance;
	}

	/**
	 * Keys are not taken here: the Maps API key is the manifest's com.google.android.geo.API_KEY
	 * and the platform geocoder needs none.
	 */
	@Override
	public boolean setKey(String... key) {
		return false;
	}

	@Override
	public boolean initialize(Application application, MapInitListener mapInitListener) {
		mGeocoder = new Geocoder(application);
		mapInitListener.onReturn(0, "");
		return true;
	}

	@Override
	public boolean uninitialize(Application application) {
		mGeocoder = null;
		return true;
	}

	/**
	 * Never null. mStatus is 2 with the coordinates of the first match, 1 when nothing matches,
	 * -1 when the geocoder fails, -2 without a geocoder.
	 */
	@Override
	public MapGeoPoint getGeoPoint(String address) {
		MapGeoPoint point = new MapGeoPoint(null, null);
		Geocoder geocoder = mGeocoder;
		if (!MapUtil.checkStringValid(address)) {
			point.mStatus = STATUS_NOT_FOUND;
		} else if (geocoder == null || !Geocoder.isPresent()) {
			point.mStatus = STATUS_NO_SERVICE;
		} else {
			try {
				Address found = findAddress(geocoder, address);
				if (found != null && found.hasLatitude() && found.hasLongitude()) {
					point.mLatitude = found.getLatitude();
					point.mLongitude = found.getLongitude();
					point.mStatus = STATUS_FOUND;
				} else {
					point.mStatus = STATUS_NOT_FOUND;
				}
			} catch (IOException e) {
				point.mStatus = STATUS_ERROR;
			}
		}
		return point;
	}

	@Override
	public MapGeoPoint getGeoPoint(MapAddress address) {
		return getGeoPoint(MapUtil.normalizeAddressString(address.mPostalCode, address.mCity, address.mRegion, address.mLocal,
				address.mLanguageCode));
	}

	/**
	 * One point per address, in order, at most maxResults of them.
	 */
	@Override
	public ArrayList<MapGeoPoint> getGeoPointList(ArrayList<MapAddress> addressList, int maxResults) {
		ArrayList<MapGeoPoint> pointList = new ArrayList<MapGeoPoint>();
		for (int i = 0; i < addressList.size() && i < maxResults; i++) {
			pointList.add(getGeoPoint(addressList.get(i)));
		}
		return pointList;
	}

	/**
	 * ISO country code of the place at the point, or null when the reverse lookup finds none.
	 */
	@Override
	public String getCountryCode(Context context, double latitude, double longitude) {
		Address address = MapUtil.convertGeoCodeToAddress(context, latitude, longitude);
		if (address != null) {
			return address.getCountryCode();
		}
		return null;
	}

	/**
	 * The first match for the address, or null. Before API 33 the blocking call is used; from 33
	 * on, the listener call, waited for here (callers run off the main thread).
	 */
	private Address findAddress(Geocoder geocoder, String address) throws IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			List<Address> list = geocoder.getFromLocationName(address, 1);
			return (list != null && list.size() > 0) ? list.get(0) : null;
		}

		final CountDownLatch latch = new CountDownLatch(1);
		final Address[] found = new Address[1];
		final String[] error = new String[1];
		geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> list) {
				if (list.size() > 0) {
					found[0] = list.get(0);
				}
				latch.countDown();
			}

			@Override
			public void onError(String message) {
				error[0] = String.valueOf(message);
				latch.countDown();
			}
		});

		try {
			if (!latch.await(GEOCODE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				throw new IOException("geocoder timeout");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (error[0] != null) {
			throw new IOException(error[0]);
		}
		return found[0];
	}
}
