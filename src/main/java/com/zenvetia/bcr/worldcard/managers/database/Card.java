package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.LinkedList;

public class Card extends DatabaseBase {
    //The limitation of maximum amount to query at once
    private static final int QUERY_AMOUNT_LIMIT = 10000;
    /**
     * Maximum number of rows returned by queryRecentContacts.
     */
    private static final int QUERY_AMOUNT_LIMIT_RECENT_CONTACTS = 20;
    
    
    /**
     * Reads the row the cursor is on, so the caller must move the cursor first. The display name
     * joins first and last names with an empty middle name.
     */
    private static void querySimpleCard(CardModel card, Context context, Cursor cursor) {
        card.mID = getStringByColumnName(cursor, "CardID");
        card.mFirstName = getStringByColumnName(cursor, "FirstName");
        card.mLastName = getStringByColumnName(cursor, "LastName");
        card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
        card.mDisplayCompany = getStringByColumnName(cursor, "DisplayCompany");
        card.mDisplayAddress = getStringByColumnName(cursor, "DisplayAddress");
        card.mDisplayGPS = getStringByColumnName(cursor, "DisplayGPS");
        card.mFirstNameSectionTitle = getStringByColumnName(cursor, "FirstNameSectionTitle");
        card.mLastNameSectionTitle = getStringByColumnName(cursor, "LastNameSectionTitle");
        card.mCompanySectionTitle = getStringByColumnName(cursor, "CompanySectionTitle");
        card.mCreatedTime = getStringByColumnName(cursor, "CreateTime");
        card.mModifiedTime = getStringByColumnName(cursor, "ModifiedTime");
        card.mRecognizedTime = getStringByColumnName(cursor, "RecognizedTime");
        card.mFrontRecognizedLang = getStringByColumnName(cursor, "FrontRecogLang");
        card.mRearRecognizedLang = getStringByColumnName(cursor, "RearRecogLang");
        card.mLastAction = getIntByColumnName(cursor, "LastAction");
        card.mLastActionTime = getStringByColumnName(cursor, "LastActionTime");
        
        card.mDisplayJobTitle = getStringByColumnName(cursor, "DisplayJobTitle");
        
        card.mRawContactID = getStringByColumnName(cursor, "RawContactID");
        
        card.mReserved1 = getStringByColumnName(cursor, "Reserved1");
        card.mReserved2 = getStringByColumnName(cursor, "Reserved2");
    }
    
    private static CardModel querySimpleCard(Context context, Cursor cursor) {
        CardModel card = new CardModel();
        querySimpleCard(card, context, cursor);
        return card;
    }
    
