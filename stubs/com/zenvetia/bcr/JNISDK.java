// Stand-in for the native OCR engine (no .so here): recognition finds no fields, so the editor
// opens with the card's image and empty fields; its JPEG rotate/resize calls do the plain
// Java/Android equivalent.
package com.zenvetia.bcr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class JNISDK {

	/**
	 * Recognises a card picture. Finds no fields: the result is left empty (all NUL).
	 *
	 * @return 0, the picture needs no turn
	 */
	public static int Understanding_BizCard_Batch(byte[] dataDir, byte[] image, int imageType, int target, char[] result,
			byte side, byte recogLang, byte exportLang, byte[] signature) {
		Arrays.fill(result, '\0');
		return 0;
	}

	/**
	 * Parses signature text. Finds no fields: the result is left empty (all NUL).
	 */
	public static void ParsingSignature(char[] text, char[] result) {
		Arrays.fill(result, '\0');
	}

	/**
	 * Opens the recognition database for region recognition. Nothing to open here.
	 */
	public static void Connect(byte[] databasePath) {
	}

	/**
	 * Prepares a picture for region recognition. Nothing to prepare here.
	 */
	public static void CreateBinarize(byte[] jpeg, byte mode, int level) {
	}

	/**
	 * Recognises one field in a region of the prepared picture. Finds nothing: the result is left
	 * empty (all NUL).
	 */
	public static void ScanEye_BizCard(char[] result, byte angle, byte recogLang, byte transLang, char fieldCode,
			int left, int top, int right, int bottom) {
		Arrays.fill(result, '\0');
	}

	public static void DeleteBinarize() {
	}

	public static void Disconnect() {
	}

	/**
	 * Turns the JPEG file src clockwise by degree and writes it to dst (which may be src).
	 */
	public static void JpegFileRotation(byte[] src, int degree, byte[] dst) {
		rotateAndSave(BitmapFactory.decodeFile(new String(src)), degree, new String(dst));
	}

	/**
	 * Turns the JPEG bytes clockwise by degree and writes them to the file dst.
	 */
	public static void JpegBufferRotation(byte[] jpeg, int degree, byte[] dst) {
		rotateAndSave(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), degree, new String(dst));
	}

	/**
	 * Reads the JPEG file src with the sample size, shrinks it so its longer side is at most
	 * maxSide, and writes it to dst.
	 */
	public static void JpegFileResize(byte[] src, int sampleSize, int maxSide, byte[] dst) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(new String(src), options);
		if (bitmap == null) {
			return;
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > maxSide) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / longSide,
					bitmap.getHeight() * maxSide / longSide, true);
			bitmap.recycle();
			bitmap = scaled;
		}
		save(bitmap, new String(dst));
	}

	private static void rotateAndSave(Bitmap bitmap, int degree, String path) {
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		save(rotated, path);
	}

	private static void save(Bitmap bitmap, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			bitmap.recycle();
		}
	}
}
