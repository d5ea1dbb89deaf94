/*
 * Keeps one static SQLite connection in mSQL for its subclasses, opened by openDatabase and
 * dropped by closeDatabase. Opening creates the folder, the file and every table listed in
 * CREATE_TABLES, and only then publishes the connection. Batch's methods test mSQL for null first,
 * so they do nothing before a successful open or after a close. The two column helpers let
 * subclasses read rows by name and get null or 0 when a column is absent.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenvetia.bcr.worldcard.managers.FileManager;

import java.io.File;

/**
 * Holds the one connection to the card database (worldcard.sqlite in FileManager.PRIVATE_DB_PATH)
 * that Card, Group, Mapping, MySetting, Notify and Batch share, and creates its tables.
 */
public class DatabaseBase {
	public static final String DATABASE_NAME = "worldcard.sqlite";

	/**
	 * Null until openDatabase succeeds and again after closeDatabase.
	 */
	protected static SQLiteDatabase mSQL;

	/**
	 * Each statement uses IF NOT EXISTS, so running them on an existing file changes nothing; a
	 * column added here does not reach a table that already exists.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE IF NOT EXISTS WCCard (CardID TEXT, GroupID INTEGER, DisplayName TEXT,"
			+ " FirstName TEXT, LastName TEXT, DisplayCompany TEXT, DisplayAddress TEXT, DisplayGPS TEXT,"
			+ " FirstNameSectionTitle TEXT, LastNameSectionTitle TEXT, CompanySectionTitle TEXT,"
			+ " CreateTime TEXT, ModifiedTime TEXT, RecognizedTime TEXT, FrontRecogLang TEXT,"
			+ " RearRecogLang TEXT, LastAction INTEGER, LastActionTime TEXT, DisplayJobTitle TEXT,"
			+ " RawContactID TEXT, Reserved1 TEXT, Reserved2 TEXT)",
		"CREATE TABLE IF NOT EXISTS WCCardField (CardID TEXT, FieldID INTEGER, FieldSource INTEGER,"
			+ " FieldType INTEGER, FieldSubtype INTEGER, FieldOrder INTEGER, MainField INTEGER,"
			+ " FieldValue TEXT, Data1 TEXT, Data2 TEXT, Data3 TEXT, Data4 TEXT, Data5 TEXT, Data6 TEXT,"
			+ " Data7 TEXT, Data8 TEXT, Data9 TEXT, Data10 TEXT, Data11 TEXT, Data12 TEXT, Data13 TEXT,"
			+ " ValueType INTEGER, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
		"CREATE TABLE IF NOT EXISTS WCGroup (GroupID INTEGER PRIMARY KEY, GroupName TEXT,"
			+ " GroupNameExt TEXT, GroupOrder INTEGER)",
		"CREATE TABLE IF NOT EXISTS Favorites (CardID TEXT, FavoritesOrder INTEGER, PrefAction INTEGER)",
		"CREATE TABLE IF NOT EXISTS GoogleContactSync (CardID TEXT, GoogleID TEXT, ContactsRawId TEXT)",
		"CREATE TABLE IF NOT EXISTS Mapping_Table (CardID TEXT, RawId TEXT, TargetGoogle TEXT, GoogleId TEXT)",
		"CREATE TABLE IF NOT EXISTS Setting (DataID INTEGER, DataType INTEGER, Name TEXT)",
		"CREATE TABLE IF NOT EXISTS Notify (NotifyID TEXT, CardID TEXT, FieldValue TEXT, CreateDate TEXT,"
			+ " Type INTEGER)",
		"CREATE TABLE IF NOT EXISTS WCCard_Batch (CardID TEXT, GroupID INTEGER, Status INTEGER,"
			+ " ImageSource INTEGER, TransLang INTEGER, CardSide INTEGER, Angle INTEGER, ZoomSize INTEGER,"
			+ " ImageProcessType INTEGER, RecogLang INTEGER)",
		"CREATE TABLE IF NOT EXISTS WCCardField_Batch (CardID TEXT, FieldID INTEGER, SyncID TEXT,"
			+ " RectLeft INTEGER, RectTop INTEGER, RectRight INTEGER, RectBottom INTEGER)"
	};

	/**
	 * Opens the database file, creating it and any missing table. An open connection is kept.
	 * Returns false when the file cannot be opened.
	 */
	public static boolean openDatabase(Context context) {
		// A second call while the connection is open returns at once without touching the file.
		if (mSQL != null && mSQL.isOpen()) {
			return true;
		}
		// initDir is called only when the path has not been set yet.
		if (FileManager.PRIVATE_DB_PATH == null) {
			FileManager.initDir(context);
		}
		SQLiteDatabase db = null;
		try {
			// The folders are made first because SQLite creates the database file but not missing
			// parent folders.
			new File(FileManager.PRIVATE_DB_PATH).mkdirs();
			// The name is appended directly, so PRIVATE_DB_PATH must end with a path separator.
			db = SQLiteDatabase.openOrCreateDatabase(FileManager.PRIVATE_DB_PATH + DATABASE_NAME, null);
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
			// mSQL is set only after every table statement has run, so a failure leaves it as it
			// was.
			mSQL = db;
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			// db is still null when openOrCreateDatabase itself threw.
			if (db != null) {
				db.close();
			}
			return false;
		}
	}

	public static void closeDatabase() {
		if (mSQL != null) {
			mSQL.close();
			// Clearing the field lets the next openDatabase open a fresh connection.
			mSQL = null;
		}
	}

	/**
	 * Null when the cursor has no such column.
	 */
	protected static String getStringByColumnName(Cursor cursor, String columnName) {
		// getColumnIndex gives -1 for an unknown name; for example, a WCCard_Batch row has no
		// FieldID column, so asking for it yields null.
		int index = cursor.getColumnIndex(columnName);
		return index < 0 ? null : cursor.getString(index);
	}

	/**
	 * 0 when the cursor has no such column.
	 */
	protected static int getIntByColumnName(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		return index < 0 ? 0 : cursor.getInt(index);
	}
}
