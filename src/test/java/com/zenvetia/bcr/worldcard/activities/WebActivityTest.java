/*
 * Checks which manual page the help screen loads when the app reports another build's package name
 * and the device locale is Japanese. A subclass overrides getPackageName, and the package manager
 * shadow is given a package of that name, so both sources of the name agree.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private static final String JAPANESE_BUILD = "com.zenvetia.bcr.worldcard.japanese";

	/** The help screen as the Japanese build runs it. */
	public static class JapaneseBuildWebActivity extends WebActivity {
		/**
		 * Only the reported package name differs; every other behaviour comes from WebActivity.
		 */
		@Override
		public String getPackageName() {
			return JAPANESE_BUILD;
		}
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseBuildHelpInJapaneseShowsTheJapaneseManual() {
		PackageInfo japanese = new PackageInfo();
		japanese.packageName = JAPANESE_BUILD;
		// The package manager is told the overridden name is installed, so lookups by that name
		// find a package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(japanese);
		Intent help = new Intent(RuntimeEnvironment.getApplication(), JapaneseBuildWebActivity.class).putExtra(WebActivity.USE_TYPE, WebActivity.HELP_TYPE);
		WebActivity activity = Robolectric.buildActivity(JapaneseBuildWebActivity.class, help).setup().get();
		// The WebView is the first child of web_container rather than a view with its own ID, so
		// it is fetched by position, and the shadow reports the last URL it was asked to load.
		WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
		assertEquals("https://downloads.example/public/Download/manual//WCM/WCM_JPN_v530a.htm", shadowOf(page).getLastLoadedUrl());
	}
}
