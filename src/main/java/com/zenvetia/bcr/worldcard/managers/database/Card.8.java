package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

public class Card extends DatabaseBase {

    public static ArrayList<CardModel> querySearchedCardList(String queryString, String normalizedString,
            LinkedList<CardModel> srcCardList) {
        ArrayList<CardModel> searchedCards = new ArrayList<CardModel>();
        ArrayList<String> searchedCardIDs = new ArrayList<String>();

        // queryString and normalizedString must be non-null, because replace runs on them before
        // the null test below. Quotes are doubled even though the values are bound, so the pattern
        // holds the doubled quote.
        queryString = queryString.replace("'", "''");
        normalizedString = normalizedString.replace("'", "''");

        if ((mSQL != null) && (queryString != null) && (queryString.length() > 0)) {
            String query = "SELECT DISTINCT CardID FROM WCCardField WHERE ("
                    + "FieldValue LIKE ? OR FieldValue LIKE ?"
                    + " OR Data1 LIKE ? OR Data1 LIKE ?"
                    + " OR Data2 LIKE ? OR Data2 LIKE ?"
                    + " OR Data3 LIKE ? OR Data3 LIKE ?"
                    + " OR Data4 LIKE ? OR Data4 LIKE ?"
                    + " OR Data5 LIKE ? OR Data5 LIKE ?"
                    + " OR Data6 LIKE ? OR Data6 LIKE ?"
                    + " OR Data7 LIKE ? OR Data7 LIKE ?"
                    + " OR Data8 LIKE ? OR Data8 LIKE ?"
                    + " OR Data9 LIKE ? OR Data9 LIKE ?)";
            // Each column gets two contains-patterns, the raw text first and the normalized text
            // second, matching the paired placeholders. The 20 arguments must stay in this order
            // and count, or the bind fails.
            Cursor fieldCursor = mSQL.rawQuery(query, new String[] { "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%" });
            if (fieldCursor != null) {
                while (fieldCursor.moveToNext()) {
                    searchedCardIDs.add(fieldCursor.getString(fieldCursor.getColumnIndex("CardID")));
                }
                fieldCursor.close();
            }

            // The result keeps the order of srcCardList, not the query order. A card that matches
            // in the table but is absent from srcCardList is dropped.
            for (CardModel col : srcCardList) {
                if (searchedCardIDs.contains(col.mID))
                    searchedCards.add(col);
            }
        }

        return searchedCards;
    }

    /**
     * Same search as above, but memo fields are skipped and each match is loaded fresh with
     * querySimpleCard instead of being filtered from a given list. The result follows cursor
     * order, and IDs whose card cannot be loaded are left out.
     */
    public static ArrayList<CardModel> querySearchedCardList(Context context, String queryString,
            String normalizedString) {
        ArrayList<CardModel> searchedCards = new ArrayList<CardModel>();
        ArrayList<String> searchedCardIDs = new ArrayList<String>();

        if ((mSQL != null) && (queryString != null) && (queryString.length() > 0)) {
            // Memo fields (type 101) are excluded from the search
            String query = "SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND ("
                    + "FieldValue LIKE ? OR FieldValue LIKE ?"
                    + " OR Data1 LIKE ? OR Data1 LIKE ?"
                    + " OR Data2 LIKE ? OR Data2 LIKE ?"
                    + " OR Data3 LIKE ? OR Data3 LIKE ?"
                    + " OR Data4 LIKE ? OR Data4 LIKE ?"
                    + " OR Data5 LIKE ? OR Data5 LIKE ?"
                    + " OR Data6 LIKE ? OR Data6 LIKE ?"
                    + " OR Data7 LIKE ? OR Data7 LIKE ?"
                    + " OR Data8 LIKE ? OR Data8 LIKE ?"
                    + " OR Data9 LIKE ? OR Data9 LIKE ?)";
            // Unlike the overload above, the strings are bound without doubling quotes. A null
            // normalizedString becomes the literal pattern "%null%" through Java string
            // concatenation.
            Cursor fieldCursor = mSQL.rawQuery(query, new String[] { "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%", "%" + queryString + "%", "%" + normalizedString + "%",
                    "%" + queryString + "%", "%" + normalizedString + "%", "%" + queryString + "%",
                    "%" + normalizedString + "%" });
            if (fieldCursor != null) {
                while (fieldCursor.moveToNext()) {
                    searchedCardIDs.add(fieldCursor.getString(fieldCursor.getColumnIndex("CardID")));
                }
                fieldCursor.close();
            }

            for (String cardID : searchedCardIDs) {
                CardModel card = querySimpleCard(context, cardID);
                // A matched ID with no loadable card is skipped rather than added as null.
                if (card != null) {
                    searchedCards.add(card);
                }
            }
        }

        return searchedCards;
    }

