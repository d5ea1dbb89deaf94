package com.zenvetia.bcr.worldcard.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.zenvetia.bcr.worldcard.managers.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for URIs.
 */
public class UriUtils {

	/**
	 * A file URI gives its path. Content (such as a photo-picker item) is copied to a new file in
	 * the temp folder that keeps the item's name and extension ("pick123_IMG_1.png"), and that
	 * file's path is returned. "" when the content can't be read.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return StringUtil.filterNull(uri.getPath());
		}
		ContentResolver resolver = context.getContentResolver();
		String name = null;
		try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (!StringUtil.isValid(name)) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
			name = "image." + (extension == null ? "jpg" : extension);
		}
		File file = null;
		try (InputStream in = resolver.openInputStream(uri)) {
			if (in == null) {
				return "";
			}
			File dir = new File(FileManager.TEMP_PATH);
			dir.mkdirs();
			file = File.createTempFile("pick", "_" + name.replace(File.separatorChar, '_'), dir);
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			return file.getAbsolutePath();
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
			return "";
		}
	}
}
