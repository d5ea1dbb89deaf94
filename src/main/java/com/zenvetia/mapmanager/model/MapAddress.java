package com.zenvetia.mapmanager.model;

/**
 * An address in parts, as MapUtil.normalizeAddressString joins them for a geocoding query.
 */
public class MapAddress {
	public String mPostalCode;
	public String mCity;
	public String mRegion;
	public String mLocal;
	/** Two-letter language code that picks the address format. */
	public String mLanguageCode;
}
