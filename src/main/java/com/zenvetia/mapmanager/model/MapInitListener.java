package com.zenvetia.mapmanager.model;

/**
 * Answer of MapManager.initialize: code 0 when the map service is ready.
 */
public interface MapInitListener {
	void onReturn(int code, String message);
}
