package com.zenvetia.camera;

import android.app.Activity;

/**
 * An activity on which the search key does nothing.
 */
public class NoSearchActivity extends Activity {

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