    /**
     * Single-pattern variant that searches the raw text only. queryString must be non-null because
     * the escape runs before the null test.
     */
    public static ArrayList<CardModel> querySearchedCardList(String queryString, LinkedList<CardModel> srcCardList) {
        ArrayList<CardModel> searchedCards = new ArrayList<CardModel>();
        ArrayList<String> searchedCardIDs = new ArrayList<String>();

        String escapedString = queryString.replace("'", "''");

        if ((mSQL != null) && (queryString != null) && (queryString.length() > 0)) {
            String query = "SELECT DISTINCT CardID FROM WCCardField WHERE FieldValue LIKE ?"
                    + " OR Data1 LIKE ?"
                    + " OR Data2 LIKE ?"
                    + " OR Data3 LIKE ?"
                    + " OR Data4 LIKE ?"
                    + " OR Data5 LIKE ?"
                    + " OR Data6 LIKE ?"
                    + " OR Data7 LIKE ?"
                    + " OR Data8 LIKE ?"
                    + " OR Data9 LIKE ?";
            Cursor fieldCursor = mSQL.rawQuery(query, new String[] { "%" + escapedString + "%",
                    "%" + escapedString + "%", "%" + escapedString + "%", "%" + escapedString + "%",
                    "%" + escapedString + "%", "%" + escapedString + "%", "%" + escapedString + "%",
                    "%" + escapedString + "%", "%" + escapedString + "%", "%" + escapedString + "%" });
            if (fieldCursor != null) {
                while (fieldCursor.moveToNext()) {
                    searchedCardIDs.add(fieldCursor.getString(fieldCursor.getColumnIndex("CardID")));
                }
                fieldCursor.close();
            }

            for (CardModel col : srcCardList) {
                if (searchedCardIDs.contains(col.mID))
                    searchedCards.add(col);
            }
        }

        return searchedCards;
    }

