package com.zenvetia.bcr.worldcard.managers;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Folders of the app. Card data (images, exports, backups, temporary files) lives in the app
 * folder under the card data path (external storage unless the user moved it); the database and
 * the recognition dictionaries live in the app's private data folder. Every path ends with "/".
 */
public class FileManager {
	private static final String APP_FOLDER = "WorldCard";
	private static final String BACKUP_DATABASE_NAME = "worldcard_backup.sqlite";

	/** Base folder the app folder sits in (the card data path). */
	public static String SDCARD_PATH;
	/** App folder under SDCARD_PATH. */
	public static String ROOT_PATH;
	public static String IMAGES_PATH;
	public static String BITMAPS_PATH;
	public static String THUMBNAILS_PATH;
	public static String TEMP_PATH;
	public static String BACKUP_PATH;
	public static String CSV_PATH;
	public static String V_CARD_PATH;
	public static String WCXF_PATH;
	/** The app's private data folder (licence files). */
	public static String PRIVATE_ROOT_PATH;
	/** Where the recognition dictionaries are copied. */
	public static String DATA_PATH;
	/** Folder of worldcard.sqlite. */
	public static String PRIVATE_DB_PATH;

	public static void initDir(Context context) {
		String base = AppPreferenceManager.getCardDataPathValue(context);
		SDCARD_PATH = withSeparator(base);
		ROOT_PATH = targetDir(context, base);
		IMAGES_PATH = ROOT_PATH + "images/";
		BITMAPS_PATH = ROOT_PATH + "bitmap/";
		THUMBNAILS_PATH = ROOT_PATH + "thumbnails/";
		TEMP_PATH = ROOT_PATH + "temp/";
		BACKUP_PATH = ROOT_PATH + "backup/";
		CSV_PATH = ROOT_PATH + "csv/";
		V_CARD_PATH = ROOT_PATH + "vcard/";
		WCXF_PATH = ROOT_PATH + "wcxf/";
		PRIVATE_ROOT_PATH = withSeparator(context.getApplicationInfo().dataDir);
		DATA_PATH = PRIVATE_ROOT_PATH;
		PRIVATE_DB_PATH = PRIVATE_ROOT_PATH + "databases/";
	}

	/**
	 * Sets the paths and creates every folder.
	 */
	public static void createDirs(Context context) {
		initDir(context);
		createDirs(context, ROOT_PATH);
		createDir(PRIVATE_DB_PATH);
	}

	/**
	 * Creates an app folder (as given by targetDir) and its sub-folders; the image folders get a
	 * .nomedia file so that the gallery leaves them out.
	 */
	public static void createDirs(Context context, String root) {
		root = withSeparator(root);
		createDir(root);
		for (String name : new String[]{"images/", "bitmap/", "thumbnails/"}) {
			createNomediaFile(root + name);
		}
		for (String name : new String[]{"temp/", "backup/", "csv/", "vcard/", "wcxf/"}) {
			createDir(root + name);
		}
	}

	/**
	 * True when the folder exists afterwards.
	 */
	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void createNomediaFile(String dir) {
		createDir(dir);
		try {
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The app folder under a base folder.
	 */
	public static String targetDir(Context context, String base) {
		return withSeparator(base) + APP_FOLDER + "/";
	}

	/**
	 * True when a copy of the database made before an upgrade is still there (the upgrade did not
	 * finish).
	 */
	public static boolean hasBackupDatabase(Context context) {
		return FileUtil.isFileExists(backupDatabasePath(context));
	}

	/**
	 * toBackup true copies the database aside; false puts that copy back in place of the
	 * database.
	 */
	public static void backupDatabase(Context context, boolean toBackup) {
		String backup = backupDatabasePath(context);
		String database = PRIVATE_DB_PATH + "worldcard.sqlite";
		if (toBackup) {
			FileUtil.copyFile(database, backup);
		} else {
			FileUtil.copyFile(backup, database);
		}
	}

	public static void deleteBackupDatabase(Context context) {
		FileUtil.deleteFile(backupDatabasePath(context));
	}

	private static String backupDatabasePath(Context context) {
		if (PRIVATE_DB_PATH == null) {
			initDir(context);
		}
		return PRIVATE_DB_PATH + BACKUP_DATABASE_NAME;
	}

	/**
	 * e.g. 512 B, 1.5 KB, 12.3 MB, 2.0 GB.
	 */
	public static String getFileSizeString(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/**
	 * Lets the media store pick up files just written.
	 */
	public static void callMediaScanner(Activity activity, String[] paths) {
		MediaScannerConnection.scanFile(activity, paths, null, null);
	}

	private static String withSeparator(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
