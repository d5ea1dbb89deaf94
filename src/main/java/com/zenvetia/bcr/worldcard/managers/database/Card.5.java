package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;

public class Card extends DatabaseBase {

    /**
     * Returns true if either a WCCard or a Favorites row was removed. The batch deletes never
     * affect the result. Returns false when mSQL is null.
     */
    public static boolean deleteCard(String cardId) {
        if (mSQL != null) {
            boolean result = false;
            // Delete the card's entries in WCCard.
            if (mSQL.delete("WCCard", "CardID=?", new String[]{cardId}) > 0) {
                result = true;
            }

            // Delete all Favorites of a card.
            if (mSQL.delete("Favorites", "CardID=?", new String[]{cardId}) > 0) {
                result = true;
            }

            // Delete the batch records of a card.
            mSQL.delete("WCCardField_Batch", "CardID=?", new String[]{cardId});
            mSQL.delete("WCCard_Batch", "CardID=?", new String[]{cardId});
            return result;
        } else {
            return false;
        }
    }

    /**
     * WCCard holds one row per card and group pair, so each row gives one GroupModel. If no
     * WCGroup row matches, the name fields keep their defaults. A card with no rows gives an empty
     * list.
     */
    public static ArrayList<GroupModel> queryGroupsOfCard(String cardId) {
        ArrayList<GroupModel> results = new ArrayList<>();
        Cursor cursor;

        String strSQL = "SELECT * FROM WCCard WHERE CardID=?";
        cursor = mSQL.rawQuery(strSQL, new String[]{cardId});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupModel group = new GroupModel();
                group.mID = cursor.getInt(cursor.getColumnIndex("GroupID"));

                Cursor subCursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + group.mID + "'", null);
                if (subCursor != null) {
                    if (subCursor.moveToFirst()) {
                        group.mName = subCursor.getString(subCursor.getColumnIndex("GroupName"));
                        group.mNameExt = subCursor.getString(subCursor.getColumnIndex("GroupNameExt"));
                    }
                    subCursor.close();
                }

