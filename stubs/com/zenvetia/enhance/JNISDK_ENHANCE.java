// Stand-in for the native image enhancement engine (no .so here): it finds no corners (the
// corners given back are the picture's own), returns the image as it is, and its dock stability
// check never reports a card, so the dock just waits.
package com.zenvetia.enhance;

import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class JNISDK_ENHANCE {

	/**
	 * Creates the memory of the dock stability check.
	 *
	 * @return true, there is nothing to create
	 */
	public static boolean CreateCaptram() {
		return true;
	}

	/**
	 * Clears the memory of the dock stability check. Nothing is kept.
	 */
	public static void ResetCapRAM() {
	}

	/**
	 * Checks whether a card lies still in the dock.
	 *
	 * @return 0, still checking
	 */
	public static int ImgStableQR_YUV(byte[] nv21, int width, int height, int time) {
		return 0;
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
