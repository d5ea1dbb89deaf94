package com.zenvetia.camerav2api;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Camera frame helpers.
 */
public class ImageUtil {

	/**
	 * @param image a YUV_420_888 frame
	 * @return the frame as NV21 bytes (all Y rows, then V and U interleaved)
	 */
	public static byte[] imageToByteArray(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		byte[] nv21 = new byte[width * height * 3 / 2];
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer();
		int yRowStride = planes[0].getRowStride();
		int pos = 0;
		for (int row = 0; row < height; row++) {
			y.position(row * yRowStride);
			y.get(nv21, pos, width);
			pos += width;
		}
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int uvRowStride = planes[1].getRowStride();
		int uvPixelStride = planes[1].getPixelStride();
		for (int row = 0; row < height / 2; row++) {
			for (int col = 0; col < width / 2; col++) {
				int index = row * uvRowStride + col * uvPixelStride;
				nv21[pos++] = v.get(index);
				nv21[pos++] = u.get(index);
			}
		}
		return nv21;
	}
}
