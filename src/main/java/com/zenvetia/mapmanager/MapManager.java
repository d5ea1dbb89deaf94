package com.zenvetia.mapmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.mapmanager.model.MapAddress;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.mapmanager.model.MapInitListener;

import java.util.ArrayList;

/**
 * Singleton facade that forwards geocoding, keys and initialization to the map service and opens
 * navigation by URL.
 */
public class MapManager {
	private static final String TAG = "MapManager";

	private static MapManager mInstance = new MapManager();

	/**
	 * Stored and returned, but getServiceInstance() always returns the Google implementation
	 * whatever this value holds.
	 */
	protected static int mServiceProvider;

	private MapManager() {}

	/**
	 * 取得MapManager instance
	 * @return instance of the MapManager for singlton usage
	 */
	public static MapManager getInstance() {

		return mInstance;
	}

	/**
	 * set the map service provider for mapping the New Address
	 * @param providerName MapBase.SERVICE_PROVIDER_GOOGLE
	 */
	public static void setServiceProvider(int providerName) {
		mServiceProvider = providerName;
	}

	public static int getServiceProvider() {
		return mServiceProvider;
	}

	protected MapBase getServiceInstance() {
		return GoogleMaps.getInstance();
	}

	/**
	 * 設定Application所使用的API Keys
	 * @param key varible argument, can be 0~N strings.
	 * @return successfully set or not
	 */
	public boolean setKey(String... key) {
		if (getServiceInstance() != null && getServiceInstance().setKey(key)) {
			return true;
		}
		return false;
	}

	/**
	 * MapManager initialization
	 * @param application Application instance
	 * @param mapInitListener MapInitListener instance
	 * @return true if this initialization operation is complete, otherwise false
	 */
	public boolean initialize(Application application, MapInitListener mapInitListener) {
		// Short-circuits, so a null application or listener returns false without calling the
		// service.
		if (getServiceInstance() != null
		&& application != null
		&& mapInitListener != null
		&& getServiceInstance().initialize(application, mapInitListener)) {
			return true;
		}
		return false;
	}

	/**
	 * Application level
	 * @param application Application instance
	 * @return true if the uninitialization operation is complete, otherwise false.
	 */
	public boolean uninitialize(Application application) {
		if (getServiceInstance() != null && application != null
		&& getServiceInstance().uninitialize(application)) {
			return true;
		}
		return false;
	}

	/**
	 * get geo point from a specified address
	 * @param address
	 *        ex: "No.1, Example Rd., Example Dist., Example City 100"
	 * @return MapGeoPoint class instance
	 */
	public MapGeoPoint getGeoPoint(String address) {
		if (getServiceInstance() != null) {
			return getServiceInstance().getGeoPoint(MapUtil.filterNull(address));
		}

		return null;
	}

	/**
	 * get geo point from a specified MapAddress instance
	 * @param address
	 * @return MapGeoPoint class instance
	 */
	public MapGeoPoint getGeoPoint(MapAddress address) {
		if (getServiceInstance() != null && address != null) {
			return getServiceInstance().getGeoPoint(address);
		}

		return null;
	}

	/**
	 * Get a list of geo points from a specified MapAddress instance list
	 * , and return the result from a ArrayList instance
	 * @param addressList MapAddress instance list
	 * @param maxResults to indicate the max number of geo points should be received (>= 1)
	 * @return MapGeoPoint instance array list
	 */
	public ArrayList<MapGeoPoint> getGeoPointList(ArrayList<MapAddress> addressList, int maxResults) {
		if (getServiceInstance() != null
		&& addressList != null && addressList.size() > 0 && maxResults >= 1) {
			return getServiceInstance().getGeoPointList(addressList, maxResults);
		}
		return null;
	}

	/**
	 * 利用經緯度，反查所在地之國別代碼
	 * @param context
	 * @return
	 */
	public String getCountryCode(Context context, double latitude, double longitude) {
		if (getServiceInstance() != null) {
			return getServiceInstance().getCountryCode(context, latitude, longitude);
		}
		return null;
	}

