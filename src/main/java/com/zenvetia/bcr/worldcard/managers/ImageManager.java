package com.zenvetia.bcr.worldcard.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.LayoutInflater;

import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Card image files and the placeholder pictures shown for cards without an image.
 */
public class ImageManager {
	/** Size of the drawn placeholder cards (business card proportions). */
	private static final int FAKE_CARD_WIDTH = 900;
	private static final int FAKE_CARD_HEIGHT = 540;
	private static final float THUMBNAIL_SIZE_DP = 64f;

	public static String getCardImagePath(String cardID, boolean isFront) {
		return FileManager.IMAGES_PATH + cardID + (isFront ? "Front.jpg" : "Back.jpg");
	}

	/** The processed picture of a side, as the image enhancer writes it. */
	public static String getCardBitmapPath(String cardID, boolean isFront) {
		return FileManager.BITMAPS_PATH + cardID + (isFront ? "Front.jpg" : "Back.jpg");
	}

	public static String getProfileImagePath(String cardID) {
		return FileManager.IMAGES_PATH + cardID + "Profile.jpg";
	}

	private static String getThumbnailPath(String cardID) {
		return FileManager.THUMBNAILS_PATH + cardID + ".jpg";
	}

	public static String getTempCardImagePath(String cardID, boolean isFront) {
		return FileManager.TEMP_PATH + cardID + (isFront ? "Front.jpg" : "Back.jpg");
	}

	/** A picked picture waiting for batch recognition. */
	public static String getTempLoadImagePath(String cardID) {
		return FileManager.TEMP_PATH + cardID + "Load.jpg";
	}

	/** The drawn card picture handed to the image viewer for a card without an image. */
	public static String getVirtualImagePath(String cardID) {
		return FileManager.TEMP_PATH + cardID + "Virtual.jpg";
	}

	public static void deleteCardAllImage(String cardID) {
		deleteCardImage(cardID, true);
		deleteCardImage(cardID, false);
		deleteProfileImage(cardID);
		deleteThumbnail(cardID);
		FileUtil.deleteFile(getVirtualImagePath(cardID));
	}

	public static void deleteCardImage(String cardID, boolean isFront) {
		FileUtil.deleteFile(getCardImagePath(cardID, isFront));
		FileUtil.deleteFile(getCardBitmapPath(cardID, isFront));
	}

	public static void deleteProfileImage(String cardID) {
		FileUtil.deleteFile(getProfileImagePath(cardID));
	}

	public static void deleteThumbnail(String cardID) {
		FileUtil.deleteFile(getThumbnailPath(cardID));
	}

	/**
	 * The side's image scaled down to about width x height, or null when there is none.
	 */
	public static Bitmap loadCardImageForLayout(String cardID, boolean isFront, int width, int height) {
		return loadBitmap(getCardImagePath(cardID, isFront), width, height);
	}

	public static Bitmap loadProfileImageForLayout(String cardID, int width, int height) {
		return loadBitmap(getProfileImagePath(cardID), width, height);
	}

	/**
	 * The card's list thumbnail: made once from the profile image, or else the front image, and
	 * kept in THUMBNAILS_PATH until deleteThumbnail. Null when the card has neither image.
	 */
	public static Bitmap loadThumbnailForLayout(Context context, String cardID) {
		String path = getThumbnailPath(cardID);
		if (FileUtil.isFileExists(path)) {
			return BitmapFactory.decodeFile(path);
		}
		int size = (int) convertDpToPixel(THUMBNAIL_SIZE_DP, context);
		Bitmap source = loadProfileImageForLayout(cardID, size, size);
		if (source == null) {
			source = loadCardImageForLayout(cardID, true, size, size);
		}
		if (source == null) {
			return null;
		}
		float scale = Math.min(1f, (float) size / Math.max(source.getWidth(), source.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		FileManager.createDir(FileManager.THUMBNAILS_PATH);
		BitmapUtil.saveBitmapToJPG(thumbnail, path);
		return thumbnail;
	}

	private static Bitmap loadBitmap(String path, int width, int height) {
		if (!FileUtil.isReadableFile(path)) {
			return null;
		}
		BitmapFactory.Options size = BitmapUtil.getSizeOptions(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = BitmapUtil.computeSampleSize(size.outWidth, size.outHeight, width, height);
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * A drawn card with the card's name, job title and company; withContacts adds its first phone
	 * number and e-mail address.
	 */
	public static Bitmap createFakeCardImage(Context context, LayoutInflater inflater, CardModel card, boolean withContacts) {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add(card.mDisplayName);
		lines.add(card.mDisplayJobTitle);
		lines.add(card.mDisplayCompany);
		if (withContacts) {
			lines.add(firstValue(card, 1));
			lines.add(firstValue(card, 2));
		}
		Bitmap bitmap = Bitmap.createBitmap(FAKE_CARD_WIDTH, FAKE_CARD_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Dark, so that the viewer's white toolbar words stay readable over it; the text starts
		// below the toolbar's band.
		canvas.drawColor(Color.rgb(0x45, 0x5A, 0x64));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		float y = 200;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line == null || line.trim().length() == 0) {
				continue;
			}
			paint.setTextSize(i == 0 ? 64 : 40);
			canvas.drawText(line, 60, y, paint);
			y += i == 0 ? 90 : 60;
			paint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
		}
		return bitmap;
	}

	private static String firstValue(CardModel card, int normalizedIndex) {
		ArrayList<CardFieldModel> fields = card.mNormalizedFields.get(normalizedIndex);
		return fields.size() > 0 ? fields.get(0).mValue : null;
	}

	/** A blank grey card, shown when there is no card; dark, for the toolbar's white words. */
	public static Bitmap createNoCardImage(Context context, LayoutInflater inflater) {
		Bitmap bitmap = Bitmap.createBitmap(FAKE_CARD_WIDTH, FAKE_CARD_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(0x61, 0x61, 0x61));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		paint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
		canvas.drawRect(20, 20, FAKE_CARD_WIDTH - 20, FAKE_CARD_HEIGHT - 20, paint);
		return bitmap;
	}

	/** A grey card crossed out, shown for a card that was deleted. */
	public static Bitmap createDeletedCardImage(Context context, LayoutInflater inflater) {
		Bitmap bitmap = createNoCardImage(context, inflater);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(12);
		paint.setColor(Color.rgb(0xC6, 0x28, 0x28));
		canvas.drawLine(20, 20, FAKE_CARD_WIDTH - 20, FAKE_CARD_HEIGHT - 20, paint);
		canvas.drawLine(FAKE_CARD_WIDTH - 20, 20, 20, FAKE_CARD_HEIGHT - 20, paint);
		return bitmap;
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	/**
	 * Writes a captured JPEG to directory + filename and reports the rotation it was taken with in
	 * degree[0].
	 */
	public static void addImage(ContentResolver resolver, String title, long dateTaken, String directory, String filename,
			Object location, byte[] jpegData, int[] degree, int rotate) throws IOException {
		FileOutputStream out = new FileOutputStream(directory + filename);
		try {
			out.write(jpegData);
		} finally {
			out.close();
		}
		degree[0] = rotate;
	}

	/**
	 * Makes sure the camera folder DCIM/100ANDROID exists, which some desktop photo importers
	 * look for.
	 */
	public static void ensureOSXCompatibleFolder() {
		new File(Environment.getExternalStorageDirectory(), "DCIM/100ANDROID").mkdirs();
	}
}
