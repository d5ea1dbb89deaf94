/*
 * Checks UriUtils.getRealPathFromURI for two kinds of URI. A file URI comes back as its plain
 * path. For a content URI, the resolver's bytes are expected in a new .jpg under
 * FileManager.TEMP_PATH, and that file's path is returned.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.zenvetia.bcr.worldcard.managers.FileManager;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

	@Test
	public void pickedContentIsCopiedToATempFile() {
		Context context = RuntimeEnvironment.getApplication();
		// initDir runs before any lookup, since the content case is expected to write its copy
		// under FileManager.TEMP_PATH.
		FileManager.initDir(context);
		assertEquals("/sdcard/a.jpg", UriUtils.getRealPathFromURI(context, Uri.parse("file:///sdcard/a.jpg")));
		Uri picked = Uri.parse("content://com.example.gallery/picked/7");
		// Robolectric's resolver serves exactly these two bytes for the picked URI, so the last
		// assertion can compare the copy byte for byte.
		shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4, 5}));
		String path = UriUtils.getRealPathFromURI(context, picked);
		assertTrue(path, path.startsWith(FileManager.TEMP_PATH) && path.endsWith(".jpg"));
		assertArrayEquals(new byte[]{4, 5}, FileUtil.readBytesFromFile(path));
	}
}