	/**
	 * Open a map app for navigation of the specified start and end positions.
	 * @param activity the activity of the map client
	 * @param source the start position
	 * @param destination the end position
	 * @return successfully start the map application or not
	 */
	public boolean startNavigation(Activity activity, MapGeoPoint source, MapGeoPoint destination) {
		// Empty marker IDs; they do not appear in the URL.
		return startNavigation(activity, source, destination, "", "");
	}

	/**
	 * Open a map app for navigation of the specified start and end positions.
	 * @param activity the activity of the map client
	 * @param source  the start position
	 * @param destination the end position
	 * @param markerID1
	 * @param markerID2
	 * @return successfully start the map application or not
	 */
	public boolean startNavigation(Activity activity, MapGeoPoint source, MapGeoPoint destination, String markerID1, String markerID2) {
		if (getServiceInstance() != null && activity != null && source != null && destination != null) {
			String sourceAddr 		= "saddr=" + source.mLatitude + "," + source.mLongitude;
			String destinationAddr 	= "daddr=" + destination.mLatitude + "," + destination.mLongitude;
			String url 				= "https://maps.google.com/maps?" + sourceAddr + "&" + destinationAddr;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}

		return false;
	}

	/**
	 * NormanlizeAddress
	 * @param szDetailAddr
	 * @param szBuilding
	 * ex: "東海大學"
	 * @param szFloor	room#,  ex: "四八" for 四八八
	 * @param szRoom
	 * @param szZip		取前兩碼
	 * @return szResult
	 * ex: "台中市西屯區台灣大道四段一八一八號六稜台中公園四八八"
	 */
	public static String normalizeAddressString(String szDetailAddr, String szBuilding, String szFloor, String szRoom, String szZip) {

		// Stays empty when the native call returns a negative result.
		String szResult 	= "";
		char[] sDetail 		= null;
		char[] sBuilding	= null;
		char[] sFloor 		= null;
		char[] sRoom 		= null;
		// Holds the first two zip characters plus a zero terminator.
		char[] sZipCode 	= new char [3];
		int i 				= 0;
		int iTotalSize 		= 0;

		// Null or empty parts are passed to the native call as null arrays and add nothing to the
		// buffer size.
		if (szDetailAddr != null && szDetailAddr.length() > 0) {

			sDetail 	= szDetailAddr.toCharArray();
			iTotalSize 	= szDetailAddr.length();
		}

		if (szBuilding != null && szBuilding.length() > 0) {

			sBuilding 	= szBuilding.toCharArray();
			iTotalSize 	+= szBuilding.length();
		}

		if (szFloor != null && szFloor.length() > 0) {

			sFloor 		= szFloor.toCharArray();
			iTotalSize 	+= szFloor.length();
		}

		if (szRoom != null && szRoom.length() > 0) {

			sRoom 	 	= szRoom.toCharArray();
			iTotalSize 	+= szRoom.length();
		}

		// A one-character szZip leaves a zero character in the second slot.
		if (szZip != null && szZip.length() > 0) {

			sZipCode[0] = (char) szZip.charAt(0);
			sZipCode[1] = szZip.length() > 1 ? (char) szZip.charAt(1) : 0x00;
			sZipCode[2] = 0x00;
		}

		// Output buffer is twice the total input length, for example inputs of 12, 4, 2 and 2
		// chars give 40 slots; with all parts empty it is zero-length.
		char[] sResult= new char[iTotalSize*2]; 
		// The native call fills sResult in place; a negative return means failure.
		i = JNISDK_ADDR.GoogleMapAddress(sDetail, sBuilding, sFloor, sRoom, sZipCode, sResult);

		if(i>=0){

			// trim() also drops the zero characters left in the unused tail of the buffer, since
			// they are below the space character.
			szResult = String.valueOf(sResult).trim();
		}
		return szResult;
	}
}
