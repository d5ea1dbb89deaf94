/*
 * Checks two preference behaviours after TestApp.start(). A hint-skip value written with
 * setHintSkipValue must read back through getHintSkipValue. The index mode, recognition language
 * and system language must follow the device locale.
 */
package com.zenvetia.bcr.worldcard.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenvetia.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceManagerTest {

	@Test
	public void hintSkipIsReadUnderTheKeyItIsWritten() {
		TestApp.start();
		Context context = RuntimeEnvironment.getApplication();
		AppPreferenceManager.getInstance().setHintSkipValue(context, 2);
		assertEquals(2, AppPreferenceManager.getInstance().getHintSkipValue(context));
	}

	@Test
	@Config(qualifiers = "sv-rSE")
	public void systemLanguagesByTheirLocaleCodes() {
		TestApp.start();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(7, AppPreferenceManager.getIndexMode(context));
		assertEquals(11, AppPreferenceManager.getRecognizeLanguage(context, false));
		// Each locale qualifier is paired by position with the language code that
		// VersionManager.getSystemLang must return. The loop switches qualifiers on the same
		// context and expects each new locale to be reported.
		String[] locales = {"sv", "cs", "da", "el", "de", "zh-rTW"};
		int[] languages = {11, 23, 17, 20, 4, 0};
		for (int i = 0; i < locales.length; i++) {
			RuntimeEnvironment.setQualifiers(locales[i]);
			assertEquals(locales[i], languages[i], VersionManager.getSystemLang(context));
		}
	}
}
