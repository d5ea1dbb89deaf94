/*
 * Keeps a small key-value settings table, Setting, keyed by DataID. The int constants are the
 * keys. init seeds one row per key except DATABASE when queryDataCount reports zero. queryData
 * reads a row's Name, and updateData writes it. When mSQL is null, every method skips the database
 * and returns 0 or "".
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.database.Cursor;

public class MySetting extends DatabaseBase {

    /**
     * Each value is stored as both DataID and DataType of its row.
     */
    public static final int GOOGLE_ACCOUNT = 100;
    public static final int SYNC_FINISH_TIME = 101;
    public static final int PP_ACCOUNT = 102;
    public static final int DATABASE = 103;
    public static final int SYNC_START_TIME = 104;


    /**
     * Inserts rows with equal DataID and DataType and no Name. updateData can only change rows
     * that exist, so settings must be seeded here first. It returns 0 on every path.
     */
    public static long init() {
        if (mSQL != null) {
            if (queryDataCount() == 0) {
                ContentValues cv = new ContentValues();

                cv.put("DataID", GOOGLE_ACCOUNT);
                cv.put("DataType", GOOGLE_ACCOUNT);
                mSQL.insert("Setting", null, cv);
                cv.clear();

                cv.put("DataID", SYNC_FINISH_TIME);
                cv.put("DataType", SYNC_FINISH_TIME);
                mSQL.insert("Setting", null, cv);
                cv.clear();

                cv.put("DataID", PP_ACCOUNT);
                cv.put("DataType", PP_ACCOUNT);
                mSQL.insert("Setting", null, cv);
                cv.clear();

                cv.put("DataID", SYNC_START_TIME);
                cv.put("DataType", SYNC_START_TIME);
                mSQL.insert("Setting", null, cv);
                cv.clear();

            }
        }

        return 0;

    }

    /**
     * Counts distinct Name values, not rows, so several rows sharing one Name count once.
     */
    public static int queryDataCount() {
        int count = 0;
        if (mSQL != null) {
            Cursor cursor;
            cursor = mSQL.rawQuery("SELECT DISTINCT Name FROM Setting", null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns Name from the first row whose DataID equals type. A missing row or a null Name both
     * give "".
     */
    public static String queryData(int type) {
        String name = "";

        if (mSQL != null) {
            Cursor cursor;
            cursor = mSQL.rawQuery("SELECT * FROM Setting WHERE DataID=" + type, null);
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    if (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndex("Name"));
                    }
                cursor.close();
            }
        }

        if (name == null) name = "";
        return name;

    }

    /**
     * Updates only an existing row with DataID equal to type and returns the number of rows
     * changed. For example, updateData(GOOGLE_ACCOUNT, "x") changes the row with DataID 100.
     */
    public static long updateData(int type, String name) {
        long value = 0;

        if (mSQL != null) {
            ContentValues newRow = new ContentValues();
            newRow.put("DataType", type);
            newRow.put("Name", name);

            value = mSQL.update("Setting", newRow, "DataID=" + type, null);

        }

        return value;

    }

    /**
     * Matches on DataType rather than DataID. The two are equal for rows written by init and
     * updateData. It returns the number of rows deleted.
     */
    public static long deleteData(int type) {
        long value = 0;

        if (mSQL != null) {
            value = mSQL.delete("Setting", "DataType=" + type, null);
        }

        return value;

    }

}
