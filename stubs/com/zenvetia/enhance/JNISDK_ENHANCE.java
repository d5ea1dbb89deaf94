// Stand-in for the native image enhancement engine (no .so here): it finds no corners (the
// corners given back are the picture's own) and returns the image as it is. Its dock check
// compares the luma of each preview frame with the last one: a blank frame is an empty dock, and
// a frame with dark marks that stays the same long enough is a card lying still. It finds no QR
// code.
package com.zenvetia.enhance;

import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class JNISDK_ENHANCE {

	/** Luma levels between the darkest and lightest pixel of a blank frame, at most. */
	private static final int BLANK_RANGE = 32;
	/** Mean luma difference per pixel of two frames that are the same, at most. */
	private static final int STILL_DIFFERENCE = 4;

	/** The capture memory: the luma of the last frame, and since when it has held still. */
	private static byte[] sLastLuma;
	private static long sStillSince;

	/**
	 * Creates the memory of the dock stability check, empty.
	 *
	 * @return true
	 */
	public static synchronized boolean CreateCaptram() {
		sLastLuma = null;
		return true;
	}

	/**
	 * Clears the memory of the dock stability check.
	 */
	public static synchronized void ResetCapRAM() {
		sLastLuma = null;
	}

	/**
	 * Checks whether a card lies still in the dock, from the Y plane of an NV21 frame.
	 *
	 * @param time milliseconds the card has to lie still
	 * @return 2 blank frame (no card), 0 still checking (the frame differs from the last one or
	 *         has not held still for time yet), 1 the card has held still for time
	 */
	public static synchronized int ImgStableQR_YUV(byte[] nv21, int width, int height, int time) {
		byte[] luma = Arrays.copyOf(nv21, width * height);
		byte[] last = sLastLuma;
		sLastLuma = luma;
		int min = 255;
		int max = 0;
		long difference = 0;
		for (int i = 0; i < luma.length; i++) {
			int y = luma[i] & 0xFF;
			min = Math.min(min, y);
			max = Math.max(max, y);
			if (last != null) {
				difference += Math.abs(y - (last[i] & 0xFF));
			}
		}
		long now = SystemClock.uptimeMillis();
		if (max - min <= BLANK_RANGE) {
			return 2;
		}
		if (last == null || difference > (long) STILL_DIFFERENCE * luma.length) {
			sStillSince = now;
			return 0;
		}
		return now - sStillSince >= time ? 1 : 0;
	}

	/**
	 * @return 0, no card position is known
	 */
	public static int getQRPosy() {
		return 0;
	}

	/**
	 * Finds the card's corners in the JPEG. Finds none, so the corners of the whole picture are
	 * given as x,y pairs: bottom-left, bottom-right, top-left, top-right.
	 */
	public static void HoughTrans_Color(byte[] jpeg, int mode, int[] corners) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int w = Math.max(options.outWidth, 0);
		int h = Math.max(options.outHeight, 0);
		int[] whole = {0, h, w, h, 0, 0, w, 0};
		System.arraycopy(whole, 0, corners, 0, whole.length);
	}

	/**
	 * Crops and brightens the card picture. Returns the image as it is: the JPEG file stays as it
	 * was, and the bytes are written unchanged to bitmapPath when one is given.
	 */
	public static void AutoImageProcess(byte[] jpeg, int angle, int setting, int[] corners, byte[] bitmapPath,
			byte[] jpegPath, int quality) {
		if (bitmapPath.length == 0) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new String(bitmapPath))) {
			out.write(jpeg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
