package com.zenvetia.tipsmanager;

import android.content.Context;

/**
 * Called by BackgroundView at the start of each draw, before the targets are read.
 */
public interface BeforeOnDrawInterface {

	void OnBeforeDraw(Context context);
}
