/*
 * Stores notifications in the Notify table, with their ID, card, field value, creation date and
 * type. It also reads them back as NotifyModel objects carrying card data and deletes them by ID,
 * type, date or all at once. insertNotify controls duplicates: the backup ID is kept as a single
 * row that each insert replaces, while any other notification is skipped if a row with the same
 * card, value and type already exists. Every method does nothing, or returns 0, false or an empty
 * list, when mSQL is null.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetia.bcr.worldcard.models.notify.NotifyModel;

import java.util.ArrayList;

public class Notify extends DatabaseBase {
    /**
     * The one notification ID that insertNotify replaces instead of skipping.
     */
    public static final String BACKUP_NOTIFY_ID = "BACKUP_NOTIFY_ID";

    /**
     * A null or empty notifyID means nothing is inserted.
     */
    public static void insertNotify(final String notifyID, final String cardID, final String notifyValue,
                                    final String createDate, final int notifyType) {
        if (mSQL != null && notifyID != null && notifyID.length() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("NotifyID", notifyID);
            cv.put("CardID", cardID);
            cv.put("FieldValue", notifyValue);
            cv.put("CreateDate", createDate);
            cv.put("Type", notifyType);

            // The comparison ignores case, so any casing of BACKUP_NOTIFY_ID takes this branch.
            if (notifyID.compareToIgnoreCase(BACKUP_NOTIFY_ID) == 0) {
                // Deleting before inserting leaves only the newest backup row.
                if (hasNotifyByID(notifyID)) {
                    deleteNotifyByNotifyID(notifyID);
                }

                mSQL.insert("Notify", null, cv);
            } else if (!hasNotifyByCardID(cardID, notifyType, notifyValue)) {
                mSQL.insert("Notify", null, cv);
            }
        }
    }

    public static int queryNotifyCount() {
        int count = 0;
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM Notify", null);
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Builds one model per row and runs Card.querySimpleCard for each one. A list of n
     * notifications therefore costs n extra card lookups.
     */
    public static ArrayList<NotifyModel> queryNotify(final Context context) {
        ArrayList<NotifyModel> notifyList = new ArrayList<>();
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM Notify", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    NotifyModel notify = new NotifyModel();
                    notify.mNotifyCardID =  getStringByColumnName(cursor, "CardID");
                    notify.mNotifyID =      getStringByColumnName(cursor, "NotifyID");
                    notify.mNotifyValue =   getStringByColumnName(cursor, "FieldValue");
                    notify.mCreateDate =    getStringByColumnName(cursor, "CreateDate");
                    int type = getIntByColumnName(cursor, "Type");
                    notify.mNotifyType = type;
                    notify.mCardModel = Card.querySimpleCard(context, notify.mNotifyCardID);
                    notifyList.add(notify);
                }

                cursor.close();
            }
        }

        return notifyList;
    }

    public static boolean hasNotifyByID(String notifyID) {
        if (mSQL != null) {
            String sql = "SELECT * FROM Notify WHERE NotifyID=?";
            Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(notifyID)});
            if (cursor != null) {
                boolean found = cursor.getCount() > 0;
                cursor.close();
                return found;
            }
        }
        return false;
    }

    /**
     * True only when a row matches all three of CardID, FieldValue and Type.
     */
    public static boolean hasNotifyByCardID(String cardID, int notifyType, String value) {
        if (mSQL != null) {
            String sql = "SELECT * FROM Notify WHERE CardID=?";
            sql += " AND FieldValue=?";
            sql += " AND Type=" + notifyType;
            Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(cardID), String.valueOf(value)});
            if (cursor != null) {
                boolean found = cursor.getCount() > 0;
                cursor.close();
                return found;
            }
        }
        return false;
    }

    public static void deleteNotifyByNotifyID(final String notifyID) {
        if (mSQL != null) {
            String whereClause = "NotifyID=?";
            mSQL.delete("Notify", whereClause, new String[]{String.valueOf(notifyID)});
        }
    }

    /**
     * Removes every notification of the given type.
     */
    public static void deleteNotifyByType(int type) {
        if (mSQL != null) {
            String whereClause = "Type='" + type + "'";
            mSQL.delete("Notify", whereClause, null);
        }
    }

    /**
     * Deletes rows whose CreateDate is less than the given value. If the dates are stored as text,
     * this is a string comparison, so it works only with a format that sorts in time order.
     */
    public static void deleteNotifyByCreateDate(final String createDate) {
        if (mSQL != null) {
            String whereClause = "CreateDate<?";
            mSQL.delete("Notify", whereClause, new String[]{String.valueOf(createDate)});
        }
    }

    /**
     * A null where clause deletes every row in Notify.
     */
    public static void deleteAllNotify() {
        if (mSQL != null) {
            mSQL.delete("Notify", null, null);
        }
    }
}
