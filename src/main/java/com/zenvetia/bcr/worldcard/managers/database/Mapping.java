/*
 * Keeps the link between a card and a raw contact ID for each Google account in Mapping_Table, and
 * checks whether a card exists in WCCard. Each method that takes a Context calls openDatabase when
 * the shared static handle mSQL is null, then checks the handle again before running SQL.
 * TargetGoogle is the column that filters raw IDs, while GoogleId is read, rewritten and used to
 * look up cards. When the handle is still null or nothing matches, a method returns false, "" or a
 * one-element array holding "".
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class Mapping extends DatabaseBase {

    // Method: query the row data whether exist in table.
    public static boolean queryCardExist(String cardID, int type_id) {

        boolean result = false;
        Cursor cursor;

        if (mSQL != null && type_id != 1) {
            cursor = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?" + " AND GroupID = " + type_id,
                    new String[]{String.valueOf(cardID)});
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
                cursor.close();
            } else cursor.close();
        } else if (mSQL != null && type_id == 1) {
            cursor = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?", new String[]{String.valueOf(cardID)});
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
                cursor.close();
            } else cursor.close();
        }

        return result;

    }

    /**
     * Returns every RawId linked to the card for the given target account. Callers can always read
     * index 0: two matching rows give a length-2 array, and no rows give a one-element array
     * holding "".
     */
    public static String[] queryRawId(String cardId, String targetGoogleId, Context context) {

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {
            String[] rawId;
            Cursor cursor = mSQL.rawQuery("SELECT RawId" +
                            " FROM Mapping_Table" +
                            " WHERE CardID = ?" +
                            " AND TargetGoogle=?"
                    , new String[]{String.valueOf(cardId), String.valueOf(targetGoogleId)});

            if (cursor != null) {
                // The array is sized from the row count, so the loop fills it exactly.
                rawId = new String[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    rawId[i] = cursor.getString(0);
                    i++;
                }
                cursor.close();

                // A zero-length array is replaced here so that index 0 is safe to read.
                if (i == 0) {
                    rawId = new String[1];
                    rawId[0] = "";
                }
                return rawId;
            } else {
                cursor.close();
                String[] rawIdFail = new String[1];
                rawIdFail[0] = "";
                return rawIdFail;
            }
        }

        String[] rawIdFail = new String[1];
        rawIdFail[0] = "";
        return rawIdFail;
    }

    /**
     * Removes every mapping row with this RawId, whatever its card or account. It returns true
     * only if at least one row was deleted.
     */
    public static boolean deleteRawId(String rawId, Context context) {

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {

            Log.v("devtest", "delete" + rawId);

            int result = mSQL.delete("Mapping_Table", "RawId = ?", new String[]{String.valueOf(rawId)});

            if (result > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * When googleAccount is non-empty, it first matches RawId and GoogleId together, then falls
     * back to RawId alone. It takes only the first row's CardID and returns "" if nothing matches.
     * googleAccount must not be null, because equals is called on it.
     */
    public static String queryCardId(String rawId, String googleAccount, Context context) {

        String cardId = "";

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {

            Cursor cursor;

            if (googleAccount.equals("")) {
                cursor = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?",
                        new String[]{String.valueOf(rawId)});
            } else {
                cursor = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?" +
                        " AND GoogleId = ?", new String[]{String.valueOf(rawId), googleAccount});
            }

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    cardId = cursor.getString(0);
                    cursor.close();
                    return cardId;

                } else {
                    // No match with the GoogleId, so search by RawId only.
                    if (!googleAccount.equals("")) {
                        Log.v("devtest", "secondRound");
                        cursor.close();

                        cursor = mSQL.rawQuery("SELECT CardID FROM Mapping_Table WHERE RawId = ?",
                                new String[]{String.valueOf(rawId)});

                        if (cursor.moveToNext()) {
                            cardId = cursor.getString(0);
                            Log.v("devtest", "secondRoundGet" + cardId);
                            cursor.close();
                            return cardId;
                        }

                    }
                    cursor.close();
                }
            }

            // Closes the cursor only when no earlier branch has already closed it.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return cardId;
    }


    /**
     * Reads GoogleId from the first row that matches both RawId and CardID, or returns "" when
     * there is no such row.
     */
    public static String queryTargetGoogleId(String cardId, String rawId, Context context) {

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT GoogleId FROM Mapping_Table" +
                    " WHERE RawId = ?" +
                    " AND CardID = ?", new String[]{String.valueOf(rawId), String.valueOf(cardId)});

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String result = cursor.getString(0);
                    Log.v("devtest", "query Google Id:" + result);
                    cursor.close();
                    return result;
                } else {
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        }

        return "";
    }

    /**
     * Sets GoogleId on every row that matches both cardId and rawId. It returns true if at least
     * one row changed, and false if no mapping exists yet.
     */
    public static boolean updateTargetGoogleId(String cardId, String rawId, String googleId, Context context) {

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {

            ContentValues cv = new ContentValues();
            cv.put("GoogleId", googleId);

            int result = mSQL.update("Mapping_Table",
                    cv,
                    "CardID=?" +
                            " AND RawId = ?",
                    new String[]{String.valueOf(cardId), String.valueOf(rawId)});

            if (result > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a row without checking for an existing mapping, so calling it twice stores duplicates.
     * Only a positive returned row ID counts as success.
     */
    public static boolean insertMappingTable(String cardId, String rawId, String GoogleId, String targetGoogle, Context context) {

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {
            ContentValues newRow = new ContentValues();
            newRow.put("CardID", cardId);
            newRow.put("RawId", rawId);
            newRow.put("TargetGoogle", targetGoogle);
            newRow.put("GoogleId", GoogleId);

            long result = mSQL.insert("Mapping_Table", null, newRow);
            if (result > 0) {
                return true;
            }
        }

        return false;
    }

}
