package com.zenvetia.bcr.worldcard.defs;

import android.content.Context;

/**
 * Keys of the cloud storage services. No real key is kept here.
 */
public class CloudStorageDefs {
	public static String getDropboxKey(Context context) {
		return "YOUR_DROPBOX_APP_KEY";
	}
}
