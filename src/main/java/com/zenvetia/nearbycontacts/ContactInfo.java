package com.zenvetia.nearbycontacts;

import java.io.Serializable;

/**
 * One card on the nearby-contacts map and list. Serializable: it is handed to the map handler in a
 * Bundle.
 */
public class ContactInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mID;
	public int mServiceProvider;
	public Double mLatitude;
	public Double mLongitude;
	/** 2 = coordinates known, 1 = no place for the address, other values = to be queried. */
	public int mGeoPointStatus;
	public String mAddressString;
	public String mCountryCode;
	/** Name, company and job title. */
	public String mPrimaryText;
	public String mSecondaryText;
	public String mTertiaryText;
	public String mImagePath;
	/** Distance from the current location, in km. */
	public double mDistance;

	public ContactInfo(String id, int serviceProvider, Double latitude, Double longitude, int geoPointStatus, String addressString,
			String countryCode, String primaryText, String secondaryText, String tertiaryText, String imagePath) {
		mID = id;
		mServiceProvider = serviceProvider;
		mLatitude = latitude;
		mLongitude = longitude;
		mGeoPointStatus = geoPointStatus;
		mAddressString = addressString;
		mCountryCode = countryCode;
		mPrimaryText = primaryText;
		mSecondaryText = secondaryText;
		mTertiaryText = tertiaryText;
		mImagePath = imagePath;
	}
}