                results.add(group);
            }
            cursor.close();
        }

        return results;
    }

    public static boolean deleteGroupOfCard(String cardId, int groupId) {
        if (mSQL != null) {
            boolean result = false;
            if (mSQL.delete("WCCard", "CardID=? AND GroupID='" + groupId + "'", new String[]{cardId}) > 0) {
                result = true;
            }

            // Group 2 also has entries in the Favorites table.
            if (groupId == 2) {
                if (mSQL.delete("Favorites", "CardID=?", new String[]{cardId}) > 0) {
                    result = true;
                }
            }

            return result;
        } else {
            return false;
        }
    }

    public static boolean updateGroupsOfCard(CardModel card, ArrayList<GroupModel> groups) {
        if (mSQL != null) {
            // Remove all group entries of the card, then insert one per group.
            boolean result = (mSQL.delete("WCCard", "CardID=?", new String[]{String.valueOf(card.mID)}) > 0);
            for (GroupModel group : groups) {
                if (!insertCard(card, group.mID)) {
                    result = false;
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Reads one WCCardField row at the cursor's current position. mValue and mData[0..12] have
     * null replaced through filterNull, while mSyncData is kept as read.
     */
    private static CardFieldModel queryField(Cursor cursor) {
        CardFieldModel field = new CardFieldModel();
        field.mCardID = cursor.getString(cursor.getColumnIndex("CardID"));
        field.mID = cursor.getInt(cursor.getColumnIndex("FieldID"));
        field.mSource = cursor.getInt(cursor.getColumnIndex("FieldSource"));
        field.mType = cursor.getInt(cursor.getColumnIndex("FieldType"));
        field.mSubtype = cursor.getInt(cursor.getColumnIndex("FieldSubtype"));
        field.mOrder = cursor.getInt(cursor.getColumnIndex("FieldOrder"));
        // MainField is stored from a boolean and read back as true for any value above 0.
        field.mIsMain = cursor.getInt(cursor.getColumnIndex("MainField")) > 0;
        field.mValue = cursor.getString(cursor.getColumnIndex("FieldValue"));
        field.mData[0] = cursor.getString(cursor.getColumnIndex("Data1"));
        field.mData[1] = cursor.getString(cursor.getColumnIndex("Data2"));
        field.mData[2] = cursor.getString(cursor.getColumnIndex("Data3"));
        field.mData[3] = cursor.getString(cursor.getColumnIndex("Data4"));
        field.mData[4] = cursor.getString(cursor.getColumnIndex("Data5"));
        field.mData[5] = cursor.getString(cursor.getColumnIndex("Data6"));
        field.mData[6] = cursor.getString(cursor.getColumnIndex("Data7"));
        field.mData[7] = cursor.getString(cursor.getColumnIndex("Data8"));
        field.mData[8] = cursor.getString(cursor.getColumnIndex("Data9"));
        field.mData[9] = cursor.getString(cursor.getColumnIndex("Data10"));
        field.mData[10] = cursor.getString(cursor.getColumnIndex("Data11"));
        field.mData[11] = cursor.getString(cursor.getColumnIndex("Data12"));
        field.mData[12] = cursor.getString(cursor.getColumnIndex("Data13"));
        field.mValueType = cursor.getInt(cursor.getColumnIndex("ValueType"));
        field.mSyncData[0] = cursor.getString(cursor.getColumnIndex("data_sync1"));
        field.mSyncData[1] = cursor.getString(cursor.getColumnIndex("data_sync2"));
        field.mSyncData[2] = cursor.getString(cursor.getColumnIndex("data_sync3"));
        field.mSyncData[3] = cursor.getString(cursor.getColumnIndex("data_sync4"));
        field.mValue = StringUtil.filterNull(field.mValue);
        // 13 matches the Data1 to Data13 columns read above.
        for (int i = 0; i < 13; ++i) {
            field.mData[i] = StringUtil.filterNull(field.mData[i]);
        }
        return field;
    }

    /**
     * Reads only FieldType 6 rows. Only priority 2 picks a value; any other priority returns "".
     */
    public static String queryActionFieldValuesByPriority(Context context, String cardId, int priority, int... subtypes) {
        String result = "";
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='6'", new String[]{cardId});
            if (cursor != null) {
                ArrayList<CardFieldModel> fields = new ArrayList<>();
                while (cursor.moveToNext()) {
                    CardFieldModel field = queryField(cursor);
                    fields.add(field);
                }
                cursor.close();
                if (priority == 2) {
                    // Subtypes 606-608 and values with a phone extension are skipped.
                    if (subtypes != null && subtypes.length > 0) {
                        // Subtypes are tried in argument order, and within one subtype the first
                        // matching row in cursor order wins. The loop stops once a value is found;
                        // if none qualifies, "" is returned.
                        for (int subtype : subtypes) {
                            if (!StringUtil.isValid(result)) {
                                for (CardFieldModel field : fields) {
                                    if (field.mSubtype == subtype && StringUtil.isValid(field.mValue) && field.mSubtype != 608
                                            && field.mSubtype != 607 && field.mSubtype != 606
                                            && !ActionManager.hasPhoneExtension(field.mValue)) {
                                        result = field.mValue;
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        for (CardFieldModel field : fields) {
                            if (StringUtil.isValid(field.mValue) && field.mSubtype != 608
                                    && field.mSubtype != 607 && field.mSubtype != 606
                                    && (!ActionManager.hasPhoneExtension(field.mValue))) {
                                result = field.mValue;
                                break;
                            }
                        }
                    }

                }
            }
        }

        return result;
    }

    /**
     * Returns the matching values of one field type joined by "\n". Types other than 1, 2, 3, 6,
     * 7, 8 and 9 return "".
     */
    public static String queryFieldValuesByPriorityToString(Context context, String cardId, boolean labelFlag, int type, int... subtypes) {
        String result = "";
        if (mSQL != null) {
            String strSQL = "SELECT * FROM WCCardField WHERE CardID=? AND FieldType='" + type + "'";
            Cursor cursor = mSQL.rawQuery(strSQL, new String[]{cardId});

            if (cursor != null) {
                ArrayList<CardFieldModel> fields = new ArrayList<>();
                while (cursor.moveToNext()) {
                    fields.add(queryField(cursor));
                }
                cursor.close();

                switch (type) {
                    case 1:
                        for (CardFieldModel field : fields) {
                            // A newline is added only once result is non-empty, so entries that
                            // produce nothing add no blank lines at the start.
                            if (StringUtil.isValid(result)) {
                                result += "\n";
                            }
                            result += CardModelManager.getCombinedFullName(context,
                                    field.mData[1],
                                    field.mData[2],
                                    field.mData[3]);
                        }
                        break;
                    case 2: {
                        // Fields of type 4 and 5 are listed after each field of type 2.
                        ArrayList<CardFieldModel> extFields = new ArrayList<>();
                        cursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='4'", new String[]{cardId});
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                extFields.add(queryField(cursor));
                            }
                            cursor.close();
                        }

                        ArrayList<CardFieldModel> speedFields = new ArrayList<>();
                        cursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='5'", new String[]{cardId});
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                speedFields.add(queryField(cursor));
                            }
                            cursor.close();
                        }

                        // Only the first N entries of each list are paired by index, N being the
                        // smallest of the three counts. For example, 3 type-2, 2 type-4 and 0
                        // type-5 fields give N = 0, so nothing is output for this type.
                        int numTotal = Math.min(fields.size(), Math.min(extFields.size(), speedFields.size()));
                        for (int j = 0; j < numTotal; ++j) {
                            if (StringUtil.isValid(fields.get(j).mValue)) {
                                if (StringUtil.isValid(result)) {
                                    result += "\n";
                                }
                                result += fields.get(j).mValue;
                            }

                            if (StringUtil.isValid(extFields.get(j).mValue)) {
                                if (StringUtil.isValid(result)) {
                                    result += "\n";
                                }
                                result += extFields.get(j).mValue;
                            }

                            if (StringUtil.isValid(speedFields.get(j).mValue)) {
                                if (StringUtil.isValid(result)) {
                                    result += "\n";
                                }
                                result += speedFields.get(j).mValue;
                            }
                        }
                        break;
                    }
                    case 3:
                        for (CardFieldModel field : fields) {
                            if (StringUtil.isValid(result)) {
                                result += "\n";
                            }

                            int language = -1;
                            String country = field.mData[4];
                            String countryCode = field.mData[5];
                            // Fill in the country name from its code, using the recognized language of the card side.
                            if (StringUtil.isValid(country) == false && StringUtil.isValid(countryCode)) {
                                CardModel card = Card.querySimpleCard(context, cardId);
                                // Source 2 reads the rear-side language; any other source reads
                                // the front. If that language is not set, language stays -1.
                                if (field.mSource != 2) {
                                    if (StringUtil.isValid(card.mFrontRecognizedLang)) {
                                        language = Integer.valueOf(card.mFrontRecognizedLang);
                                    }
                                } else {
                                    if (StringUtil.isValid(card.mRearRecognizedLang)) {
                                        language = Integer.valueOf(card.mRearRecognizedLang);
                                    }
                                }
                                country = CardModelManager.getCountryNameByCode(context, countryCode, language);
                                // The looked-up name is written only into this in-memory field,
                                // not back to the database.
                                field.mData[4] = country;
                            }

                            result += CardModelManager.getCombinedFullAddress(field.mData);
                        }
                        break;
                    case 6:
                        if (subtypes == null) {
                            for (CardFieldModel field : fields) {
                                if (StringUtil.isValid(result)) {
                                    result += "\n";

                                    // A label is only added after a newline, so the first entry
                                    // never gets one. 607 and 608 get "F:", 601 and 602 get "T:",
                                    // and other subtypes get none.
                                    if (labelFlag == true) {
                                        switch (field.mSubtype) {
                                            case 607:
                                            case 608:
                                                result += "F:";
                                                break;
                                            case 601:
                                            case 602:
                                                result += "T:";
                                                break;
                                        }
                                    }
                                }
                                // Unlike types 2 and 3, values are appended even when empty.
                                result += field.mValue;
                            }
                            break;
                        } else {
                            // Output is grouped by subtype in argument order; a subtype listed
                            // twice has its fields listed twice. Without subtypes, all rows appear
                            // in cursor order.
                            for (int subtype : subtypes) {
                                for (CardFieldModel field : fields) {
                                    if (field.mSubtype == subtype) {
                                        if (StringUtil.isValid(result)) {
                                            result += "\n";

                                            if (labelFlag == true) {
                                                switch (field.mSubtype) {
                                                    case 607:
                                                    case 608:
                                                        result += "F:";
                                                        break;
                                                    case 601:
                                                    case 602:
                                                        result += "T:";
                                                        break;
                                                }
                                            }
                                        }
                                        result += field.mValue;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (subtypes == null) {
                            for (CardFieldModel field : fields) {
                                if (StringUtil.isValid(result)) {
                                    result += "\n";
                                }
                                result += field.mValue;
                            }
                            break;
                        } else {
                            for (int subtype : subtypes) {
                                for (CardFieldModel field : fields) {
                                    if (field.mSubtype == subtype) {
                                        if (StringUtil.isValid(result)) {
                                            result += "\n";
                                        }
                                        result += field.mValue;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Values are written as given, with no filterNull, unlike updateField. Returns true only when
     * insert returns a positive row ID.
     */
    public static boolean insertField(CardFieldModel field) {
        if (mSQL != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.clear();
            contentValues.put("CardID", field.mCardID);
            contentValues.put("FieldID", field.mID);
            contentValues.put("FieldSource", field.mSource);
            contentValues.put("FieldType", field.mType);
            contentValues.put("FieldSubtype", field.mSubtype);
            contentValues.put("FieldOrder", field.mOrder);
            contentValues.put("MainField", field.mIsMain);
            contentValues.put("FieldValue", field.mValue);
            contentValues.put("Data1", field.mData[0]);
            contentValues.put("Data2", field.mData[1]);
            contentValues.put("Data3", field.mData[2]);
            contentValues.put("Data4", field.mData[3]);
            contentValues.put("Data5", field.mData[4]);
            contentValues.put("Data6", field.mData[5]);
            contentValues.put("Data7", field.mData[6]);
            contentValues.put("Data8", field.mData[7]);
            contentValues.put("Data9", field.mData[8]);
            contentValues.put("Data10", field.mData[9]);
            contentValues.put("Data11", field.mData[10]);
            contentValues.put("Data12", field.mData[11]);
            contentValues.put("Data13", field.mData[12]);
            contentValues.put("ValueType", field.mValueType);
            contentValues.put("data_sync1", field.mSyncData[0]);
            contentValues.put("data_sync2", field.mSyncData[1]);
            contentValues.put("data_sync3", field.mSyncData[2]);
            contentValues.put("data_sync4", field.mSyncData[3]);

            return mSQL.insert("WCCardField", null, contentValues) > 0;
        } else {
            return false;
        }
    }

    /**
     * Removes every field of the given type for the card. Returns true when at least one row was
     * removed.
     */
    public static boolean deleteFields(String cardId, int type) {
        if (mSQL != null) {
            return mSQL.delete("WCCardField", "CardID=? AND FieldType='" + type + "'", new String[]{cardId}) > 0;
        } else {
            return false;
        }
    }

    /**
     * Removes only rows of this type whose Data1 equals '[ppext2]' exactly.
     */
    public static boolean deleteHide2Fields(String cardId, int type) {
        if (mSQL != null) {
            return mSQL.delete("WCCardField", "CardID=? AND FieldType='" + type + "' AND Data1='[ppext2]'", new String[]{cardId}) > 0;
        } else {
            return false;
        }
    }

    public static boolean updateFieldsOrder(Context context, String cardId, ArrayList<CardFieldModel> fields) {
        // A null or empty list returns false without writing anything. List position becomes
        // FieldOrder, and only index 0 is marked MainField.
        if (mSQL != null && fields != null && fields.size() > 0) {
            boolean result = true;

            for (int i = 0; i < fields.size(); ++i) {
                CardFieldModel field = fields.get(i);

                // Fields of type 100 are matched by their Data11 value.
                if (field.mType == 100) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("MainField", i == 0);
                    contentValues.put("FieldOrder", i);
                    String strCardData = field.mData[10];
                    // Doubles single quotes so the value stays one SQL literal. For example,
                    // O'Neil becomes 'O''Neil'.
                    strCardData = strCardData.replace("'", "''");
                    // This match uses Data11 alone, with no CardID term.
                    if (mSQL.update("WCCardField", contentValues, "Data11='" + strCardData + "'", null) <= 0) {
                        result = false;
                    }
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("MainField", i == 0);
                    contentValues.put("FieldOrder", i);
                    if (mSQL.update("WCCardField", contentValues, "FieldID='" + field.mID + "' AND CardID=?", new String[]{field.mCardID}) <= 0) {
                        result = false;
                    }
                }
            }

            // The first field becomes the main one; refresh the card's display values from it.
            switch (fields.get(0).mType) {
                case 1:
                    // A fresh CardModel is filled from the new main name field, and only its name
                    // columns are written to WCCard.
                    CardModel card = new CardModel();
                    updateDisplayNameByNameField(context, card, fields.get(0), true);
                    ContentValues card1 = new ContentValues();
                    card1.put("DisplayName", card.mDisplayName);
                    card1.put("FirstName", card.mFirstName);
                    card1.put("LastName", card.mLastName);
                    card1.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
                    card1.put("LastNameSectionTitle", card.mLastNameSectionTitle);
                    card1.put("ModifiedTime", DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    if (mSQL.update("WCCard", card1, "CardID=?", new String[]{cardId}) <= 0) {
                        result = false;
                    }
                    break;
                case 3: {
                    ContentValues card2 = new ContentValues();
                    card2.put("DisplayAddress", CardModelManager.getMapSearchableAddress(fields.get(0).mData));
                    // The display GPS and Reserved1 are reset to 0 whenever the main address
                    // changes. Reserved2 takes mData[5], the same slot that is read as the country
                    // code above.
                    card2.put("DisplayGPS", 0);
                    card2.put("Reserved1", 0);
                    card2.put("Reserved2", fields.get(0).mData[5]);
                    card2.put("ModifiedTime", DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    if (mSQL.update("WCCard", card2, "CardID=?", new String[]{cardId}) <= 0) {
                        result = false;
                    }
                    break;
                }
                case 100: {
                    // Only the company, job title and section title columns are taken from the new
                    // main organization field.
                    CardModel card2 = new CardModel();
                    updateDisplayCompanyByOrganizationField(context, card2, fields.get(0));
                    ContentValues card3 = new ContentValues();
                    card3.put("DisplayCompany", card2.mDisplayCompany);
                    card3.put("DisplayJobTitle", card2.mDisplayJobTitle);
                    card3.put("CompanySectionTitle", card2.mCompanySectionTitle);
                    card3.put("ModifiedTime", DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    if (mSQL.update("WCCard", card3, "CardID=?", new String[]{cardId}) <= 0) {
                        result = false;
                    }
                    break;
                }
            }

            return result;
        } else {
            return false;
        }
    }

    public static int getMaxFieldID() {
        if (mSQL != null) {
            // Covers both the main and the batch field tables, so the result is at least every
            // FieldID in either one. MAX over empty tables yields NULL, which getInt reads as 0.
            // So empty tables return 0, while the fallback below returns 1.
            Cursor cursor = mSQL.rawQuery("SELECT MAX(FieldID) FROM (SELECT FieldID FROM WCCardField UNION ALL SELECT FieldID FROM WCCardField_Batch)", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int max = cursor.getInt(0);
                    cursor.close();
                    return max;
                } else {
                    cursor.close();
                }
            }
        }
        return 1;
    }

    /**
     * Rewrites every column of the row matched by FieldID and CardID, storing null strings as "".
     * The number of updated rows is not reported.
     */
    public static void updateField(CardFieldModel field) {
        if (mSQL != null && field != null) {
            ContentValues card = new ContentValues();
            card.put("CardID", field.mCardID);
            card.put("FieldID", field.mID);
            card.put("FieldSource", field.mSource);
            card.put("FieldType", field.mType);
            card.put("FieldSubtype", field.mSubtype);
            card.put("FieldOrder", field.mOrder);
            card.put("MainField", field.mIsMain);
            card.put("FieldValue", StringUtil.filterNull(field.mValue));
            card.put("Data1", StringUtil.filterNull(field.mData[0]));
            card.put("Data2", StringUtil.filterNull(field.mData[1]));
            card.put("Data3", StringUtil.filterNull(field.mData[2]));
            card.put("Data4", StringUtil.filterNull(field.mData[3]));
            card.put("Data5", StringUtil.filterNull(field.mData[4]));
            card.put("Data6", StringUtil.filterNull(field.mData[5]));
            card.put("Data7", StringUtil.filterNull(field.mData[6]));
            card.put("Data8", StringUtil.filterNull(field.mData[7]));
            card.put("Data9", StringUtil.filterNull(field.mData[8]));
            card.put("Data10", StringUtil.filterNull(field.mData[9]));
            card.put("Data11", StringUtil.filterNull(field.mData[10]));
            card.put("Data12", StringUtil.filterNull(field.mData[11]));
            card.put("Data13", StringUtil.filterNull(field.mData[12]));
            card.put("ValueType", field.mValueType);
            card.put("data_sync1", StringUtil.filterNull(field.mSyncData[0]));
            card.put("data_sync2", StringUtil.filterNull(field.mSyncData[1]));
            card.put("data_sync3", StringUtil.filterNull(field.mSyncData[2]));
            card.put("data_sync4", StringUtil.filterNull(field.mSyncData[3]));

            mSQL.update("WCCardField", card, "FieldID='" + field.mID + "' AND CardID=?", new String[]{field.mCardID});
        }
    }

    /**
     * Reads the first type-11 row only. Returns "" when there is none, and null when the stored
     * FieldValue is NULL.
     */
    public static String queryCardNote(String cardId) {
        String result = "";
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='11'", new String[]{cardId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("FieldValue"));
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Removes every type-11 field of the card, not just the first one that queryCardNote reads.
     */
    public static boolean deleteCardNote(String cardId) {
        if (mSQL != null) {
            return deleteFields(cardId, 11);
        } else {
            return false;
        }
    }

}
