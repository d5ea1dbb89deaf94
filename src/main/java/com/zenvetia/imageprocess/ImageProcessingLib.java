package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture edits in plain Java: read, turn, crop to a frame, and brighten.
 */
public class ImageProcessingLib {

	/**
	 * @return the bytes of the file, or null when it can't be read
	 */
	public static byte[] getJpegBuffer(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		byte[] buffer = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int offset = 0;
			while (offset < buffer.length) {
				int count = in.read(buffer, offset, buffer.length - offset);
				if (count < 0) {
					return null;
				}
				offset += count;
			}
			return buffer;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @param degree clockwise turn
	 */
	public static Bitmap rotateImage(Bitmap source, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Crops the picture to the box around the four corners (x,y pairs in picture pixels).
	 */
	public static Bitmap clipImage(byte[] jpeg, float[] corners, String path) {
		Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (source == null) {
			return null;
		}
		Bitmap clipped = clip(source, corners);
		if (clipped != source) {
			source.recycle();
		}
		return clipped;
	}

	/**
	 * Brightens the picture and raises its contrast a little.
	 */
	public static Bitmap lightImage(byte[] jpeg, String path) {
		Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (source == null) {
			return null;
		}
		Bitmap light = light(source);
		source.recycle();
		return light;
	}

	/**
	 * Crops to the corners, brightens when asked, and writes the JPEG over srcPath and to outPath
	 * when that names another file.
	 *
	 * @return 0 when written, -1 otherwise
	 */
	public static int clipAndLight(byte[] jpeg, int[] corners, String srcPath, String outPath, boolean isLight) {
		Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (source == null) {
			return -1;
		}
		float[] frame = new float[corners.length];
		for (int i = 0; i < corners.length; i++) {
			frame[i] = corners[i];
		}
		Bitmap result = clip(source, frame);
		if (isLight) {
			Bitmap light = light(result);
			result.recycle();
			result = light;
		}
		try {
			save(result, srcPath);
			if (outPath != null && outPath.length() > 0 && !outPath.equals(srcPath)) {
				save(result, outPath);
			}
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			result.recycle();
			if (!source.isRecycled()) {
				source.recycle();
			}
		}
	}

	private static Bitmap clip(Bitmap source, float[] corners) {
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
		for (int i = 0; i + 1 < corners.length; i += 2) {
			left = Math.min(left, corners[i]);
			right = Math.max(right, corners[i]);
			top = Math.min(top, corners[i + 1]);
			bottom = Math.max(bottom, corners[i + 1]);
		}
		int x = Math.max(0, (int) left);
		int y = Math.max(0, (int) top);
		int width = Math.min(source.getWidth(), (int) right) - x;
		int height = Math.min(source.getHeight(), (int) bottom) - y;
		if (width <= 0 || height <= 0) {
			return source;
		}
		return Bitmap.createBitmap(source, x, y, width, height);
	}

	private static Bitmap light(Bitmap source) {
		Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
				1.2f, 0, 0, 0, 10,
				0, 1.2f, 0, 0, 10,
				0, 0, 1.2f, 0, 10,
				0, 0, 0, 1, 0})));
		new Canvas(out).drawBitmap(source, 0, 0, paint);
		return out;
	}

	private static void save(Bitmap bitmap, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}
}