    /**
     * With no database or no matching row, this returns an empty CardModel, never null.
     */
    public static CardModel querySimpleCard(Context context, String cardID) {
        CardModel card = new CardModel();
        if(mSQL != null) {
            String sql = "SELECT * FROM WCCard WHERE CardID=?";
            // String.valueOf on a null String yields the text "null", which is then bound as the
            // CardID.
            Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(cardID)});
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor);
                }
                cursor.close();
            }
        }
        
        return card;
    }

    
    /**
     * Same lookup as above. For sortBy 0 (name) or 1 (company) it also derives mLetter, the
     * section index letter; for any other sortBy mLetter is left as it was.
     */
    public static CardModel querySimpleCard(Context context, String cardID, int sortBy) {
        CardModel card = new CardModel();
        
        if(mSQL != null) {        
            // On app version 0 the western name order is always used
            boolean nameOrderByEastern = VersionManager.getAppVersion(context) != 0;
    
            int westernNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int easternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
            String sql = "SELECT * FROM WCCard WHERE CardID=?";
            Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(cardID)});
            if(cursor != null) {            
                if(cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor);
                    if(sortBy == 0 || sortBy == 1) {
                        String sectionTitle = "";
                        String anotherName = ""; // Another name to be set to mLetter if sectionTitle is invalid
                        // This one value is both the position read inside a section title and the
                        // case picked below, so each sort language keeps its own character at its
                        // own index in the stored title.
                        int letterColumnIndex = CardModelManager.getSortLangFromIndexMode(context);
                        // 0xffff in a section title marks a column that has no sort character; the
                        // Hangul lookup below signals "no match" with the same value.
                        char open_hunt_char = 0xffff;
                        switch(sortBy) {
                        case 0:
                            int nameOrder = westernNameOrder;
                            // The eastern order applies only when the app version is not 0 and the
                            // display name is CJK.
                            if( nameOrderByEastern && CardModelManager.isCJKString(card.mDisplayName)) {
                                nameOrder = easternNameOrder;
                            }
                            // 0 puts the first name first and 1 the last name first. Any other
                            // value leaves the title empty, which ends as "#".
                            if(nameOrder == 0) {
                                sectionTitle = card.mFirstNameSectionTitle;
                                anotherName = card.mLastNameSectionTitle;
                            } else if(nameOrder == 1) {
                                sectionTitle = card.mLastNameSectionTitle;
                                anotherName = card.mFirstNameSectionTitle;
                            }
                            
                            //SectionTitle is invalid, use another name to get its section letter instead
                            if((sectionTitle == null || sectionTitle.length() <= letterColumnIndex) ? 
                                    anotherName != null && anotherName.length() > letterColumnIndex: 
                                    sectionTitle.charAt(letterColumnIndex) == open_hunt_char) {
                                sectionTitle = anotherName;
                            }
                            break;
                        case 1:
                            sectionTitle = card.mCompanySectionTitle;
                            break;
                        }
                        
                        String letter = null;
                        String bopofonuFirstLetterStr2;
                        String bopofonuFirstLetterStr3 = "#";
                        if(sectionTitle != null && sectionTitle.length() > 0) {
                            char origin_char = sectionTitle.charAt(letterColumnIndex);
                            char upper_char = sectionTitle.toUpperCase().charAt(letterColumnIndex);
                            
                            // The index letter depends on the language of the current sort column
                            switch(letterColumnIndex) {
                            case 1:
                                // Hangul compatibility jamo 0x3131–0x314E are kept as they are;
                                // Hangul syllables 0xAC00–0xD7AF go through the phonetic lookup.
                                if(upper_char >= 'A' && upper_char <= 'Z')                             //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else if(origin_char >= 0x3131 && origin_char <= 0x314e)                //Korean Hangul 
                                    bopofonuFirstLetterStr2 = "" + origin_char;
                                else if(origin_char >= 0xAC00 && origin_char <= 0xD7AF)                // Search base phonetic
                                {
                                    char transform_char = JNISDK_PHONETIC.KSFindVoice(origin_char,0) ;
                                    if(transform_char != 0xffff){
                                        bopofonuFirstLetterStr2 = "" + transform_char;
                                    }
                                    else{
                                        bopofonuFirstLetterStr2 = "#";
                                    }
                                }
                                else
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            case 2:
                                if(upper_char >= 'A' && upper_char <= 'Z')                             //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else if(origin_char >= 0x3042 && origin_char <= 0x3093)                //Hiragana
                                    bopofonuFirstLetterStr2 = "" + origin_char;
                                else
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            case 3:                                                                    //Bopomofo
                                // Bopomofo symbols 0x3105–0x3129 are kept; everything else except
                                // Latin letters becomes "#".
                                if(upper_char >= 'A' && upper_char <= 'Z') 
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else if(origin_char >= 0x3105 && origin_char <= 0x3129)
                                    bopofonuFirstLetterStr2 = "" + origin_char;
                                else
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            case 4:
                                // Keep the section letter only when the displayed text starts with a CJK ideograph
                                bopofonuFirstLetterStr2 = "#";
                                if(sortBy == 1)
                                {
                                    if (StringUtil.isValid(card.mDisplayCompany)){
                                        char first_char = card.mDisplayCompany.charAt(0);
                                        // 0x4E00–0x9FA5 is the CJK Unified Ideographs range
                                        // checked here; it tests the displayed text, not the
                                        // section title.
                                        if (first_char >= 0x4E00 && first_char <= 0x9FA5)
                                            bopofonuFirstLetterStr2 = "" + origin_char;
                                    }
                                }else{
                                    if (StringUtil.isValid(card.mDisplayName)){
                                        char first_char = card.mDisplayName.charAt(0);
                                        if (first_char >= 0x4E00 && first_char <= 0x9FA5)
                                            bopofonuFirstLetterStr2 = "" + origin_char;
                                    }
                                }
                                break;
                            case 5:
                                if(origin_char == '#')
                                    bopofonuFirstLetterStr2 = "#";
                                else if(upper_char >= 'A' && upper_char <= 'Z')                        //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else if(origin_char >= 0x0001 && origin_char <= '0')
                                {
                                    // Dropped when the displayed text is valid but doesn't start with a CJK ideograph
                                    bopofonuFirstLetterStr2 = new String(new char[]{origin_char});
                                    if(sortBy == 1)
                                    {
                                        if (StringUtil.isValid(card.mDisplayCompany)){
                                            char first_char = card.mDisplayCompany.charAt(0);
                                            if (first_char >= 0x4E00 && first_char <= 0x9FA5)
                                                letter = bopofonuFirstLetterStr2;
                                            // letter is still null unless the first character is a
                                            // CJK ideograph, so the value becomes null here and
                                            // the fallback after the switch turns it into "#".
                                            // When the displayed text is not valid, the original
                                            // character is kept.
                                            bopofonuFirstLetterStr2 = letter;
                                        }
                                    }else{
                                        if (StringUtil.isValid(card.mDisplayName)){
                                            char first_char = card.mDisplayName.charAt(0);
                                            if (first_char >= 0x4E00 && first_char <= 0x9FA5)
                                                letter = bopofonuFirstLetterStr2;
                                            bopofonuFirstLetterStr2 = letter;
                                        }
                                    }
                                }
                                else
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            case 6:
                                // Unlike the other cases, a non-Latin character is kept as it is
                                // and never becomes "#".
                                if(upper_char >= 'A' && upper_char <= 'Z')                             //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else
                                    bopofonuFirstLetterStr2 = "" + origin_char;
                                break;
                            case 7:
                                // The test uses upper_char, so lowercase å, ä and ö are also
                                // accepted as their own letters.
                                if(upper_char >= 'A' && upper_char <= 'Z')                             //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else if(upper_char == '\u00c5' || upper_char == '\u00c4' || upper_char == '\u00d6')  //Swedish letters
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            default:
                                if(upper_char >= 'A' && upper_char <= 'Z')                             //a-z (A-Z)
                                    bopofonuFirstLetterStr2 = "" + upper_char;
                                else                                                                   //#
                                    bopofonuFirstLetterStr2 = "#";
                                break;
                            }
                        } else {
                            bopofonuFirstLetterStr2 = "#";
                        }
                        // A null or empty result always falls back to "#", so mLetter is always
                        // set for sort modes 0 and 1.
                        card.mLetter = StringUtil.isNotEmpty(bopofonuFirstLetterStr2) ? bopofonuFirstLetterStr2 : bopofonuFirstLetterStr3;
            
                    }
                }
                
                cursor.close();
            }
        }
        
        return card;
    }
    
    public static boolean queryCardExist(String cardID, int groupID) {
        
        if(mSQL != null) {
            // Group 1 means any group, so no group filter is added; other ids are concatenated
            // into the SQL as integers.
            if(groupID != 1) {
                String sql = "SELECT * FROM WCCard WHERE CardID=?" + " AND "
                + "GroupID = " + groupID;
                Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(cardID)});
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
            } else {
                String sql = "SELECT * FROM WCCard WHERE CardID=?";
                Cursor cursor = mSQL.rawQuery(sql, new String[]{String.valueOf(cardID)});
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
            }
        }
        
        return false;
    }
    /**
     * Get maximum 20 last action records(LastAction and LastActionTime)
     * @param context
     * @return
     */
    public static LinkedList<CardModel> queryRecentContacts(Context context) {
        LinkedList<CardModel> cardList = new LinkedList<CardModel>();
        
        if(mSQL != null) {
            // Only cards with a non-zero LastAction are listed, newest action first, capped at
            // QUERY_AMOUNT_LIMIT_RECENT_CONTACTS rows.
            String sql = "SELECT DISTINCT " + "CardID" + ","
            + "FirstName" + ","
            + "LastName" + ","
            + "DisplayCompany" + ","
            + "FirstNameSectionTitle" + ","
            + "LastNameSectionTitle" + ","
            + "CompanySectionTitle" + ","
            + "CreateTime" + ","
            + "ModifiedTime" + ","
            + "LastAction" + ","
            + "LastActionTime" + ","
            + "DisplayJobTitle" 
            + " FROM " + "WCCard"
            +" WHERE " + "LastAction" + " IS NOT NULL"
            +" AND "+ "LastAction" + "!=0";
            sql += " ORDER BY " + "LastActionTime" + " DESC";
            sql += " LIMIT " + QUERY_AMOUNT_LIMIT_RECENT_CONTACTS;
            Cursor cursor = mSQL.rawQuery(sql, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    CardModel card = querySimpleCard(context, cursor);
                    
                    cardList.add(card);
                }
                cursor.close();
            }
        }
        return cardList;
    }
    
    /**
     * Make the cards of the favorite group available in the Favorites table
     * @param context
     */
    public static void upgradeFavorites(Context context) {
        // Group 2 is the favorite group, the same one the join in queryFavoritesInOrder filters
        // on; the call runs once per card in it.
        LinkedList<CardModel> favorites = querySimpleCardList(context, 2, false);
        for(CardModel favorite : favorites) {
            insertFavoritePrefIfNotExist(favorite.mID);
        }
    }
    
    /**
     * 
     * Get sorted favorites
     * 
     * @param context
     * @return
     */
   public static LinkedList<CardModel> queryFavoritesInOrder(Context context) {
        LinkedList<CardModel> cardList = new LinkedList<CardModel>();
        if(mSQL != null) {
            // GroupID=2 is part of the join condition, so a Favorites row whose card is no longer
            // in group 2 is left out. PrefAction comes from the Favorites side of the join.
            String sql = "SELECT * FROM " + "WCCard" + " JOIN " + "Favorites"
                + " ON " + "WCCard" + "." + "GroupID" + "=" + 2
                + " AND " + "WCCard" + "." + "CardID" + "=" + "Favorites" + "." + "CardID"
                + " ORDER BY " + "FavoritesOrder" + " ASC";
            Cursor cursor = mSQL.rawQuery(sql, null);
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    CardModel card = querySimpleCard(context, cursor);
                    int prefAction = getIntByColumnName(cursor, "PrefAction");
                    // A PrefAction of 0 is read as unset and defaults to 1.
                    if (prefAction == 0){
                            prefAction = 1;
                    } 
                    card.mPrefAction = prefAction;
                    cardList.add(card);
                }
                cursor.close();
           }
        }
        return cardList;
   }
   
   /**
     * Set orders to favorite contacts through maintaining FavoritesOrder field in Favorites table
     * @param favorites
     * @return success or not
     */
   public static boolean updateFavoritesOrder(LinkedList<CardModel> favorites) {
        if(mSQL != null) {
            boolean result = true;
            for(int i=0; i<favorites.size(); i++) {
                CardModel favorite = favorites.get(i);
                ContentValues values = new ContentValues();
                // The order is the list position, starting at 0, so three favorites get 0, 1 and
                // 2.
                values.put("FavoritesOrder", i);
                if(mSQL.update("Favorites", values
                        , "CardID" + "=?"
                        , new String[]{String.valueOf(favorite.mID)}) <= 0) {
                    // A card without a Favorites row makes the result false, but the remaining
                    // cards are still updated; earlier updates are not undone.
                    result = false;
                }
            }
            return result;
        }
        return false;
   }
      
    /**
     * Get max order for favorites
     * @return the max order, or 1 if it can't be read
     */
    public static int getMaxFavoritesOrder() {
         if(mSQL != null) {
            String sql = "SELECT MAX(" + "FavoritesOrder" + ") FROM " + "Favorites";
            Cursor cursor = mSQL.rawQuery(sql, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    // MAX over an empty table still returns one row holding NULL, so the fallback
                    // of 1 is reached only when there is no database or no cursor.
                    int maxOrder = cursor.getInt(0);
                    cursor.close();
                    return maxOrder;
                }
                cursor.close();
            }
        }
         
        return 1;
    }
    
    /**
     * Returns an ORDER BY clause with a leading space, ready to append. Sort fields 2–4 all order
     * by creation time, newest first.
     */
    private static String getSimpleCardOrderSQLCommandLine(Context context) {
        // On app version 0 the plain name and company columns are sorted instead of the section titles
        boolean useSectionTitles = VersionManager.getAppVersion(context) != 0;
        
        int westernNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
        AppPreferenceManager.getInstance().getEasternNameOrder(context);

        int sortField = AppPreferenceManager.getSortField(context);
        switch(sortField) {
        case 0:
            // Only the western name order chooses the column here.
            if( useSectionTitles) {
                if(westernNameOrder == 0) {
                    return " ORDER BY " + "FirstNameSectionTitle" + " ASC";
                }
                return " ORDER BY " + "LastNameSectionTitle" + " ASC";
            } else {
                if(westernNameOrder == 0) {
                    return " ORDER BY " + "FirstName" + " ASC";
                }
                return " ORDER BY " + "LastName" + " ASC";
            }
        case 1:
            if( useSectionTitles) {
                return " ORDER BY " + "CompanySectionTitle" + " ASC";
            } else {
                return " ORDER BY " + "DisplayCompany" + " ASC";
            }
        case 2:
        case 3:
        case 4:
            return " ORDER BY " + "CreateTime" + " DESC";
        case 5:
            return " ORDER BY " + "ModifiedTime" + " DESC";
        }

        return " ORDER BY ";
        
    }
    
    public static LinkedList<CardModel> queryUnverifiedCardList(Context context) {
        LinkedList<CardModel> cardList = new LinkedList<CardModel>();
        
        if(mSQL != null) {
            String sql = "SELECT DISTINCT COUNT(" + "CardID" + ")"
                        + " FROM " + "WCCard"
                        + " WHERE " + "GroupID" + "=" + 3;
            
            
            // The sort clause goes onto the count query only; it does not change the count, and
            // the page query below has no ORDER BY.
            String sortCommand = getSimpleCardOrderSQLCommandLine(context);
            sql += sortCommand;
            // DISTINCT here applies to the single count row, so duplicate CardIDs are still
            // counted. The loop then only reads extra empty pages, because the page query returns
            // distinct ids.
            long amount = DatabaseUtils.longForQuery(mSQL, sql, null);
            
            // Read the records in pages of QUERY_AMOUNT_LIMIT
            int offset = 0;
            while(amount > 0 && offset < amount) {
                sql = "SELECT DISTINCT " + "CardID"
                        + " FROM " + "WCCard"
                        + " WHERE " + "GroupID" + "=" + 3;
                
                // SQLite's "LIMIT a, b" form takes the offset first and the row count second. For
                // example, 25000 cards give pages at offsets 0, 10000 and 20000.
                sql += " LIMIT " + offset + ", " + QUERY_AMOUNT_LIMIT;
                Cursor cursor = mSQL.rawQuery(sql, null);
                if(cursor != null) {
                    while(cursor.moveToNext()) {
                        CardModel card = new CardModel();
                        // Only the id is filled in; the other CardModel fields keep their
                        // defaults.
                        card.mID = cursor.getString(cursor.getColumnIndex("CardID"));
                        cardList.add(card);
                    }
                    cursor.close();
                }
                
                offset += QUERY_AMOUNT_LIMIT;
            }
        }
        
        return cardList;
    }

}