    /**
     * Rewrites every WCCard row once. Stored times are shifted from the device default zone to
     * UTC, short section titles are rebuilt, and DisplayJobTitle is refreshed. Running this again
     * shifts the times by the zone offset a second time, except when the default zone is UTC.
     */
    public static void upgradeSimpleCards(Context context) {
        if (mSQL != null) {
            // The count is read once, so rows inserted during the upgrade past this count are not
            // visited.
            long numOfRows = DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(*) FROM WCCard", null);
            ArrayList<String> cardIDs = new ArrayList<String>();
            // Pages through the table 10000 rows at a time. For example, 25000 rows give offsets
            // 0, 10000 and 20000, which is three queries.
            for (int i = 0; (numOfRows > 0) && (i < numOfRows); i += 10000) {
                String query = "SELECT DISTINCT CardID,FirstName,LastName,DisplayCompany,"
                        + "FirstNameSectionTitle,LastNameSectionTitle,CompanySectionTitle,"
                        + "CreateTime,ModifiedTime,DisplayJobTitle FROM WCCard LIMIT " + i + ", 10000";

                Cursor card = mSQL.rawQuery(query, null);
                if (card != null) {
                    while (card.moveToNext()) {
                        String cardID = getStringByColumnName(card, "CardID");

                        // cardIDs spans all pages, so a CardID seen on an earlier page is not
                        // rewritten twice.
                        if (!cardIDs.contains(cardID)) {
                            cardIDs.add(cardID);
                            CardModel completedCard = Card.queryCompletedCard(context, cardID);

                            ContentValues values = new ContentValues();
                            // Fall back to the modified time when there is no create time
                            if ((completedCard.mCreatedTime == null) || (completedCard.mCreatedTime.length() == 0)) {
                                completedCard.mCreatedTime = completedCard.mModifiedTime;
                            }
                            // The pattern is the same on both sides, so only the zone changes. If
                            // parsing fails, the unconverted string is still written back.
                            if ((completedCard.mCreatedTime != null) && (completedCard.mCreatedTime.length() > 0)) {
                                try {
                                    completedCard.mCreatedTime = DateTimeUtil.changeDateFormat(
                                            completedCard.mCreatedTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getDefault(),
                                            "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                values.put("CreateTime", completedCard.mCreatedTime);
                            }
                            if ((completedCard.mModifiedTime != null) && (completedCard.mModifiedTime.length() > 0)) {
                                try {
                                    completedCard.mModifiedTime = DateTimeUtil.changeDateFormat(
                                            completedCard.mModifiedTime, "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                            TimeZone.getDefault(), "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                            TimeZone.getTimeZone("UTC"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                values.put("ModifiedTime", completedCard.mModifiedTime);
                            }
                            if ((completedCard.mRecognizedTime != null) && (completedCard.mRecognizedTime.length() > 0)) {
                                try {
                                    completedCard.mRecognizedTime = DateTimeUtil.changeDateFormat(
                                            completedCard.mRecognizedTime, "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                            TimeZone.getDefault(), "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                            TimeZone.getTimeZone("UTC"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                values.put("RecognizedTime", completedCard.mRecognizedTime);
                            }

                            // Recompute the section titles when a stored one is too short
                            if ((StringUtil.isValid(completedCard.mFirstName)
                                    && (completedCard.mFirstNameSectionTitle != null)
                                    && (completedCard.mFirstNameSectionTitle.length() < 6))
                                    || (StringUtil.isValid(completedCard.mLastName)
                                            && (completedCard.mLastNameSectionTitle != null)
                                            && (completedCard.mLastNameSectionTitle.length() < 6))
                                    || (StringUtil.isValid(completedCard.mDisplayCompany)
                                            && (completedCard.mCompanySectionTitle != null)
                                            && (completedCard.mCompanySectionTitle.length() < 6))) {
                                if (StringUtil.isValid(completedCard.mFirstName)) {
                                    values.put(
                                            "FirstNameSectionTitle",
                                            StringUtil.filterNull(CardModelManager.getPhoneticSection(context,
                                                    completedCard.mFirstName.toCharArray(), '\uffff')));
                                }
                                if (StringUtil.isValid(completedCard.mLastName)) {
                                    values.put(
                                            "LastNameSectionTitle",
                                            StringUtil.filterNull(CardModelManager.getPhoneticSection(context,
                                                    completedCard.mLastName.toCharArray(), '\uffff')));
                                }
                                if (StringUtil.isValid(completedCard.mDisplayCompany)) {
                                    values.put(
                                            "CompanySectionTitle",
                                            StringUtil.filterNull(CardModelManager.getPhoneticSection(context,
                                                    CardModelManager.getTrimCompany(completedCard.mDisplayCompany)
                                                            .toCharArray(), '\uffff')));
                                }
                            }

                            // DisplayJobTitle is written only when group 3 has an entry. Otherwise
                            // the stored column is left as it is.
                            if (completedCard.mNormalizedFields.get(3).size() > 0) {
                                values.put(
                                        "DisplayJobTitle",
                                        StringUtil.filterNull(completedCard.mNormalizedFields.get(3)
                                                .get(0).mData[6]));
                            }

                            // Nothing is written for a card when no column qualified, which avoids
                            // an update with empty values.
                            if (values.size() > 0) {
                                mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
                            }
                        }
                    }
                    card.close();
                }
            }
        }
    }

    /**
     * Recomputes the display address for one card from its address fields, type 3, and writes it
     * to WCCard. The returned model carries only the four display fields. If the database or
     * cursor is missing, an empty model is returned and nothing is written.
     */
    public static CardModel updateDisplayAddressByAddressField(String cardID) {
        CardModel card = new CardModel();
        if (mSQL != null) {
            // query all address fields
            Cursor fieldCursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='3'",
                    new String[] { String.valueOf(cardID) });

            if (fieldCursor != null) {
                // find the main address, otherwise keep the first one
                CardFieldModel firstField = null;
                CardFieldModel mainField = null;
                if (fieldCursor.moveToFirst()) {
                    firstField = queryField(fieldCursor);
                    // The first row is tested through the parsed mIsMain flag, while later rows
                    // are tested on the raw MainField column. The scan stops at the first main
                    // row. Example: rows A (not main), B (main), C (main) give B. If no row is
                    // main, A is used.
                    if ((firstField == null) || !firstField.mIsMain) {
                        while (fieldCursor.moveToNext()) {
                            if (fieldCursor.getInt(fieldCursor.getColumnIndex("MainField")) > 0) {
                                mainField = queryField(fieldCursor);
                                break;
                            }
                        }
                    }
                }

                fieldCursor.close();

                ContentValues values = new ContentValues();
                // update
                if (mainField != null) {
                    card.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(mainField.mData));
                    card.mDisplayGPS = String.valueOf(0);
                    card.mReserved1 = String.valueOf(0);
                    card.mReserved2 = String.valueOf(0);
                    String hotspot = mainField.mData[5];
                    // Reserved2 holds mData[5] only when both it and the display address are
                    // valid. Otherwise it stays "0".
                    if (StringUtil.isValid(card.mDisplayAddress) && StringUtil.isValid(hotspot)) {
                        card.mReserved2 = hotspot;
                    }
                    values.put("DisplayAddress", card.mDisplayAddress);
                    values.put("DisplayGPS", card.mDisplayGPS);
                    values.put("Reserved1", card.mReserved1);
                    values.put("Reserved2", card.mReserved2);

                    mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
                } else if (firstField != null) {
                    card.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(firstField.mData));
                    card.mDisplayGPS = String.valueOf(0);
                    card.mReserved1 = String.valueOf(0);
                    card.mReserved2 = String.valueOf(0);
                    String hotspot = firstField.mData[5];

                    if (StringUtil.isValid(card.mDisplayAddress) && StringUtil.isValid(hotspot)) {
                        card.mReserved2 = hotspot;
                    }
                    values.put("DisplayAddress", card.mDisplayAddress);
                    values.put("DisplayGPS", card.mDisplayGPS);
                    values.put("Reserved1", card.mReserved1);
                    values.put("Reserved2", card.mReserved2);

                    mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
                } else {
                    // set default value
                    card.mDisplayAddress = "";
                    card.mDisplayGPS = String.valueOf(0);
                    card.mReserved1 = String.valueOf(0);
                    card.mReserved2 = String.valueOf(0);

                    values.put("DisplayAddress", card.mDisplayAddress);
                    values.put("DisplayGPS", card.mDisplayGPS);
                    values.put("Reserved1", card.mReserved1);
                    values.put("Reserved2", card.mReserved2);

                    mSQL.update("WCCard", values, "CardID=?", new String[] { String.valueOf(cardID) });
                }
            }
        }
        return card;
    }

    public static ArrayList<CardModel> querySimpleCardByCreateTime(Context context, String searchTime) {
        ArrayList<CardModel> cardList = new ArrayList<CardModel>();
        // Opens the database lazily. If opening fails, an empty list is returned.
        if (mSQL == null) {
            openDatabase(context);
        }
        if (mSQL != null) {
            String query = "SELECT DISTINCT CardID FROM WCCard WHERE CreateTime LIKE ?";
            // Substring match, so a partial date or time string matches every CreateTime that
            // contains it.
            Cursor cardCursor = mSQL.rawQuery(query, new String[] { "%" + searchTime + "%" });
            if (cardCursor != null) {
                while (cardCursor.moveToNext()) {
                    String cardID = getStringByColumnName(cardCursor, "CardID");
                    CardModel card = querySimpleCard(context, cardID);
                    cardList.add(card);
                }
                cardCursor.close();
            }
        }
        return cardList;
    }

    public static ArrayList<CardFieldModel> queryFieldByDate(Context context, int fieldType, String searchTime) {
        ArrayList<CardFieldModel> fieldList = new ArrayList<CardFieldModel>();
        if (mSQL == null) {
            openDatabase(context);
        }
        if (mSQL != null) {
            // fieldType is an int and is inlined directly. Only the search text is bound. Subtype
            // 1003 is always excluded.
            String query = "SELECT * FROM WCCardField WHERE FieldType=" + fieldType;
            query += " AND FieldSubtype<>1003";
            query += " AND FieldValue LIKE ?";
            Cursor fieldCursor = mSQL.rawQuery(query, new String[] { "%" + searchTime + "%" });
            if (fieldCursor != null) {
                while (fieldCursor.moveToNext()) {
                    fieldList.add(queryField(fieldCursor));
                }
                fieldCursor.close();
            }
        }
        return fieldList;
    }

    public static ArrayList<String> queryFieldByExt2(Context context) {
        ArrayList<String> cardIDList = new ArrayList<String>();

        if (mSQL == null) {
            openDatabase(context);
        }

        if (mSQL != null) {
            // Collects the CardIDs of type 102 fields whose first data value equals "[ppext2]",
            // ignoring case. A card with several such fields appears once per field.
            String query = "SELECT * FROM WCCardField WHERE FieldType=102";
            Cursor fieldCursor = mSQL.rawQuery(query, null);
            if (fieldCursor != null) {
                while (fieldCursor.moveToNext()) {
                    CardFieldModel field = queryField(fieldCursor);
                    if (field.mData[0].compareToIgnoreCase("[ppext2]") == 0) {
                        // The row is parsed again, but the cursor has not moved, so it is the same
                        // row as field.
                        cardIDList.add(queryField(fieldCursor).mCardID);
                    }
                }
                fieldCursor.close();
            }
        }
        return cardIDList;
    }

    public static int queryCardCount(Context context) {
        if (mSQL == null) {
            openDatabase(context);
        }
        int count = 0;
        if (mSQL != null) {
            // Counts by loading every row, and returns 0 when the database cannot be opened.
            Cursor cardCursor = mSQL.rawQuery("SELECT * FROM WCCard", null);
            if (cardCursor != null) {
                count = cardCursor.getCount();
                cardCursor.close();
            }
        }
        return count;
    }

    public static boolean checkRawIdExist(String rawId, Context context) {
        if (mSQL == null) {
            openDatabase(context);
        }
        // Returns false when the database is unavailable, the same as when the ID is not found.
        if (mSQL != null) {
            String query = "SELECT * FROM GoogleContactSync WHERE ContactsRawId=?";
            Cursor rawIdCursor = mSQL.rawQuery(query, new String[] { String.valueOf(rawId) });
            if (rawIdCursor != null) {
                boolean exists = rawIdCursor.getCount() > 0;
                if (exists) {
                    Log.v("devtest", "find same id:" + rawId);
                }
                rawIdCursor.close();
                return exists;
            }
        }
        return false;
    }

    /**
     * rawId is stored as text. Only an existing row with this CardID is changed. If there is no
     * such row, nothing is inserted.
     */
    public static void updateRawId(int rawId, String cardId, Context context) {
        if (mSQL == null) {
            openDatabase(context);
        }
        if (mSQL != null) {
            ContentValues values = new ContentValues();
            values.put("ContactsRawId", rawId + "");
            mSQL.update("GoogleContactSync", values, "CardID=?", new String[] { String.valueOf(cardId) });
        }
    }
}
