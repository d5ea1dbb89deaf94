package com.zenvetia.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.managers.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores the camera's pictures.
 */
public class ImageManager {

	/**
	 * Makes sure the folder the card pictures are written to exists.
	 */
	public static void ensureOSXCompatibleFolder() {
		new File(FileManager.IMAGES_PATH).mkdirs();
	}

	/**
	 * Writes the JPEG bytes to filePath, turned clockwise by picRotate so that the picture stands
	 * as the phone was held. degree[0] gets picRotate.
	 */
	public static void addImage(ContentResolver cr, String title, long dateTaken, String location, String filePath,
			Bitmap source, byte[] jpegData, int[] degree, int picRotate) throws IOException {
		if (picRotate != 0) {
			JNISDK.JpegBufferRotation(jpegData, picRotate, filePath.getBytes());
		} else {
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				out.write(jpegData);
			}
		}
		degree[0] = picRotate;
	}
}
