package com.zenvetia.bcr.worldcard.defs;

import android.content.Context;

/**
 * Keys of the map services. No real key is kept here.
 */
public class MapKeyDefs {
	public static String getBaiduMapsAkForHttpQuery(Context context) {
		return "YOUR_BAIDU_MAPS_AK";
	}
}
