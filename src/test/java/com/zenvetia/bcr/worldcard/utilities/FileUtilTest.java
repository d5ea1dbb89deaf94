/*
 * Tests FileUtil's copy-with-shrink, zip and unzip helpers on real files in a JUnit
 * TemporaryFolder, which is created fresh for each test and removed afterwards. The picture helper
 * saves a blank bitmap as a JPEG to make inputs of a chosen size.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String picture(String name, int width, int height) throws Exception {
		String path = new File(tmp.getRoot(), name).getPath();
		BitmapUtil.saveBitmapToJPG(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), path);
		return path;
	}

	@Test
	public void pickedPicturesAreCopiedAndShrunkWhenLarge() throws Exception {
		String large = picture("large.jpg", 4000, 3000);
		String copy = tmp.getRoot() + "/out/large.jpg";
		assertTrue(FileUtil.copyFileForResize(large, copy));
		BitmapFactory.Options size = BitmapUtil.getSizeOptions(copy);
		// A 4000x3000 picture comes out at 1600x1200, which keeps the 4:3 ratio.
		assertEquals("1600x1200", size.outWidth + "x" + size.outHeight);
		String small = picture("small.jpg", 300, 200);
		assertTrue(FileUtil.copyFileForResize(small, copy));
		// A picture that is already small is copied byte for byte rather than re-encoded.
		assertArrayEquals(FileUtil.readBytesFromFile(small), FileUtil.readBytesFromFile(copy));
		// A missing source returns false and leaves no target file behind.
		assertFalse(FileUtil.copyFileForResize(tmp.getRoot() + "/missing.jpg", tmp.getRoot() + "/none.jpg"));
		assertFalse(new File(tmp.getRoot(), "none.jpg").exists());
	}

	@Test
	public void zipKeepsFoldersForUnzip() throws Exception {
		File images = tmp.newFolder("images");
		Files.write(new File(images, "1Front.jpg").toPath(), new byte[]{1, 2});
		File db = tmp.newFile("worldcard.sqlite");
		Files.write(db.toPath(), new byte[]{3});
		// The list mixes a folder, a plain file and a path that does not exist, and the zip still
		// succeeds. The folder's name is kept in its entries, and unzip recreates it.
		assertTrue(FileUtil.zipFiles(new ArrayList<>(Arrays.asList(images.getPath(), db.getPath(), tmp.getRoot() + "/gone")),
				tmp.getRoot() + "/zip", "backup.zip", null));
		File out = tmp.newFolder("out");
		assertTrue(FileUtil.unzipFile(tmp.getRoot() + "/zip/backup.zip", out.getPath()));
		assertArrayEquals(new byte[]{1, 2}, FileUtil.readBytesFromFile(out + "/images/1Front.jpg"));
		assertArrayEquals(new byte[]{3}, FileUtil.readBytesFromFile(out + "/worldcard.sqlite"));
		assertFalse(FileUtil.unzipFile(tmp.getRoot() + "/missing.zip", out.getPath()));
		// deleteFile removes a folder that still has contents.
		assertTrue(FileUtil.deleteFile(out.getPath()) && !out.exists());
	}
}
