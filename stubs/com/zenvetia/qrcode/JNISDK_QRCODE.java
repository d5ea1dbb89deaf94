// Stand-in for the native QR code decoder (no .so here): it hands the frame on to ZXing
// (com.google.zxing:core), so a QR code in the frame is really decoded.
package com.zenvetia.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;

public class JNISDK_QRCODE {

	/**
	 * Decodes a QR code in an NV21 frame.
	 *
	 * @param result gets the text, NUL padded (cut to fit)
	 * @return 0 when a QR code was decoded, -1 otherwise
	 */
	public static int deQRCode_Unicode_YUV(byte[] nv21, int width, int height, boolean unicode, int mode, char[] result) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Arrays.fill(result, '\0');
			text.getChars(0, Math.min(text.length(), result.length - 1), result, 0);
			return 0;
		} catch (ReaderException e) {
			return -1;
		}
	}
}
