package com.zenvetia.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small file, bitmap and screen helpers of the image editor.
 */
public class PPUtility {

	/**
	 * @return {width, height} of the picture in the file, or null when it can't be read
	 */
	public static int[] getBitmapWH(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new int[]{options.outWidth, options.outHeight};
	}

	public static int getActionBarHeight(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Copies the source to the destination; the caller closes both.
	 *
	 * @return false when a stream is missing (the file could not be opened) or the copy failed
	 */
	public static boolean copyFile(FileInputStream source, FileOutputStream destination) {
		if (source == null || destination == null) {
			return false;
		}
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = source.read(buffer)) > 0) {
				destination.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap loadBitmap(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
