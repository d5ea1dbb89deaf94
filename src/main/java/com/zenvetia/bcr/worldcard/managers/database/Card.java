package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers over the WCCard, WCCardField and Favorites tables. Every method returns false
 * when mSQL is null.
 */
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

        return "";
        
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

	// Queries the simple card list of the given group (1 = all, 2 = favorites),
	// 10000 records per query, optionally sorted into letter sections.
	public static LinkedList<CardModel> querySimpleCardList(Context context,
			int groupID, boolean sort) {
		// Favorites with sorting use their own ordered query instead of the paging below.
		if (groupID == 2 && sort) {
			// If it's querying favorites card WITH sorting, use the
			// Card.queryFavoritesInOrder() to query the cards in order.
			return queryFavoritesInOrder(context);
		}

		LinkedList<CardModel> querylist;

		querylist = new LinkedList<CardModel>();
		// Without a database the list stays empty, and sorting an empty list does nothing.
		if (mSQL != null) {
			int iWesternNameOrder = AppPreferenceManager.getInstance()
					.getWesternNameOrder(context);
			int iEasternNameOrder = AppPreferenceManager.getInstance()
					.getEasternNameOrder(context);
			int orderType = AppPreferenceManager.getSortField(context);

			Cursor cursor;
			// Query the count of results of the given groupID.
			String strSQLCmd = "SELECT DISTINCT COUNT(CardID) FROM WCCard";
			// Group 1 means all cards, so no GroupID filter is added.
			if (groupID != 1)
				strSQLCmd += " WHERE GroupID=" + groupID;
			strSQLCmd += getSimpleCardOrderSQLCommandLine(context);
			long lCountResults = DatabaseUtils.longForQuery(mSQL, strSQLCmd,
					null);

			CardModel cardModel;
			// nLangKey picks both the letter rules below and the character position read from each
			// section title.
			int nLangKey = CardModelManager.getSortLangFromIndexMode(context);

			// Query all the results per 10000 records.
			int offset = 0;
			// Reads in pages of 10000 rows. For example, 25000 cards take three queries at offsets
			// 0, 10000 and 20000. A count of 0 skips the loop and returns an empty list.
			while (lCountResults > 0 && offset < lCountResults) {
				strSQLCmd = "SELECT DISTINCT CardID, FirstName, LastName, "
						+ "DisplayCompany, DisplayAddress, DisplayGPS, "
						+ "DisplayJobTitle, Reserved1, Reserved2";
				// These columns are selected only for favorites. The read at the matching check
				// further down must stay under the same condition, or getColumnIndex finds no
				// column.
				if (groupID == 2) {
					strSQLCmd += ", LastAction, LastActionTime";
				}
				strSQLCmd += ", FirstNameSectionTitle";
				strSQLCmd += ", LastNameSectionTitle";
				strSQLCmd += ", CompanySectionTitle";
				strSQLCmd += ", CreateTime, ModifiedTime";

				strSQLCmd += " " + "FROM WCCard";
				if (groupID != 1)
					strSQLCmd += " WHERE GroupID=" + groupID;
				strSQLCmd += getSimpleCardOrderSQLCommandLine(context);
				// SQLite reads "LIMIT a, b" as offset a and row count b.
				strSQLCmd += " LIMIT " + offset + ", 10000";
				cursor = mSQL.rawQuery(strSQLCmd, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						cardModel = new CardModel();

						cardModel.mID = cursor.getString(cursor
								.getColumnIndex("CardID"));
						cardModel.mFirstName = cursor.getString(cursor
								.getColumnIndex("FirstName"));
						cardModel.mLastName = cursor.getString(cursor
								.getColumnIndex("LastName"));
						cardModel.mDisplayName = CardModelManager
								.getCombinedFullName(context,
										cardModel.mFirstName, "",
										cardModel.mLastName);
						cardModel.mDisplayCompany = cursor.getString(cursor
								.getColumnIndex("DisplayCompany"));
						cardModel.mDisplayAddress = cursor.getString(cursor
								.getColumnIndex("DisplayAddress"));
						cardModel.mDisplayGPS = cursor.getString(cursor
								.getColumnIndex("DisplayGPS"));
						cardModel.mDisplayJobTitle = cursor.getString(cursor
								.getColumnIndex("DisplayJobTitle"));
						cardModel.mReserved1 = cursor.getString(cursor
								.getColumnIndex("Reserved1"));
						cardModel.mReserved2 = cursor.getString(cursor
								.getColumnIndex("Reserved2"));

						if (groupID == 2) {
							cardModel.mLastAction = cursor.getInt(cursor
									.getColumnIndex("LastAction"));
							cardModel.mLastActionTime = cursor.getString(cursor
									.getColumnIndex("LastActionTime"));
						}

						cardModel.mFirstNameSectionTitle = cursor
								.getString(cursor
										.getColumnIndex("FirstNameSectionTitle"));
						cardModel.mLastNameSectionTitle = cursor
								.getString(cursor
										.getColumnIndex("LastNameSectionTitle"));
						cardModel.mCompanySectionTitle = cursor
								.getString(cursor
										.getColumnIndex("CompanySectionTitle"));

						cardModel.mCreatedTime = cursor.getString(cursor
								.getColumnIndex("CreateTime"));
						cardModel.mModifiedTime = cursor.getString(cursor
								.getColumnIndex("ModifiedTime"));

						// Only name and company order assign mLetter. Other orders leave it as
						// CardModel sets it.
						if (orderType == 0 || orderType == 1) {
							// If it needs to order by name or company, add
							// the
							// letters by sorting.
							String strFirstTitle = "", strLastTitle = "";

							switch (orderType) {
							case 0: // Order by name
								if (CardModelManager
										.isCJKString(cardModel.mDisplayName)) {
									// CJK string
									switch (iEasternNameOrder) {
									case 0: // First + Last
										strFirstTitle = cardModel.mFirstNameSectionTitle;
										strLastTitle = cardModel.mLastNameSectionTitle;
										break;
									case 1: // Last + First
										strFirstTitle = cardModel.mLastNameSectionTitle;
										strLastTitle = cardModel.mFirstNameSectionTitle;
										break;
									}
								} else {
									// Western string
									switch (iWesternNameOrder) {
									case 0: // First + Last
										strFirstTitle = cardModel.mFirstNameSectionTitle;
										strLastTitle = cardModel.mLastNameSectionTitle;
										break;
									case 1: // Last + First
										strFirstTitle = cardModel.mLastNameSectionTitle;
										strLastTitle = cardModel.mFirstNameSectionTitle;
										break;
									}
								}

								// Fall back to the other title when this one
								// has no letter for the sorting language.
								if (strFirstTitle != null && strFirstTitle.length() > nLangKey) {
									if(strFirstTitle.charAt(nLangKey) == 0xFFFF)
										strFirstTitle = strLastTitle;
								} else if (strLastTitle != null && strLastTitle.length() > nLangKey) {
									strFirstTitle = strLastTitle;
								}
								break;
							case 1:
								// Company name
								strFirstTitle = cardModel.mCompanySectionTitle;
								break;
							}

							char ch0, ch1, ch2;
							String strLetter = "#";
							if (strFirstTitle != null
									&& strFirstTitle.length() > 0) {
								// ch1 is uppercased so lowercase Latin names join the uppercase
								// section. Non-Latin scripts are tested on the unchanged ch0.
								ch0 = strFirstTitle.charAt(nLangKey);
								ch1 = strFirstTitle.toUpperCase()
										.charAt(nLangKey);

								switch (nLangKey) {
								case 0: // English
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else {
										strLetter = "#";
									}
									break;
								case 1: // Korean
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else if (ch0 >= 'ㄱ' && ch0 <= 'ㅎ') {
										// The consonants ("ㄱ" ~ "ㅎ")
										strLetter = "" + ch0;
									} else if (ch0 >= 0xAC00 && ch0 <= 0xD7AF) {
										// Hangul syllables ("가" ~ "힯").
										char chKS = JNISDK_PHONETIC
												.KSFindVoice(ch0, 0);
										// 0xFFFF is the value treated as no initial consonant for
										// this syllable.
										if (chKS != (char) 0xFFFF)
											strLetter = "" + chKS;
										else
											strLetter = "#";
									} else {
										strLetter = "#";
									}
									break;
								case 2: // Japanese
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else if (ch0 >= 'あ' && ch0 <= 'ん') {
										// The Hiragana ("あ" ~ "ん")
										strLetter = "" + ch0;
									} else {
										strLetter = "#";
									}
									break;
								case 3: // Chinese Traditional
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else if (ch0 >= 'ㄅ' && ch0 <= 'ㄩ') {
										// zhuyin ("ㄅ" ~ "ㄩ")
										strLetter = "" + ch0;
									} else {
										strLetter = "#";
									}
									break;
								case 5: // Chinese Simplified / Traditional
									// A title of '#' means no stroke data for this card.
									if(ch0 == '#') {
										strLetter = "#";
										break;
									} else if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
										break;
									} else if (ch0 >= 0x01 && ch0 <= 0x30) {
										// Stroke ("\1" ~ "0")
										strLetter = new String(new char[] {ch0});

										// A stroke letter is kept only when the displayed company
										// or name starts with a CJK ideograph (0x4E00-0x9FA5).
										// Otherwise it becomes null and falls to "#". An empty
										// display string keeps the stroke letter.
										if (orderType == 1){
											if(StringUtil
													.isValid(cardModel.mDisplayCompany)){
												ch0 = cardModel.mDisplayCompany
												.charAt(0);
												if (!(ch0 >= 0x4E00 && ch0 <= 0x9FA5))
													strLetter = null;
											}
										}else {
											if(StringUtil
													.isValid(cardModel.mDisplayName)){
												ch0 = cardModel
												.mDisplayName
												.charAt(0);
												if (!(ch0 >= 0x4E00 && ch0 <= 0x9FA5))
													strLetter = null;
											}
										}
									} else {
										strLetter = "#";
										break;
									}

									break;
								case 4: // Chinese Simplified
									// The pinyin letter comes from the title, but it is kept only
									// when the displayed company or name starts with a CJK
									// ideograph. An empty display string gives "#".
									if (orderType == 1) {
										if(!StringUtil
												.isValid(cardModel.mDisplayCompany)){
											strLetter = "#";
											break;
										}
										ch2 = cardModel.mDisplayCompany
												.charAt(0);
									} else {
										if(!StringUtil
												.isValid(cardModel.mDisplayName)){
											strLetter = "#";
											break;
										}
										ch2 = cardModel.mDisplayName
												.charAt(0);
									}
									if (ch2 >= 0x4E00 && ch2 <= 0x9FA5) {
										strLetter = "" + ch0;
									} else {
										strLetter = "#";
									}
									break;
								case 6: // Thailand
									// Thai keeps the raw first character instead of falling back
									// to "#".
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else {
										strLetter = "" + ch0;
									}
									break;
								case 7: // Sweden
									// The test runs on the uppercased character, so å, ä and ö
									// also land in the Å, Ä and Ö sections.
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else if (ch1 == 'Å' || ch1=='Ä' || ch1=='Ö') {
										strLetter = "" + ch1;
									} else {
										strLetter = "#";
									}
									break;
								default:
									if (ch1 >= 'A' && ch1 <= 'Z') {
										strLetter = "" + ch1;
									} else {
										strLetter = "#";
									}
									break;
								}
							}
							// A null or empty letter becomes "#", so mLetter is never null for
							// name or company order.
							if (StringUtil.isNotEmpty(strLetter))
								cardModel.mLetter = strLetter;
							else
								cardModel.mLetter = "#";
						}

						querylist.add(cardModel);
					}
					cursor.close();
				}

				offset += 10000;
			}
		}

		if (sort) {
			int nSortMode = AppPreferenceManager.getInstance().getSortField(
					context);
			// The language comparator orders the sections, then the name or company comparator
			// orders cards inside each section.
			if (nSortMode == 0 || nSortMode == 1) {
				// If the mode is order by name or order by company, sort
				// between sections, too.
				switch (CardModelManager.getSortLangFromIndexMode(context)) {
				case 1: // Korean
					Collections.sort(querylist, new KoreanComparator());
					break;
				case 2: // Japanese
					Collections.sort(querylist, new HiraganaComparator());
					break;
				case 3: // Chinese Traditional
					Collections.sort(querylist, new ZhuyinComparator());
					break;
				case 4: // Chinese Simplified
					Collections.sort(querylist, new PinyinComparator());
					break;
				case 5: // Chinese Simplified / Traditional
					Collections.sort(querylist, new StrokeComparator());
					break;
				case 6: // Thailand
					Collections.sort(querylist, new ThaiComparator());
					break;
				case 7: // Sweden
					Collections.sort(querylist, new SwedenComparator());
					break;
				default:
					Collections.sort(querylist, new EnglishComparator());
					break;
				}

				// Sort the data inside each letter section.
				String strLastLetter = null;
				int nLastPos = 0;
				CardModel cardModel;
				// The comparator above keeps cards of one letter together, so each section is a
				// contiguous run and is sorted on its own at the point the letter changes. For
				// letters A,A,B,B,B, i=2 sorts [0,2) and i=4 sorts [2,5). For A,A,B, i=2 sorts
				// only [0,2) because the lone B needs no sorting.
				for (int i = 0; i < querylist.size(); ++i) {
					cardModel = querylist.get(i);

					if (strLastLetter == null) {
						strLastLetter = cardModel.mLetter;
						nLastPos = i;
					} else {
						if (!strLastLetter.equalsIgnoreCase(cardModel.mLetter)
								|| i == querylist.size() - 1) {
							int nCurPos;

							if (!strLastLetter
									.equalsIgnoreCase(cardModel.mLetter)
									&& i == querylist.size() - 1) {
								if (i == querylist.size() - 1)
									nCurPos = querylist.size() - 1;
								else
									nCurPos = i;
							} else {
								if (i == querylist.size() - 1)
									nCurPos = querylist.size();
								else
									nCurPos = i;
							}

							if (nSortMode == 0)
								Collections.sort(querylist.subList(nLastPos,
										nCurPos), new NameComparator());
							else if (nSortMode == 1)
								Collections.sort(querylist.subList(nLastPos,
										nCurPos), new CompanyComparator());

							strLastLetter = cardModel.mLetter;
							nLastPos = i;
						}
					}
				}
			}
		}

		return querylist;
	}

	// ================================================================
	// Methods
	// ================================================================

	public static CardModel queryCompletedCard(Context context, String cardID) {
		// Returns an empty CardModel when mSQL is null or no WCCard row matches. A null cardID
		// becomes the text "null" as the query argument.
		CardModel card = new CardModel();

		if (mSQL != null) {
			Cursor cur = mSQL.rawQuery("SELECT * FROM WCCard WHERE CardID=?", new String[] { String.valueOf(cardID) });
			boolean isFound = false;
			if (cur != null) {
				// WCCard can hold several rows for one CardID, one per GroupID. Only the first row
				// fills the card itself, and every row adds a group.
				while (cur.moveToNext()) {
					if (!isFound) {
						querySimpleCard(card, context, cur);
						isFound = true;
					}
					GroupModel group = new GroupModel();
					group.mID = cur.getInt(cur.getColumnIndex("GroupID"));
					// A group ID with no WCGroup row is still added, with its name fields left
					// unset.
					Cursor curInner = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + group.mID + "'", null);
					if (curInner != null) {
						if (curInner.moveToFirst()) {
							group.mName = curInner.getString(curInner.getColumnIndex("GroupName"));
							group.mNameExt = curInner.getString(curInner.getColumnIndex("GroupNameExt"));
						}
						curInner.close();
					}
					card.mGroups.add(group);
				}
				cur.close();
			}
			
			Cursor curGoogleSync = mSQL.rawQuery("SELECT GoogleID,ContactsRawId FROM GoogleContactSync WHERE CardID=?", new String[] { String.valueOf(cardID) });
			if (curGoogleSync != null) {
				// Later sync rows overwrite earlier values, but a null column keeps whatever an
				// earlier row set.
				while (curGoogleSync.moveToNext()) {
					if (curGoogleSync.getString(0) != null)
						card.mSync1 = curGoogleSync.getString(0);
					if (curGoogleSync.getString(1) != null)
						card.mRawId = curGoogleSync.getString(1);
				}
				curGoogleSync.close();
			}

			if (isFound) {
				int count = 0;
				
				// fields are in particular type category orders.
				ArrayList<CardFieldModel> fieldsOfNameAndNamePhonetic = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> fieldsOfOrganizationSrc = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> fieldsOfDepartmentSrc = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> fieldsOfJobTitleSrc = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> fieldsOfPhone = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> fieldsOfGroupName = new ArrayList<CardFieldModel>();
				// Collects the first valid phonetic name found in the name fields.
				CardFieldModel oldestField = new CardFieldModel();

				Cursor curField = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?", new String[] { String.valueOf(card.mID) });
				if (curField != null) {
					while (curField.moveToNext()) {
						CardFieldModel cardField = queryField(curField);
						
						switch (cardField.mType) {
						case 3: {
							// An address with no country name but a country code gets the name
							// looked up from the code before the full address text is combined.
							if (!StringUtil.isValid(cardField.mData[4])
									&& StringUtil.isValid(cardField.mData[5])) {
								cardField.mData[4] = CardModelManager.getCountryNameByCode(context,
										cardField.mData[5], -1);
							}
							cardField.mValue = CardModelManager.getCombinedFullAddress(cardField.mData);
							fieldsOfNameAndNamePhonetic.add(cardField);
							break;
						}
						case 6: {
							fieldsOfPhone.add(cardField);
							break;
						}
						case 1: {
							String phoneticName = cardField.mData[8];
							// Only the first name field with a valid phonetic value in mData[8] is
							// kept. Its value and source later form the type 105 field.
							if (!StringUtil.isValid(oldestField.mValue) && StringUtil.isValid(phoneticName)) {
								oldestField.mValue = phoneticName;
								oldestField.mSource = cardField.mSource;
							}
							fieldsOfNameAndNamePhonetic.add(cardField);
							break;
						}
						case 2: {
							fieldsOfOrganizationSrc.add(cardField);
							break;
						}
						case 4: {
							fieldsOfDepartmentSrc.add(cardField);
							break;
						}
						case 5: {
							fieldsOfJobTitleSrc.add(cardField);
							break;
						}
						case 10: {
							// Subtype 1001 marks a group-name field. Other type 10 fields stay in
							// the main list.
							if (cardField.mSubtype == 1001) {
								fieldsOfGroupName.add(cardField);
							} else {
								fieldsOfNameAndNamePhonetic.add(cardField);
							}
							break;
						}
						default: {
							fieldsOfNameAndNamePhonetic.add(cardField);
							break;
						}
						}
					}
					curField.close();
				
					// Combine organization (type 2), department (type 4) and job title (type 5) source fields
					// into organization fields (type 100), matched by the key stored in mData[10].

					// Save the newly created organization fields.
					ArrayList<CardFieldModel> fieldsOfNewOrganization = new ArrayList<CardFieldModel>();
					// Starts true, so a card with no organization source fields still tries the
					// keyed merge for departments and job titles.
					boolean isOrganizationUsed = true;
					for (CardFieldModel fieldOfOrganizationSrc : fieldsOfOrganizationSrc) {
						// Keyed merge: organization, department and job title fields that share
						// the key in mData[10] become one type 100 field. For example,
						// organization "k1", department "k1" and job title "k1" give one field:
						// mData[0..2] from the organization, [3..4] from the department, [5..6]
						// from the job title. One source field without a key drops the whole keyed
						// result, and the position-based merge below is used instead.
						if (!StringUtil.isValid(fieldOfOrganizationSrc.mData[10])) {
							isOrganizationUsed = false;
							break;
						} else {
							boolean isMatched = false;
							for (CardFieldModel fieldOfNewOrganization : fieldsOfNewOrganization) {
								if (fieldOfOrganizationSrc.mData[10].equals(fieldOfNewOrganization.mData[10])) {
									fieldOfNewOrganization.mSource = fieldOfOrganizationSrc.mSource;
									fieldOfNewOrganization.mIsMain = fieldOfOrganizationSrc.mIsMain;
									fieldOfNewOrganization.mData[0] = String.valueOf(fieldOfOrganizationSrc.mID);
									fieldOfNewOrganization.mData[1] = fieldOfOrganizationSrc.mValue;
									fieldOfNewOrganization.mData[2] = fieldOfOrganizationSrc.mData[0];
									fieldOfNewOrganization.mSyncData[0] = fieldOfOrganizationSrc.mSyncData[0];
									isMatched = true;
									break;
								}
							}
							if (!isMatched) {
								CardFieldModel fieldNew = new CardFieldModel();
								fieldNew.mCardID = cardID;
								fieldNew.mSource = fieldOfOrganizationSrc.mSource;
								fieldNew.mType = 100;
								fieldNew.mIsMain = fieldOfOrganizationSrc.mIsMain;
								fieldNew.mData[0] = String.valueOf(fieldOfOrganizationSrc.mID);
								fieldNew.mData[1] = fieldOfOrganizationSrc.mValue;
								fieldNew.mData[2] = fieldOfOrganizationSrc.mData[0];
								fieldNew.mData[10] = fieldOfOrganizationSrc.mData[10];
								fieldNew.mValueType = 4;
								fieldNew.mSyncData[0] = fieldOfOrganizationSrc.mSyncData[0];
								fieldsOfNewOrganization.add(fieldNew);
							}
						}
					}
					
					// Department fields are only matched by key if every organization source field has a key.
					if (isOrganizationUsed) {
						for (CardFieldModel fieldOfDepartmentSrc : fieldsOfDepartmentSrc) {
							if (StringUtil.isValid(fieldOfDepartmentSrc.mData[10])) {
								boolean isMatched = false;
								for (CardFieldModel fieldOfNewOrganization : fieldsOfNewOrganization) {
									if (fieldOfDepartmentSrc.mData[10].equals(fieldOfNewOrganization.mData[10])) {
										fieldOfNewOrganization.mData[3] = String.valueOf(fieldOfDepartmentSrc.mID);
										fieldOfNewOrganization.mData[4] = fieldOfDepartmentSrc.mValue;
										fieldOfNewOrganization.mDepartmentSyncData[0] = fieldOfDepartmentSrc.mSyncData[0];
										isMatched = true;
										break;
									}
								}
								if (!isMatched) {
									CardFieldModel fieldNew = new CardFieldModel();
									fieldNew.mCardID = cardID;
									fieldNew.mSource = fieldOfDepartmentSrc.mSource;
									fieldNew.mType = 100;
									fieldNew.mData[3] = String.valueOf(fieldOfDepartmentSrc.mID);
									fieldNew.mData[4] = fieldOfDepartmentSrc.mValue;
									fieldNew.mData[10] = fieldOfDepartmentSrc.mData[10];
									fieldNew.mValueType = 4;
									fieldNew.mDepartmentSyncData[0] = fieldOfDepartmentSrc.mSyncData[0];
									fieldsOfNewOrganization.add(fieldNew);
								}
							} else {
								isOrganizationUsed = false;
								break;
							}
						}
					}
					
					// Job title fields are only matched by key if every organization and department source field has a key.
					if (isOrganizationUsed) {
						for (CardFieldModel fieldOfJobTitleSrc : fieldsOfJobTitleSrc) {
							if (StringUtil.isValid(fieldOfJobTitleSrc.mData[10])) {
								boolean isMatched = false;
								for (CardFieldModel fieldOfNewOrganization : fieldsOfNewOrganization) {
									if (fieldOfJobTitleSrc.mData[10].equals(fieldOfNewOrganization.mData[10])) {
										fieldOfNewOrganization.mData[5] = String.valueOf(fieldOfJobTitleSrc.mID);
										fieldOfNewOrganization.mData[6] = fieldOfJobTitleSrc.mValue;
										fieldOfNewOrganization.mJobTitleSyncData[0] = fieldOfJobTitleSrc.mSyncData[0];
										isMatched = true;
										break;
									}
								}
								if (!isMatched) {
									CardFieldModel fieldNew = new CardFieldModel();
									fieldNew.mCardID = cardID;
									fieldNew.mSource = fieldOfJobTitleSrc.mSource;
									fieldNew.mType = 100;
									fieldNew.mData[5] = String.valueOf(fieldOfJobTitleSrc.mID);
									fieldNew.mData[6] = fieldOfJobTitleSrc.mValue;
									fieldNew.mData[10] = fieldOfJobTitleSrc.mData[10];
									fieldNew.mValueType = 4;
									fieldNew.mJobTitleSyncData[0] = fieldOfJobTitleSrc.mSyncData[0];
									fieldsOfNewOrganization.add(fieldNew);
								}
							} else {
								isOrganizationUsed = false;
								break;
							}
						}
					}
					
					// Position-based merge: the n-th organization, department and job title are
					// joined into the n-th type 100 field. With 2 organizations, 1 department and
					// 3 job titles there are 3 fields, and the third holds only a job title. A new
					// field's key is cardID plus its index, so card "42" at index 2 gets "422".
					if (!isOrganizationUsed) {
						// Fall back to combining the source fields by their position.

						fieldsOfNewOrganization.clear();
						for (CardFieldModel fieldOfOrganizationSrc : fieldsOfOrganizationSrc) {
							if (count < fieldsOfNewOrganization.size()) {
								CardFieldModel fieldExisted = fieldsOfNewOrganization.get(count);
								fieldExisted.mSource = fieldOfOrganizationSrc.mSource;
								fieldExisted.mIsMain = fieldOfOrganizationSrc.mIsMain;
								fieldExisted.mData[0] = String.valueOf(fieldOfOrganizationSrc.mID);
								fieldExisted.mData[1] = fieldOfOrganizationSrc.mValue;
								fieldExisted.mData[2] = fieldOfOrganizationSrc.mData[0];
								fieldExisted.mSyncData[0] = fieldOfOrganizationSrc.mSyncData[0];
							} else {
								CardFieldModel fieldNew = new CardFieldModel();
								fieldNew.mCardID = cardID;
								// In this path, organization-based fields always get source 0,
								// while department- and job-title-only fields keep their own
								// source.
								fieldNew.mSource = 0;
								fieldNew.mType = 100;
								fieldNew.mIsMain = fieldOfOrganizationSrc.mIsMain;
								fieldNew.mData[0] = String.valueOf(fieldOfOrganizationSrc.mID);
								fieldNew.mData[1] = fieldOfOrganizationSrc.mValue;
								fieldNew.mData[2] = fieldOfOrganizationSrc.mData[0];
								fieldNew.mData[10] = cardID + String.valueOf(count);
								fieldNew.mValueType = 4;
								fieldNew.mSyncData[0] = fieldOfOrganizationSrc.mSyncData[0];
								fieldsOfNewOrganization.add(fieldNew);
							}
							count++;
						}
						
						count = 0;
						for (CardFieldModel fieldOfDepartmentSrc : fieldsOfDepartmentSrc) {
							if (count < fieldsOfNewOrganization.size()) {
								CardFieldModel fieldExisted = fieldsOfNewOrganization.get(count);
								fieldExisted.mData[3] = String.valueOf(fieldOfDepartmentSrc.mID);
								fieldExisted.mData[4] = fieldOfDepartmentSrc.mValue;
								fieldExisted.mDepartmentSyncData[0] = fieldOfDepartmentSrc.mSyncData[0];
							} else {
								CardFieldModel fieldNew = new CardFieldModel();
								fieldNew.mCardID = cardID;
								fieldNew.mSource = fieldOfDepartmentSrc.mSource;
								fieldNew.mType = 100;
								fieldNew.mData[3] = String.valueOf(fieldOfDepartmentSrc.mID);
								fieldNew.mData[4] = fieldOfDepartmentSrc.mValue;
								fieldNew.mData[10] = cardID + String.valueOf(count);
								fieldNew.mValueType = 4;
								fieldNew.mDepartmentSyncData[0] = fieldOfDepartmentSrc.mSyncData[0];
								fieldsOfNewOrganization.add(fieldNew);
							}
							count++;
						}
						
						count = 0;
						for (CardFieldModel fieldOfJobTitleSrc : fieldsOfJobTitleSrc) {
							if (count < fieldsOfNewOrganization.size()) {
								CardFieldModel fieldExisted = fieldsOfNewOrganization.get(count);
								fieldExisted.mData[5] = String.valueOf(fieldOfJobTitleSrc.mID);
								fieldExisted.mData[6] = fieldOfJobTitleSrc.mValue;
								fieldExisted.mJobTitleSyncData[0] = fieldOfJobTitleSrc.mSyncData[0];
							} else {
								CardFieldModel fieldNew = new CardFieldModel();
								fieldNew.mCardID = cardID;
								fieldNew.mSource = fieldOfJobTitleSrc.mSource;
								fieldNew.mType = 100;
								fieldNew.mData[5] = String.valueOf(fieldOfJobTitleSrc.mID);
								fieldNew.mData[6] = fieldOfJobTitleSrc.mValue;
								fieldNew.mData[10] = cardID + String.valueOf(count);
								fieldNew.mValueType = 4;
								fieldNew.mJobTitleSyncData[0] = fieldOfJobTitleSrc.mSyncData[0];
								fieldsOfNewOrganization.add(fieldNew);
							}
							count++;
						}
					}
					
					// Organization fields go into the main list before the phone fields are handed
					// to addPhoneFieldsInOrder, so this order of steps affects the list layout.
					fieldsOfNameAndNamePhonetic.addAll(fieldsOfNewOrganization);
					CardModelManager.addPhoneFieldsInOrder(fieldsOfPhone, fieldsOfNameAndNamePhonetic);
					
					for (int index = 0; index < fieldsOfGroupName.size(); index++) {
						CardFieldModel cardField = fieldsOfGroupName.get(index);
						// The first group-name field becomes the main type 104 field at order 0.
						// Later ones stay type 10 but move to subtype 1003.
						if (index == 0) {
							cardField.mType = 104;
							cardField.mSubtype = 0;
							cardField.mOrder = 0;
							cardField.mIsMain = true;
						} else {
							cardField.mSubtype = 1003;
						}
					}

					fieldsOfNameAndNamePhonetic.addAll(fieldsOfGroupName);
					
					// The phonetic-name field is only added when a name field carried a valid
					// phonetic value.
					if (StringUtil.isValid(oldestField.mValue)) {
						oldestField.mCardID = cardID;
						oldestField.mType = 105;
						oldestField.mSubtype = 0;
						oldestField.mOrder = 0;
						oldestField.mIsMain = true;
						fieldsOfNameAndNamePhonetic.add(oldestField);
					}
				}
			
				// If the field query returned no cursor, this is built from an empty list.
				card.mNormalizedFields = CardModelManager.createNormalizedFields(fieldsOfNameAndNamePhonetic);
				// Normalized group 0 supplies the name. mData[1] is the first name, mData[3] the
				// last name, and mData[2] is passed in between to build the display name.
				if (card.mNormalizedFields.get(0).size() > 0) {
					card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
					card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
					card.mDisplayName = CardModelManager.getCombinedFullName(context,
							card.mFirstName, card.mNormalizedFields.get(0).get(0).mData[2], card.mLastName);
				}
				// Normalized group 3 supplies company (mData[1]) and job title (mData[6]). Both
				// become empty strings when there is none.
				if (card.mNormalizedFields.get(3).size() > 0) {
					card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
					card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
				} else {
					card.mDisplayCompany = "";
					card.mDisplayJobTitle = "";
				}
				// With no entries in group 4, the address display and reserved values are reset,
				// and GPS becomes "0".
				if (card.mNormalizedFields.get(4).size() <= 0) {
					card.mDisplayAddress = "";
					card.mDisplayGPS = String.valueOf(0);
					card.mReserved1 = String.valueOf(0);
					card.mReserved2 = "";
				}
			}
		}
		
		return card;
	}
	
	
	/**
	 * Only acts on a non-null card and a type 1 field. Section titles are rebuilt only when
	 * needUpdateDisplayNameSection is set, but mValue is always rewritten.
	 */
	private static void updateDisplayNameByNameField(Context context, CardModel card, CardFieldModel field, boolean needUpdateDisplayNameSection) {
		if (card != null && field != null && field.mType == 1) {
			card.mFirstName = field.mData[1];
			card.mLastName = field.mData[3];
			
			if (needUpdateDisplayNameSection) {
				card.mDisplayName = CardModelManager.getCombinedFullName(context,
						card.mFirstName, field.mData[2], card.mLastName);
				
				char firstNamePhoneticSectionTitle = '\uffff';
				if (StringUtil.isValid(card.mFirstName)) {
					String namePhonetic = field.mData[5];
					firstNamePhoneticSectionTitle = (StringUtil.isValid(namePhonetic) ) ? namePhonetic.charAt(0) : '\uffff';
					card.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(context, card.mFirstName.toCharArray(), firstNamePhoneticSectionTitle);
				} else {
					card.mFirstNameSectionTitle = "";
				}
				
				char lastNamePhoneticSectionTitle = '\uffff';
				if (StringUtil.isValid(card.mLastName)) {
					String namePhonetic = field.mData[7];
					lastNamePhoneticSectionTitle = (StringUtil.isValid(namePhonetic) ) ? namePhonetic.charAt(0) : '\uffff';
					card.mLastNameSectionTitle = CardModelManager.getPhoneticSection(context, card.mLastName.toCharArray(), lastNamePhoneticSectionTitle);
				} else {
					card.mLastNameSectionTitle = "";
				}
			}
			
			// mValue stores both combined name forms, for mode 0 and mode 1, joined by "|".
			field.mValue = CardModelManager.getCombinedFullName(context,
					card.mFirstName, field.mData[2], card.mLastName, 0) + "|" + CardModelManager.getCombinedFullName(context,
							card.mFirstName, field.mData[2], card.mLastName, 1);
		}
	}
	
	/**
	 * Only acts on a non-null card and a type 100 field, using mData[1] as the company and
	 * mData[6] as the job title.
	 */
	private static void updateDisplayCompanyByOrganizationField(Context context, CardModel card, CardFieldModel field) {
		if (card != null && field != null && field.mType == 100) {
			card.mDisplayCompany = field.mData[1];
			card.mDisplayJobTitle = field.mData[6];

			if (StringUtil.isValid(card.mDisplayCompany)) {
				String companyPhonetic = field.mData[2];
				companyPhonetic = StringUtil.filterNull(companyPhonetic);
				char companyPhoneticSectionTitle = companyPhonetic.length() > 0 ? companyPhonetic.charAt(0) : '\uffff';
				// The section is computed from the trimmed company name, not the displayed one.
				card.mCompanySectionTitle = CardModelManager.getPhoneticSection(context, CardModelManager.getTrimCompany(card.mDisplayCompany).toCharArray(), companyPhoneticSectionTitle);
			} else {
				card.mCompanySectionTitle = "";
			}
		}
	}

	/**
	 * Insert a completed business card model to the database. The data includes
	 * 1. The general information of the business card 2. The groups 3. The card
	 * fields
	 *
	 * @param context
	 *            The activity context.
	 * @param card
	 *            the CardModel to be inserted.
	 * @param isAlternate
	 *            whether the alternate protection mode is used or not.
	 * @param isForceReady
	 *            when true, the card ID is encoded only if the license is
	 *            present.
	 * @param isForPriceCard
	 *            when true, the card ID encoding and the field protection are
	 *            skipped.
	 *
	 * @return true for success, false for failure.
	 */
	public static boolean insertCompletedCard(Context context, CardModel card,
			boolean isAlternate, boolean isForceReady, boolean isForPriceCard) {
		String iapAccount = null;
		boolean isSuccess = true;
		int sequence = 0;
		boolean bExtFieldFound = false;
		int maxCardFieldID = 0;

		if (mSQL != null) {
			// Get the maximal field id of this DB.
			maxCardFieldID = getMaxFieldID();

			int language = VersionManager.getLiteLanguage(context);

			if (VersionManager.isAmazonMarket(context)) {
				iapAccount = AppPreferenceManager.getInstance().getIAPAccount(
						context);
			} else
				iapAccount = VersionManager.getBuyAccount(context);

			// mEncodedID falls back to the plain card ID. It is encoded only when a license is
			// present or isForceReady is false.
			if (isForPriceCard == false) {
				card.mEncodedID = card.mID;
				if (ProtectionUtil.checkLicense(context)
						|| isForceReady == false) {
					// String.valueOf keeps all 22 chars of the buffer, including any left as '\0'.
					char[] bufID = new char[22];

					JNISDK_LITE.EncodeID(card.mID.toCharArray(),
							card.mID.length(), bufID);
					card.mEncodedID = String.valueOf(bufID);
				}
			}

			// Copy the first value of list 9 into every field of list 0.
			if (card.mNormalizedFields.get(9).size() > 0) {
				String photo = card.mNormalizedFields.get(9).get(0).mValue;
				for (CardFieldModel field : card.mNormalizedFields.get(0)) {
					field.mData[8] = photo;
				}
			}

			ArrayList<CardFieldModel> cardFieldsList = new ArrayList<CardFieldModel>();
			// Insert the normalized card fields.
			for (int i = 0; i < card.mNormalizedFields.size(); i++) {
				ArrayList<CardFieldModel> list = card.mNormalizedFields.get(i);
				int fieldType = CardModelManager
						.getFieldTypeByNormalizedFieldsOrdinal(i);

				for (int j = 0; j < list.size(); j++) {
					CardFieldModel field = list.get(j);

					// Set the Card ID, the order and the flag for the field.
					field.mCardID = card.mID;
					field.mOrder = j;
					// Only the first field of each list is marked main.
					field.mIsMain = (field.mOrder == 0);

					boolean isComposite = false;
					String data = "";

					// These field types keep their text in mData, not in mValue.
					if (field.mType == 1 || field.mType == 3
							|| field.mType == 100) {
						isComposite = true;

						// This takes the first valid entry of mData[0..12] as the text to protect.
						// It stays "" when none is valid.
						for (int k = 0; k < 13; k++) {
							if (StringUtil.isValid(data) == false)
								data = StringUtil.filterNull(field.mData[k]);
						}
					} else {
						data = StringUtil.filterNull(field.mValue);
					}

					int resultProtect = 0, valueType = 0;
					boolean isExportLicense = ProtectionUtil
							.checkLicense(context);

					if (isExportLicense == false && isForPriceCard == false) {
						// The buffer is one char longer than the text. Index 0 receives the value
						// type and the text starts at index 1. For "Tom", the buffer holds 4 chars
						// and the value is read from offset 1 with length 3.
						char[] bufValue = new char[data.length() + 1];

						String root_path = FileManager.PRIVATE_ROOT_PATH;

						if (AppPreferenceManager.getInstance()
								.getActivationMode(context) == 1) {
							String account = AppPreferenceManager.getInstance()
									.getActivationAccount(context);
							account = account.toUpperCase();

							resultProtect = JNISDK_LITE.ExportFieldEx2(
									root_path.getBytes(),
									account.toCharArray(),
									data.toCharArray(), bufValue,
									VersionManager.getLiteLanguage(context));

							if (isComposite == false)
								field.mValue = String.valueOf(bufValue, 1,
										data.length());

							// valueType is set only in activation mode 1. Otherwise it stays 0 and
							// the field is inserted with its text unchanged.
							valueType = (short) bufValue[0];
							// Value types 1 and 3 are stored like plain ones.
							if (valueType == 1 || valueType == 3)
								valueType = 0;
						}
					}

					// Encode successful
					if (resultProtect >= 0 && valueType == 0) {
						switch (fieldType) {
						case 1:
							updateDisplayNameByNameField(context, card, field,
									field.mIsMain);
							field.mID = ++maxCardFieldID;
							field.mSyncData[0] = card.mID + sequence;
							sequence++;
							cardFieldsList.add(field);
							if (insertField(field) == false)
								isSuccess = false;
							break;

						case 100: {
							if (field.mIsMain)
								updateDisplayCompanyByOrganizationField(
										context, card, field);
							// The key is the card ID joined with the field order, so card "C7" at
							// order 1 gives "C71". It is written to mData[10] of all three child
							// rows to tie them to one composite field.
							String refKey = card.mID
									+ String.valueOf(field.mOrder);

							// The organization part of the field.
							CardFieldModel organizationField = new CardFieldModel();
							organizationField.mCardID = card.mID;
							organizationField.mID = maxCardFieldID + 1;
							organizationField.mSource = field.mSource;
							organizationField.mType = 2;
							organizationField.mOrder = field.mOrder;
							organizationField.mIsMain = field.mIsMain;
							organizationField.mRect = field.mRect;
							organizationField.mValue = field.mData[1];
							organizationField.mData[0] = field.mData[2];
							organizationField.mData[10] = refKey;
							organizationField.mValueType = 4;
							// A sync ID is the card ID string with the running sequence appended,
							// so "C7" at sequence 2 gives "C72". A composite field uses three
							// sequence values, one per child row.
							field.mSyncData[0] = card.mID + sequence;
							sequence++;
							organizationField.mSyncData[0] = field.mSyncData[0];
							if (insertField(organizationField) == false)
								isSuccess = false;
							// The composite field keeps its child row IDs as strings: organization
							// in mData[0], department in mData[3] and job title in mData[5].
							field.mData[0] = String.valueOf(organizationField.mID);

							// The department part of the field.
							CardFieldModel departmentField = new CardFieldModel();
							departmentField.mCardID = card.mID;
							departmentField.mID = maxCardFieldID + 2;
							departmentField.mSource = field.mSource;
							departmentField.mType = 4;
							departmentField.mOrder = field.mOrder;
							departmentField.mIsMain = field.mIsMain;
							departmentField.mRect = field.mDepartmentRect;
							departmentField.mValue = field.mData[4];
							departmentField.mData[10] = refKey;
							departmentField.mValueType = 1;
							field.mSyncData[1] = card.mID + sequence;
							sequence++;
							departmentField.mSyncData[0] = field.mSyncData[1];
							if (insertField(departmentField) == false)
								isSuccess = false;
							field.mData[3] = String.valueOf(departmentField.mID);

							// The job title part of the field.
							CardFieldModel jobTitleField = new CardFieldModel();
							jobTitleField.mCardID = card.mID;
							// Only this step advances maxCardFieldID, by three. The organization,
							// department and job title rows get max+1, max+2 and max+3, so a max
							// of 40 yields 41, 42 and 43 and leaves the max at 43. The composite
							// field gets no new ID of its own.
							maxCardFieldID = maxCardFieldID + 3;
							jobTitleField.mID = maxCardFieldID;
							jobTitleField.mSource = field.mSource;
							jobTitleField.mType = 5;
							jobTitleField.mOrder = field.mOrder;
							jobTitleField.mIsMain = field.mIsMain;
							jobTitleField.mRect = field.mJobTitleRect;
							jobTitleField.mValue = field.mData[6];
							jobTitleField.mData[10] = refKey;
							jobTitleField.mValueType = 1;
							field.mSyncData[2] = card.mID + sequence;
							sequence++;
							jobTitleField.mSyncData[0] = field.mSyncData[2];
							if (insertField(jobTitleField) == false)
								isSuccess = false;
							cardFieldsList.add(field);
							field.mData[5] = String.valueOf(jobTitleField.mID);
							break;
						}

						// The display address, GPS and Reserved fields set here are overwritten
						// after the loop from list 4.
						case 3:
							if (field.mIsMain) {
								card.mDisplayAddress = CardModelManager
										.getMapSearchableAddress(field.mData);
								card.mDisplayGPS = String.valueOf(0);
								card.mReserved1 = String.valueOf(0);
								card.mReserved2 = field.mData[5];
							}
							field.mID = ++maxCardFieldID;
							field.mSyncData[0] = card.mID + sequence;
							sequence++;
							cardFieldsList.add(field);
							if (insertField(field) == false)
								isSuccess = false;
							break;

						// These fields are dropped. They are not inserted and use no ID or
						// sequence.
						case 105:
							continue;

						// These fields are inserted directly, with no sync data and no batch
						// entry. Only a "[ppext1]" value, matched case-insensitively, counts as
						// the card's extension field. Such a field gets a new ID only if its ID is
						// -1.
						case 102:

							if (field.mData[0].compareToIgnoreCase("[ppext1]") == 0) {
								for (GroupModel group : card.mGroups) {
									if (group.mID == 2)
										continue;
								}

								if (field.mID == -1)
									field.mID = ++maxCardFieldID;

								if (insertField(field) == false)
									isSuccess = false;
								bExtFieldFound = true;
							} else {
								if (insertField(field) == false)
									isSuccess = false;
							}
							continue;

						// This field type is stored as type 10, subtype 1001, and is not added to
						// the batch list.
						case 104:
							field.mID = ++maxCardFieldID;
							field.mType = 10;
							field.mSubtype = 1001;
							field.mSyncData[0] = card.mID + sequence;
							boolean isInserted = insertField(field);
							sequence++;
							if (isInserted == false)
								isSuccess = false;
							break;
						default:
							field.mID = ++maxCardFieldID;
							field.mSyncData[0] = card.mID + sequence;
							sequence++;

							// Apart from name, address and composite fields, only these field
							// types go into the batch list.
							if (fieldType == 7
									|| fieldType == 14
									|| fieldType == 9
									|| fieldType == 6
									|| fieldType == 8) {
								cardFieldsList.add(field);
							}

							if (insertField(field) == false)
								isSuccess = false;
							break;
						}// end of switch fieldType
					}
				}
			}

			// Every card ends up with one "[ppext1]" extension row, created here if the fields had
			// none.
			if (bExtFieldFound == false) {
				CardFieldModel field = new CardFieldModel();
				field.mCardID = card.mID;
				field.mID = ++maxCardFieldID;
				field.mSource = 0;
				field.mType = 102;
				field.mOrder = 0;
				field.mIsMain = true;
				field.mValueType = 1;
				field.mData[0] = "[ppext1]";
				if (insertField(field) == false)
					isSuccess = false;
			}

			// Update the columns of display name, first name and last name in
			// the table of card.
			if (card.mNormalizedFields.get(0).size() > 0) {
				// The first name field supplies first name (mData[1]), middle name (mData[2]) and
				// last name (mData[3]).
				card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
				card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
				card.mDisplayName = CardModelManager.getCombinedFullName(
						context,
						card.mFirstName,
						card.mNormalizedFields.get(0).get(0).mData[2],
						card.mLastName);
			} else {
				card.mDisplayName = "";
				card.mFirstName = "";
				card.mLastName = "";

				card.mFirstNameSectionTitle = "";
				card.mLastNameSectionTitle = "";
			}

			// Update the display company and the display job title in the table
			// of card.
			if (card.mNormalizedFields.get(3).size() > 0) {
				card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
				card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
			} else {
				card.mDisplayCompany = "";
				card.mDisplayJobTitle = "";
				card.mCompanySectionTitle = "";
			}

			// Update the display address and the display gps in the table of
			// card.
			if (card.mNormalizedFields.get(4).size() > 0) {
				CardFieldModel mainAddressField = card.mNormalizedFields.get(4)
						.get(0);
				card.mDisplayAddress = CardModelManager
						.getMapSearchableAddress(mainAddressField.mData);
				card.mReserved2 = mainAddressField.mData[5];
			} else {
				card.mDisplayAddress = "";
				card.mReserved2 = "";
			}
			// GPS and Reserved1 always restart at "0" on insert. updateGPSOfCard sets them later.
			card.mDisplayGPS = String.valueOf(0);
			card.mReserved1 = String.valueOf(0);

			card.mModifiedTime = DateTimeUtil.convertUnixTimeToString(
					DateTimeUtil.getCurrentUnixTime(),
					"yyyy-MM-dd'T'HH:mm:ss'Z'");

			// An existing creation time is kept, so a card reinserted by updateCompletedCard keeps
			// its original one.
			if (card.mCreatedTime == null || card.mCreatedTime.length() == 0)
				card.mCreatedTime = card.mModifiedTime;

			if (isForPriceCard == false
					&& ProtectionUtil.checkLicense(context) == false) {
				String data = "ZenveTia";
				char[] bufValue = new char[data.length() + 1];

				String root_path = FileManager.PRIVATE_ROOT_PATH;

				if (AppPreferenceManager.getInstance().getActivationMode(
						context) == 1) {
					String account = AppPreferenceManager.getInstance()
							.getActivationAccount(context);
					account = account.toUpperCase();

					JNISDK_LITE.ExportFieldEx2(
							root_path.getBytes(), account.toCharArray(),
							data.toCharArray(), bufValue,
							VersionManager.getLiteLanguage(context));
				} else {
					int mode = 1;

					if (isAlternate == true)
						mode = 2;

					// iapAccount is dereferenced here, so the account lookup must not return null
					// on this path.
					JNISDK_LITE.Protection(root_path.getBytes(),
							iapAccount.getBytes(), language, data.toCharArray(),
							data.length(), card.mEncodedID.toCharArray(),
							card.mEncodedID.length(), bufValue, mode);
				}
			}

			// Insert the other business card information
			ContentValues values = new ContentValues();

			values.put("CardID", card.mID);
			values.put("DisplayName", card.mDisplayName);
			values.put("FirstName", card.mFirstName);
			values.put("LastName", card.mLastName);
			values.put("DisplayCompany", card.mDisplayCompany);
			values.put("DisplayAddress", card.mDisplayAddress);
			values.put("DisplayGPS", card.mDisplayGPS);
			values.put("FirstNameSectionTitle",
					card.mFirstNameSectionTitle);
			values.put("LastNameSectionTitle",
					card.mLastNameSectionTitle);
			values.put("CompanySectionTitle",
					card.mCompanySectionTitle);
			values.put("CreateTime", card.mCreatedTime);
			values.put("ModifiedTime", card.mModifiedTime);
			values.put("RecognizedTime", card.mRecognizedTime);
			values.put("FrontRecogLang",
					card.mFrontRecognizedLang);
			values.put("RearRecogLang",
					card.mRearRecognizedLang);
			values.put("LastAction", Integer.valueOf(card.mLastAction));
			values.put("LastActionTime",
					card.mLastActionTime);
			values.put("DisplayJobTitle",
					card.mDisplayJobTitle);
			values.put("RawContactID", card.mRawContactID);
			values.put("Reserved1", card.mReserved1);
			values.put("Reserved2", card.mReserved2);

			// WCCard holds one row per card and group pair. The same values are reused with only
			// GroupID changed for each group.
			if (card.mGroups != null && card.mGroups.size() > 0) {
				for (GroupModel group : card.mGroups) {
					// Insert the card group into database.
					values.put("GroupID", Integer.valueOf(group.mID));
					// insert returns a row ID or -1; any value of 0 or below is counted as a
					// failure here.
					if (mSQL.insert("WCCard", null, values) <= 0)
						isSuccess = false;

					// Group 2 also gets a Favorites entry if the card has none.
					if (group.mID == 2)
						insertFavoritePrefIfNotExist(card.mID);
				}
			} else {
				// Create the new card with the default group.
				values.put("GroupID", Integer.valueOf(100));
				if (mSQL.insert("WCCard", null, values) <= 0)
					isSuccess = false;
			}

			// Batch rows are written after the card rows, and their outcome does not affect the
			// returned result.
			Batch.insertBatchCardField(cardFieldsList);

			return isSuccess;
		}

		return false;
	}

	/**
	 * Returns true if any rows were removed from WCCardField, WCCard or Favorites. The batch table
	 * deletes do not affect the result.
	 */
	public static boolean deleteCompletedCard(String cardID) {
		boolean result = false;

		if (mSQL != null) {
			String[] whereArgs = new String[] { String.valueOf(cardID) };

			// Delete the card field information
			if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
				result = true;

			// Delete the card information
			if (mSQL.delete("WCCard", "CardID=?", whereArgs) > 0)
				result = true;

			if (mSQL.delete("Favorites", "CardID=?", whereArgs) > 0)
				result = true;

			mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);

			mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);
		}

		return result;
	}

	// Update the GPS of the business card.
	public static boolean updateGPSOfCard(String cardID, int displayGpsFlag,
			String gps) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();

			// Flag 1 writes the DisplayGPS column; any other value writes Reserved1.
			if (displayGpsFlag == 1)
				values.put("DisplayGPS", gps);
			else
				values.put("Reserved1", gps);

			if (mSQL.update("WCCard", values, "CardID=?",
					new String[] { String.valueOf(cardID) }) > 0)
				return true;
		}

		return false;
	}

	/**
	 * The card is rebuilt by deleting all its rows and inserting it again with isForPriceCard
	 * true, so neither ID encoding nor field protection runs. Returns true if the reinsert
	 * succeeded, otherwise whether anything was deleted.
	 */
	public static boolean updateCompletedCard(Context context, CardModel card) {
		if (mSQL != null) {
			String[] whereArgs = new String[] { String.valueOf(card.mID) };

			boolean result = mSQL.delete("WCCardField", "CardID=?",
					whereArgs) > 0;

			if (mSQL.delete("WCCard", "CardID=?", whereArgs) > 0)
				result = true;

			mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);

			mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);

			if (insertCompletedCard(context, card, false, false, true))
				return true;

			return result;
		}

		return false;
	}

	/**
	 * Adds a single card row to one group. Returns false without inserting if the group does not
	 * exist.
	 */
	private static boolean insertCard(CardModel card, int groupID) {
		if (mSQL != null) {
			Group group = DBManager.mGroup;
			if (group.queryGroupExist(groupID) == false)
				return false;

			ContentValues values = new ContentValues();

			values.put("CardID", card.mID);
			values.put("GroupID", Integer.valueOf(groupID));
			values.put("DisplayName", card.mDisplayName);
			values.put("FirstName", card.mFirstName);
			values.put("LastName", card.mLastName);
			values.put("DisplayCompany", card.mDisplayCompany);
			values.put("DisplayAddress", card.mDisplayAddress);
			values.put("DisplayGPS", card.mDisplayGPS);
			values.put("FirstNameSectionTitle",
					card.mFirstNameSectionTitle);
			values.put("LastNameSectionTitle",
					card.mLastNameSectionTitle);
			values.put("CompanySectionTitle",
					card.mCompanySectionTitle);
			values.put("CreateTime", card.mCreatedTime);
			values.put("ModifiedTime", card.mModifiedTime);
			values.put("RecognizedTime", card.mRecognizedTime);
			values.put("FrontRecogLang",
					card.mFrontRecognizedLang);
			values.put("RearRecogLang",
					card.mRearRecognizedLang);
			values.put("LastAction", Integer.valueOf(card.mLastAction));
			values.put("LastActionTime",
					card.mLastActionTime);
			values.put("DisplayJobTitle",
					card.mDisplayJobTitle);
			values.put("RawContactID", card.mRawContactID);
			values.put("Reserved1", card.mReserved1);
			values.put("Reserved2", card.mReserved2);

			if (mSQL.insert("WCCard", null, values) >= 0)
				return true;
		}

		return false;
	}

	/**
	 * A new favorite is appended after the current highest order with PrefAction 0. Returns false
	 * if the card is already a favorite or the query gave no cursor.
	 */
	public static boolean insertFavoritePrefIfNotExist(String cardID) {
		boolean result = false;

		if (mSQL != null) {
			Cursor cursor = mSQL.rawQuery(
					"SELECT * FROM Favorites WHERE CardID=?",
					new String[] { String.valueOf(cardID) });
			if (cursor != null) {
				if (cursor.moveToFirst() == false) {
					// Insert the favorite entry
					ContentValues values = new ContentValues();

					values.put("CardID", cardID);
					values.put("FavoritesOrder",
							Integer.valueOf(getMaxFavoritesOrder() + 1));
					values.put("PrefAction", Integer.valueOf(0));

					if (mSQL.insert("Favorites", null, values) >= 0)
						result = true;
				}

				cursor.close();
			}
		}

		return result;
	}

	public static boolean updateFavoritePref(String cardID, int prefAction) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();
			values.put("PrefAction", Integer.valueOf(prefAction));

			if (mSQL.update("Favorites", values, "CardID=?",
					new String[] { String.valueOf(cardID) }) > 0)
				return true;
		}

		return false;
	}

	public static boolean deleteFavoritePref(String cardID) {
		if (mSQL != null) {
			if (mSQL.delete("Favorites", "CardID=?",
					new String[] { String.valueOf(cardID) }) > 0)
				return true;
		}

		return false;
	}

	/**
	 * Adds card rows only for groups the card is not yet in. An empty group list inserts nothing
	 * and returns true.
	 */
	public static boolean insertCard(CardModel card,
			ArrayList<GroupModel> groups) {
		if (mSQL != null) {
			Card database = DBManager.mCard;
			ArrayList<GroupModel> existedGroupList = database
					.queryGroupsOfCard(card.mID);

			ContentValues values = new ContentValues();

			values.put("CardID", card.mID);
			values.put("DisplayName", card.mDisplayName);
			values.put("FirstName", card.mFirstName);
			values.put("LastName", card.mLastName);
			values.put("DisplayCompany", card.mDisplayCompany);
			values.put("DisplayAddress", card.mDisplayAddress);
			values.put("DisplayGPS", card.mDisplayGPS);
			values.put("FirstNameSectionTitle",
					card.mFirstNameSectionTitle);
			values.put("LastNameSectionTitle",
					card.mLastNameSectionTitle);
			values.put("CompanySectionTitle",
					card.mCompanySectionTitle);
			values.put("CreateTime", card.mCreatedTime);
			values.put("ModifiedTime", card.mModifiedTime);
			values.put("RecognizedTime", card.mRecognizedTime);
			values.put("FrontRecogLang",
					card.mFrontRecognizedLang);
			values.put("RearRecogLang",
					card.mRearRecognizedLang);
			values.put("LastAction", Integer.valueOf(card.mLastAction));
			values.put("LastActionTime",
					card.mLastActionTime);
			values.put("DisplayJobTitle",
					card.mDisplayJobTitle);
			values.put("RawContactID", card.mRawContactID);
			values.put("Reserved1", card.mReserved1);
			values.put("Reserved2", card.mReserved2);

			boolean isSuccess = true;

			// Insert the card groups that the card is not in yet.
			for (GroupModel group : groups) {
				boolean isMatched = false;

				for (GroupModel existedGroup : existedGroupList) {
					if (existedGroup.mID == group.mID) {
						isMatched = true;
						break;
					}
				}

				if (isMatched)
					continue;

				values.put("GroupID", Integer.valueOf(group.mID));
				if (mSQL.insert("WCCard", null, values) < 0)
					isSuccess = false;
			}

			return isSuccess;
		}

		return false;
	}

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
                        if (subtypes == null || subtypes.length == 0) {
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
                        if (subtypes == null || subtypes.length == 0) {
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

	// ---------------------------------------------------------
	/**
	 * Insert a note field for the card into WCCardField. The new field gets
	 * the ID max+1.
	 * 
	 * @param cardID
	 *            id of the card the note belongs to
	 * @param strCardNote
	 *            text of the note
	 * @return true if insert successfully, otherwise return false
	 */
	public static boolean insertCardNote(String cardID, String strCardNote) {
		if (mSQL != null) {

			CardFieldModel cardField = new CardFieldModel();
			cardField.mCardID = cardID;
			// The ID is one above the current maximum. For example, a maximum of 41 gives 42. No
			// insert may come between reading the maximum and inserting.
			cardField.mID = getMaxFieldID() + 1;
			cardField.mSource = 0;
			cardField.mType = 11;
			cardField.mOrder = 0;
			cardField.mIsMain = true;
			cardField.mValue = strCardNote;
			return insertField(cardField);
		}
		return false;
	}

	// update card's modified time to current time.
	// ---------------------------------------------------------
	public static boolean updateCardModifiedTime(String cardID) {
		// The T and Z are quoted, so they appear as literal characters in the stored text.
		String nowTime = DateTimeUtil.convertUnixTimeToString(
				DateTimeUtil.getCurrentUnixTime(),
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		return updateCardModifiedTime(cardID, nowTime);
	}

	// update card's modified time.
	// ---------------------------------------------------------
	public static boolean updateCardModifiedTime(String cardID, String modified) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();
			values.put("ModifiedTime", modified);
			int result = mSQL.update("WCCard", values, "CardID=?",
					new String[] { String.valueOf(cardID) });
			// The result is false both when there is no database and when no row has this CardID.
			if (result > 0) {
				return true;
			}
		}

		return false;
	}

	// update card's recognized language.
	// ---------------------------------------------------------
	public static boolean updateCardRecognizedLang(String cardID,
			String frontRecogLang, String rearRecogLang) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();
			if (StringUtil.isValid(frontRecogLang))
				values.put("FrontRecogLang", frontRecogLang);
			if (StringUtil.isValid(rearRecogLang))
				values.put("RearRecogLang", rearRecogLang);

			// Invalid languages are left unchanged. When both are invalid nothing is written and
			// the result is false.
			if (values.size() > 0) {
				int result = mSQL.update("WCCard", values, "CardID=?",
						new String[] { String.valueOf(cardID) });
				if (result > 0) {
					return true;
				}
			}
		}

		return false;
	}

	// update card's contact raw id.
	// ---------------------------------------------------------
	public static boolean updateCardRawContactID(String cardID, String rawcontactid) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();
			values.put("RawContactID", rawcontactid);
			int result = mSQL.update("WCCard", values, "CardID=?",
					new String[] { String.valueOf(cardID) });
			if (result > 0) {
				return true;
			}
		}

		return false;
	}

	// ---------------------------------------------------------
	public static boolean updateLastAction(String cardID, int action) {
		if (mSQL != null) {
			ContentValues values = new ContentValues();

			// The action and its time are written in one update, so they always change together.
			values.put("LastAction", action);
			values.put(
					"LastActionTime",
					DateTimeUtil.convertUnixTimeToString(
							DateTimeUtil.getCurrentUnixTime(),
							"yyyy-MM-dd'T'HH:mm:ss'Z'"));

			int result = mSQL.update("WCCard", values, "CardID=?",
					new String[] { String.valueOf(cardID) });
			if (result > 0) {
				return true;
			}
		}

		return false;
	}

	public static String getCardId(final String strGoogleId, final String strRawId) {
		if (mSQL != null) {
			String strCardID = "";
			String strSQL;

			// Google id is given: match on its last path segment first
			if (!strGoogleId.equals("")) {
				strSQL = "SELECT CardID FROM GoogleContactSync WHERE GoogleID = ? OR GoogleID LIKE ?";
				// Matches on the last path segment of the Google id. For example, "a/b/c" matches
				// a GoogleID that is "c" or ends in "/c". An id without "/" is used whole.
				Cursor cursor = mSQL.rawQuery(strSQL, new String[] { strGoogleId.split("/")[strGoogleId.split("/").length - 1], "%/"
						+ strGoogleId.split("/")[strGoogleId.split("/").length - 1] });

				if (cursor.moveToNext()) {
					strCardID = cursor.getString(0);
					cursor.close();
					return strCardID;
				}
				cursor.close();
				// When the Google id finds nothing, the raw contact id is tried as a fallback.
				strSQL = "SELECT CardID FROM GoogleContactSync WHERE ContactsRawId=?";
				Cursor cursor2 = mSQL.rawQuery(strSQL, new String[] { strRawId });

				if (cursor2.moveToNext()) {
					strCardID = cursor2.getString(0);
					cursor2.close();
					return strCardID;
				}
				cursor2.close();

			} else {
				strSQL = "SELECT CardID FROM GoogleContactSync WHERE ContactsRawId=?";

				Cursor cursor = mSQL.rawQuery(strSQL, new String[] { strRawId });
				if (cursor.moveToNext()) {
					strCardID = cursor.getString(0);
					cursor.close();
					return strCardID;
				}
				cursor.close();
			}
		}
		// An empty string means there is no database or no matching row.
		return "";
	}

	/**
	 * Collects cards that share a name field value (case-insensitive) and groups them. Only cards
	 * with a non-empty first or last name are kept. One card can appear several times, once per
	 * matching name field row. Returns an empty list when there is no database.
	 */
	public static ArrayList<ArrayList<CardModel>> queryDuplicatedNameCardList(Context context) {
		Log.i("ZenveTia", "queryDuplicatedNameCardList Start");
		ArrayList<ArrayList<CardModel>> result = new ArrayList<ArrayList<CardModel>>();
		if (mSQL != null) {
			// name fields whose value occurs more than once (case-insensitive)
			Cursor cursor = mSQL.rawQuery(
					"SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in (SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC",
					null);
			int nameCount;
			int nameSize;
			if (cursor != null) {
				// nameCount is the number of matching field rows. nameSize is the number of kept
				// cards, or -1 when the query returned nothing. The -1 values for NoName and Other
				// in the logs mark counts this method does not compute.
				nameCount = cursor.getCount();
				if (nameCount > 0) {
					ArrayList<CardModel> nameCards = new ArrayList<CardModel>();
					while (cursor.moveToNext()) {
						String cardID = getStringByColumnName(cursor, "CardID");
						String fullName = CardModelManager.getCombinedFullName(context,
								getStringByColumnName(cursor, "Data2"), "",
								getStringByColumnName(cursor, "Data4"));
						Cursor cardCursor = mSQL.rawQuery(
								"SELECT DISTINCT * FROM WCCard WHERE CardID=?",
								new String[] { String.valueOf(cardID) });
						if (cardCursor != null) {
							if (cardCursor.moveToNext()) {
								CardModel card = queryCardForCheckingDuplication(context, cardCursor, false);
								if (card != null && (card.mLastName != null && card.mLastName.length() != 0
										|| card.mFirstName != null && card.mFirstName.length() != 0)) {
									card.mDisplayName = fullName;
									nameCards.add(card);
								}
							}
							cardCursor.close();
						}
					}
					nameSize = nameCards.size();
					if (nameCards.size() > 1) {
						// order by display name, cards without a name last
						Collections.sort(nameCards, new Comparator<CardModel>() {
							@Override
							public int compare(CardModel lhs, CardModel rhs) {
								if (lhs == rhs) {
									return 0;
								}
								if (lhs == null && rhs != null) {
									if (rhs.mDisplayName != null && rhs.mDisplayName.length() != 0) {
										return 1;
									}
									return 0;
								}
								if (rhs == null && lhs != null) {
									if (lhs.mDisplayName != null && lhs.mDisplayName.length() != 0) {
										return -1;
									}
									return 0;
								}
								if (lhs != null && (lhs.mDisplayName == null || lhs.mDisplayName.length() == 0)) {
									lhs.mDisplayName = "";
									if (rhs != null
											&& (rhs.mDisplayName == null || rhs.mDisplayName.length() == 0)) {
										rhs.mDisplayName = "";
										return 0;
									}
									return 1;
								}
								if (rhs != null && (rhs.mDisplayName == null || rhs.mDisplayName.length() == 0)) {
									rhs.mDisplayName = "";
									return -1;
								}
								return lhs.mDisplayName.compareToIgnoreCase(rhs.mDisplayName);
							}
						});
						int groupStart = 0;
						int next;
						// i is the last index of a run of equal names (compared
						// case-insensitively). For names A, A, B, the break between 1 and 2 closes
						// the group starting at groupStart. The test i - groupStart > 0 skips
						// groups holding a single card.
						for (int i = 0; i < nameCards.size() - 1; i = next) {
							CardModel card = nameCards.get(i);
							next = i + 1;
							CardModel nextCard = nameCards.get(next);
							if ((card.mDisplayName.compareToIgnoreCase(nextCard.mDisplayName) != 0
									|| i == nameCards.size() - 2) && i - groupStart > 0) {
								// within a group of equal names: more name fields first
								Collections.sort(nameCards.subList(groupStart, next), new Comparator<CardModel>() {
									@Override
									public int compare(CardModel lhs, CardModel rhs) {
										int size = lhs.mNormalizedFields.get(0).size();
										return rhs.mNormalizedFields.get(0).size() - size;
									}
								});
								// runs with the same number of name fields are ordered by card ID
								int runEnd = groupStart + 1;
								int runStart = groupStart;
								int j;
								// Walks the group and splits it into runs with the same number of
								// index-0 fields. Each run of two or more is ordered by ascending
								// card ID, compared case-insensitively.
								for (; groupStart < i; groupStart = j) {
									CardModel current = nameCards.get(groupStart);
									j = groupStart + 1;
									CardModel following = nameCards.get(j);
									if (current.mNormalizedFields.get(0).size() != following.mNormalizedFields.get(0).size()) {
										if (runEnd - runStart > 1) {
											Collections.sort(nameCards.subList(runStart, runEnd), new Comparator<CardModel>() {
												@Override
												public int compare(CardModel lhs, CardModel rhs) {
													if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
														return 1;
													}
													return -1;
												}
											});
										}
										runStart = runEnd;
										runEnd++;
									} else {
										runEnd++;
										if (groupStart == i - 1) {
											Collections.sort(nameCards.subList(runStart, runEnd), new Comparator<CardModel>() {
												@Override
												public int compare(CardModel lhs, CardModel rhs) {
													if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
														return 1;
													}
													return -1;
												}
											});
										}
									}
								}
								groupStart = next;
							}
						}
						duplicateNameCards(nameCards, result);
					}
				} else {
					nameSize = -1;
				}
				cursor.close();
			} else {
				nameSize = -1;
				nameCount = -1;
			}
			Log.i("ZenveTia",
					String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]",
							Integer.valueOf(nameCount), Integer.valueOf(-1)));
			Log.i("ZenveTia",
					String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]",
							Integer.valueOf(nameSize), Integer.valueOf(-1), Integer.valueOf(-1)));
		}
		return result;
	}

	/**
	 * Does the same as queryDuplicatedNameCardList, then also groups cards that have neither a
	 * first nor a last name. Those go into one list when they have index 1 or 2 fields, or an
	 * index-3 field with a non-empty part 1. All other such cards go into a second list.
	 */
	public static ArrayList<ArrayList<CardModel>> queryDuplicatedCardList(Context context) {
		Log.i("ZenveTia", "queryDuplicatedCardList");
		ArrayList<ArrayList<CardModel>> result = new ArrayList<ArrayList<CardModel>>();
		if (mSQL != null) {
			ArrayList<CardModel> contactCards = new ArrayList<CardModel>();
			// name fields whose value occurs more than once (case-insensitive)
			Cursor cursor = mSQL.rawQuery(
					"SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in (SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC",
					null);
			int nameCount;
			int nameSize;
			if (cursor != null) {
				nameCount = cursor.getCount();
				if (nameCount > 0) {
					ArrayList<CardModel> nameCards = new ArrayList<CardModel>();
					while (cursor.moveToNext()) {
						String cardID = getStringByColumnName(cursor, "CardID");
						String fullName = CardModelManager.getCombinedFullName(context,
								getStringByColumnName(cursor, "Data2"), "",
								getStringByColumnName(cursor, "Data4"));
						Cursor cardCursor = mSQL.rawQuery(
								"SELECT DISTINCT * FROM WCCard WHERE CardID=?",
								new String[] { String.valueOf(cardID) });
						if (cardCursor != null) {
							if (cardCursor.moveToNext()) {
								CardModel card = queryCardForCheckingDuplication(context, cardCursor, false);
								if (card != null && (card.mLastName != null && card.mLastName.length() != 0
										|| card.mFirstName != null && card.mFirstName.length() != 0)) {
									card.mDisplayName = fullName;
									nameCards.add(card);
								}
							}
							cardCursor.close();
						}
					}
					nameSize = nameCards.size();
					if (nameCards.size() > 1) {
						// order by display name, cards without a name last
						Collections.sort(nameCards, new Comparator<CardModel>() {
							@Override
							public int compare(CardModel lhs, CardModel rhs) {
								if (lhs == rhs) {
									return 0;
								}
								if (lhs == null && rhs != null) {
									if (rhs.mDisplayName != null && rhs.mDisplayName.length() != 0) {
										return 1;
									}
									return 0;
								}
								if (rhs == null && lhs != null) {
									if (lhs.mDisplayName != null && lhs.mDisplayName.length() != 0) {
										return -1;
									}
									return 0;
								}
								if (lhs != null && (lhs.mDisplayName == null || lhs.mDisplayName.length() == 0)) {
									lhs.mDisplayName = "";
									if (rhs != null
											&& (rhs.mDisplayName == null || rhs.mDisplayName.length() == 0)) {
										rhs.mDisplayName = "";
										return 0;
									}
									return 1;
								}
								if (rhs != null && (rhs.mDisplayName == null || rhs.mDisplayName.length() == 0)) {
									rhs.mDisplayName = "";
									return -1;
								}
								return lhs.mDisplayName.compareToIgnoreCase(rhs.mDisplayName);
							}
						});
						int groupStart = 0;
						int next;
						for (int i = 0; i < nameCards.size() - 1; i = next) {
							CardModel card = nameCards.get(i);
							next = i + 1;
							CardModel nextCard = nameCards.get(next);
							if ((card.mDisplayName.compareToIgnoreCase(nextCard.mDisplayName) != 0
									|| i == nameCards.size() - 2) && i - groupStart > 0) {
								// within a group of equal names: more name fields first
								Collections.sort(nameCards.subList(groupStart, next), new Comparator<CardModel>() {
									@Override
									public int compare(CardModel lhs, CardModel rhs) {
										int size = lhs.mNormalizedFields.get(0).size();
										return rhs.mNormalizedFields.get(0).size() - size;
									}
								});
								// runs with the same number of name fields are ordered by card ID
								int runEnd = groupStart + 1;
								int runStart = groupStart;
								int j;
								for (; groupStart < i; groupStart = j) {
									CardModel current = nameCards.get(groupStart);
									j = groupStart + 1;
									CardModel following = nameCards.get(j);
									if (current.mNormalizedFields.get(0).size() != following.mNormalizedFields.get(0).size()) {
										if (runEnd - runStart > 1) {
											Collections.sort(nameCards.subList(runStart, runEnd), new Comparator<CardModel>() {
												@Override
												public int compare(CardModel lhs, CardModel rhs) {
													if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
														return 1;
													}
													return -1;
												}
											});
										}
										runStart = runEnd;
										runEnd++;
									} else {
										runEnd++;
										if (groupStart == i - 1) {
											Collections.sort(nameCards.subList(runStart, runEnd), new Comparator<CardModel>() {
												@Override
												public int compare(CardModel lhs, CardModel rhs) {
													if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
														return 1;
													}
													return -1;
												}
											});
										}
									}
								}
								groupStart = next;
							}
						}
						duplicateCards(nameCards, result);
					}
				} else {
					nameSize = -1;
				}
				cursor.close();
			} else {
				nameCount = -1;
				nameSize = -1;
			}

			// cards without first and last name
			Cursor noNameCursor = mSQL.rawQuery(
					"SELECT DISTINCT CardID,DisplayName,FirstName,LastName,DisplayCompany,CreateTime,ModifiedTime FROM WCCard WHERE (FirstName IS NULL AND LastName IS NULL) OR (length(FirstName)==0 AND length(LastName)==0) ORDER BY CreateTime",
					null);
			int otherSize;
			int noNameSize;
			int noNameCount;
			if (noNameCursor != null) {
				noNameCount = noNameCursor.getCount();
				if (noNameCount > 0) {
					ArrayList<CardModel> otherCards = new ArrayList<CardModel>();
					while (noNameCursor.moveToNext()) {
						CardModel card = queryCardForCheckingDuplication(context, noNameCursor, true);
						if (card != null) {
							if (card.mNormalizedFields.get(2).size() > 0 || card.mNormalizedFields.get(1).size() > 0) {
								contactCards.add(card);
							} else if (card.mNormalizedFields.get(3).size() > 0) {
								boolean bHasValue = false;
								for (CardFieldModel field : card.mNormalizedFields.get(3)) {
									String value = field.mData[1];
									if (value != null && value.length() > 0) {
										bHasValue = true;
										break;
									}
								}
								if (bHasValue) {
									contactCards.add(card);
								} else {
									otherCards.add(card);
								}
							} else {
								otherCards.add(card);
							}
						}
					}
					// noNameSize reports the contact-like list only. Both lists are sorted by ID
					// before grouping.
					noNameSize = contactCards.size();
					if (contactCards.size() > 1) {
						Collections.sort(contactCards, new Comparator<CardModel>() {
							@Override
							public int compare(CardModel lhs, CardModel rhs) {
								if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
									return 1;
								}
								return -1;
							}
						});
						duplicateCards(contactCards, result);
					}
					otherSize = otherCards.size();
					if (otherCards.size() > 1) {
						Collections.sort(otherCards, new Comparator<CardModel>() {
							@Override
							public int compare(CardModel lhs, CardModel rhs) {
								if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0) {
									return 1;
								}
								return -1;
							}
						});
						duplicateOtherCards(otherCards, result);
					}
				} else {
					noNameSize = -1;
					otherSize = -1;
				}
				noNameCursor.close();
			} else {
				otherSize = -1;
				noNameCount = -1;
				noNameSize = -1;
			}
			Log.i("ZenveTia",
					String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]",
							Integer.valueOf(nameCount), Integer.valueOf(noNameCount)));
			Log.i("ZenveTia",
					String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]",
							Integer.valueOf(nameSize), Integer.valueOf(noNameSize), Integer.valueOf(otherSize)));
		}
		return result;
	}

	/**
	 * Consumes source, which must hold at least two cards, sorted by display name. Each pass takes
	 * the first card as pivot, moves it and its matches into a new list in result, and stops once
	 * fewer than two cards remain, since no pair is left.
	 */
	private static void duplicateNameCards(ArrayList<CardModel> source, ArrayList<ArrayList<CardModel>> result) {
		boolean bContinue = true;
		while (bContinue) {
			CardModel pivotCard = source.get(0);
			ArrayList<CardModel> group = new ArrayList<CardModel>();
			boolean bDuplicated = false;

			for (int i = 1; i < source.size(); i++) {
				boolean equalCard = false;
				CardModel checkCard = source.get(i);

				// Check Same Name
				if (pivotCard.mNormalizedFields.get(0).size() > 0) {
					// The name key wraps each name field in pipes and keeps the upper-cased parts
					// 1 and 3 tagged with their index, skipping part 2. For example, parts "Lee"
					// and "Ann" give "|1LEE3ANN|". The pipes make contains() match whole field
					// keys only.
					String strName = "|";
					for (CardFieldModel nameField : pivotCard.mNormalizedFields
							.get(0)) {

						for (int exceptionGroup = 1; exceptionGroup <= 3; exceptionGroup++) {
							if (StringUtil.isValid(nameField.mData[exceptionGroup]) && exceptionGroup != 2) {
								strName += String.valueOf(exceptionGroup)
										+ StringUtil
										.filterNull(nameField.mData[exceptionGroup])
										.toUpperCase();
							}
						}
						strName += "|";
					}

					if (strName.length() > 1) {
						// every name field of the checked card must occur in the pivot's names
						boolean bCardDuplicated = false;
						for (CardFieldModel nameField : checkCard.mNormalizedFields
								.get(0)) {
							String strCheckName = "|";
							for (int exceptionGroup = 1; exceptionGroup <= 3; exceptionGroup++) {
								if (StringUtil.isValid(nameField.mData[exceptionGroup])
										&& exceptionGroup != 2) {
									strCheckName += String.valueOf(exceptionGroup)
											+ StringUtil
											.filterNull(nameField.mData[exceptionGroup])
											.toUpperCase();
								}
							}
							strCheckName += "|";
							if (strCheckName.length() <= 1
									|| !strName.contains(strCheckName)) {
								bCardDuplicated = false;
								break;
							}
							bCardDuplicated = true;
						}
						equalCard = bCardDuplicated;
					} else {
						equalCard = false;
					}
				}

				if (equalCard) {
					boolean bFound = false;
					// A card can be listed once per matching name field row, so an entry with the
					// pivot's own ID is not a duplicate and is not added.
					if (!checkCard.mID.equalsIgnoreCase(pivotCard.mID)) {
						for (CardModel groupCard : group) {
							if (groupCard.mID.equalsIgnoreCase(checkCard.mID)) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							group.add(checkCard);
						}
						bDuplicated = true;
					}
				} else {
					// The list is sorted by display name, so a non-matching card with the same
					// name is skipped, but the first different name ends the scan for this pivot.
					if (checkCard.mDisplayName
							.compareToIgnoreCase(pivotCard.mDisplayName) == 0) {
						continue;
					} else {
						break;
					}
				}
			}
			if (bDuplicated) {
				group.add(0, pivotCard);
				result.add(group);
				for (CardModel card : group) {
					source.remove(card);
				}
				ArrayList<CardModel> arrRemove;

				// also drop further entries carrying the ID of a grouped card
				for (CardModel card : group) {
					arrRemove = new ArrayList<CardModel>();
					for (CardModel checkCard : source) {
						if (card.mID.compareToIgnoreCase(checkCard.mID) == 0) {
							arrRemove.add(checkCard);
						}
					}
					source.removeAll(arrRemove);
				}
			} else {
				// A pivot without any match is dropped, so every pass shrinks source and the loop
				// ends.
				source.remove(0);
			}
			if (source.size() <= 1) {
				bContinue = false;
			}
		}
	}

	/**
	 * Groups cards whose sorted field strings are equal, ignoring case. Each group of two or more
	 * is added to duplicateCardsList with its first card first. duplicateCards is consumed: every
	 * card is removed, and each card's mFieldString is overwritten. With fewer than two cards
	 * nothing happens.
	 */
	private static void duplicateOtherCards(ArrayList<CardModel> duplicateCards, ArrayList<ArrayList<CardModel>> duplicateCardsList) {
		if (duplicateCards.size() > 1) {
			// Build the sorted field string of each card
			for (CardModel cm : duplicateCards) {
				cm.mFieldString = sortFieldString(cm);
			}
			
			// Orders non-empty field strings case-insensitively, ahead of empty or null ones. As a
			// side effect, a null mFieldString met in a comparison becomes "".
			Collections.sort(duplicateCards, new Comparator<CardModel>() {
				public int compare(CardModel cm1, CardModel cm2) {
					int result = 0;
					
					if (cm1 == cm2) {
						result = 0;
					} else {
						if (cm1 == null && cm2 != null) {
							if (cm2.mFieldString == null || cm2.mFieldString.length() == 0) {
								result = 0;
							} else {
								result = 1;
							}
						} else if (cm2 == null && cm1 != null) {
							if (cm1.mFieldString == null || cm1.mFieldString.length() == 0) {
								result = 0;
							} else {
								result = -1;
							}
						} else if (cm1 != null && (cm1.mFieldString == null || cm1.mFieldString.length() == 0)) {
							cm1.mFieldString = "";
							if (cm2 != null && (cm2.mFieldString == null || cm2.mFieldString.length() == 0)) {
								cm2.mFieldString = "";
								result = 0;
							} else {
								result = 1;
							}
						} else if (cm2 != null && (cm2.mFieldString == null || cm2.mFieldString.length() == 0)) {
							cm2.mFieldString = "";
							result = -1;
						} else {
							result = cm1.mFieldString.compareToIgnoreCase(cm2.mFieldString);
						}
					}
					
					return result;
				}
			});
			
			// Each pass removes the first card and every card matching it, so the loop always
			// ends. A card with no match is dropped without being recorded. Cards with empty field
			// strings equal each other here.
			while (duplicateCards.size() > 0) {
				boolean duplicateOrNot = false;

				ArrayList <CardModel> duplicateCardItem = new ArrayList <CardModel>();
				CardModel model = duplicateCards.get(0);
				
				if (model == null || model.mFieldString == null) {
					for (int index = 1; index < duplicateCards.size(); ++index) {
						CardModel model2 = duplicateCards.get(index);
						if (model2 != null && model2.mFieldString == model.mFieldString) {
							duplicateOrNot = true;
							duplicateCardItem.add(model2);
						}
					}
				} else {
					for (int index = 1; index < duplicateCards.size(); ++index) {
						CardModel model2 = duplicateCards.get(index);
						if (model2 != null && model2.mFieldString != null) {
							if (model.mFieldString.equalsIgnoreCase(model2.mFieldString)) {
								duplicateOrNot = true;
								duplicateCardItem.add(model2);
							}
						}
					}
				}
				
				if (duplicateOrNot) {
					duplicateCardItem.add(0, model);
					duplicateCardsList.add(duplicateCardItem);
					
					for (CardModel sModel : duplicateCardItem) {
						duplicateCards.remove(sModel);
					}
				} else {
					duplicateCards.remove(model);
				}
			}
		}
	}
	
	/**
	 * Returns a key that does not depend on the order in which fields are stored. It collects type
	 * plus data 2, 4 and 6 from group 3, type plus subtype plus value from groups 4 to 8, and type
	 * plus value from groups 9 to 11. Empty values are skipped. The pieces are sorted and joined,
	 * so pieces "B" and "A" give "AB". A null card, or one with no values, gives "".
	 */
	public static String sortFieldString(CardModel cardModel) {
		String sortFieldString = "";
		
		if (cardModel != null) {
			ArrayList <String> sortFieldStringArray = new ArrayList <String> ();

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(3)) {
				String temp = fm.mType + fm.mData[2];
				if (fm.mData[2] != null
						&& fm.mData[2].length() > 0) {
					sortFieldStringArray.add(temp);
				}

				temp = fm.mType + fm.mData[4];
				if (fm.mData[4] != null
						&& fm.mData[4].length() > 0) {
					sortFieldStringArray.add(temp);
				}

				temp = fm.mType + fm.mData[6];
				if (fm.mData[6] != null
						&& fm.mData[6].length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(4)) {
				String temp = fm.mType + fm.mSubtype + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}
			
			for (CardFieldModel fm : cardModel.mNormalizedFields.get(5)) {
				String temp = fm.mType + fm.mSubtype + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(6)) {
				String temp = fm.mType + fm.mSubtype + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(7)) {
				String temp = fm.mType + fm.mSubtype + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}
			
			for (CardFieldModel fm : cardModel.mNormalizedFields.get(8)) {
				String temp = fm.mType + fm.mSubtype + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(9)) {
				String temp = fm.mType + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}
			
			for (CardFieldModel fm : cardModel.mNormalizedFields.get(10)) {
				String temp = fm.mType + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}

			for (CardFieldModel fm : cardModel.mNormalizedFields.get(11)) {
				String temp = fm.mType + fm.mValue;
				if (fm.mValue != null
						&& fm.mValue.length() > 0) {
					sortFieldStringArray.add(temp);
				}
			}
			
			if (sortFieldStringArray.size() > 0) {
				// This sort is ordinal and case-sensitive.
				Collections.sort(sortFieldStringArray, new Comparator<String>() {
					public int compare(String s1, String s2) {
						return s1.compareTo(s2);
					}
				});
				
				for (String s1 : sortFieldStringArray) {
					sortFieldString += s1;
				}
			}
		}
		
		return sortFieldString;
	}
	
	/**
	 * Builds a card for duplicate checking from the row the caller has already positioned cr on,
	 * plus that card's WCCardField rows. If mSQL or cr is null, the returned CardModel has nothing
	 * filled in.
	 */
	public static CardModel queryCardForCheckingDuplication(Context ctx, Cursor cr, boolean isOrganization) {
		CardModel model = new CardModel();
		
		if (mSQL != null && cr != null) {
			String cardID = "";
			
			cardID = cr.getString(cr.getColumnIndex("CardID"));

			model.mID = cardID;
			model.mDisplayName = cr.getString(cr.getColumnIndex("DisplayName"));
			model.mFirstName = cr.getString(cr.getColumnIndex("FirstName"));
			model.mLastName = cr.getString(cr.getColumnIndex("LastName"));
			model.mDisplayCompany = cr.getString(cr.getColumnIndex("DisplayCompany")); 
			model.mCreatedTime = cr.getString(cr.getColumnIndex("CreateTime"));
			model.mModifiedTime = cr.getString(cr.getColumnIndex("ModifiedTime"));

			// Falls back to a name combined from the first and last names when no display name is
			// stored.
			if (model.mDisplayName == null || model.mDisplayName.length() == 0) {
				String fullName = CardModelManager.getCombinedFullName(ctx, model.mFirstName, "", model.mLastName);
				model.mDisplayName = fullName;
			}

			ArrayList <CardFieldModel> realFields = new ArrayList <CardFieldModel> ();
			ArrayList <CardFieldModel> mixedFields = new ArrayList <CardFieldModel> ();
			ArrayList <CardFieldModel> jobFields = new ArrayList <CardFieldModel> ();
			ArrayList <CardFieldModel> deptFields = new ArrayList <CardFieldModel> ();
			ArrayList <CardFieldModel> titleFields = new ArrayList <CardFieldModel> ();

			Cursor cr2 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?", new String[] { String.valueOf(cardID) }); 
			
			if (cr2 != null) {
				while (cr2.moveToNext()) {
					CardFieldModel fModel = queryField(cr2);
					
					// Types 1 and 7 are kept as they are. Types 2, 4 and 5 are held back and
					// merged into combined type 100 fields. Any other type is kept only for
					// organizations.
					switch (fModel.mType) {
					case 1:
						realFields.add(fModel);
						break;
					case 2:
						jobFields.add(fModel);
						break;
					case 4:
						deptFields.add(fModel);
						break;
					case 5:
						titleFields.add(fModel);
						break;
					case 7:
						realFields.add(fModel);
						break;
					default:
						if (isOrganization) {
							realFields.add(fModel);
						}
					}
				}
				// If cr2 is null, the card gets normalized fields built from an empty list.
				cr2.close();

				// Merge job, department and title fields sharing the same relation id (data 10) into combined fields
				boolean mixed = true;
				
				// Job, department and title entries with the same data 10 key share one combined
				// field. The job uses data 0 to 2, the department data 3 and 4, and the title data
				// 5 and 6. A single entry without a valid key switches to positional pairing
				// below.
				for (CardFieldModel job : jobFields) {
					boolean found = false;
					
					if (!StringUtil.isValid(job.mData[10])) {
						mixed = false;
						break;
					}
					
					for (CardFieldModel mix : mixedFields) {
						if (job.mData[10].equals(mix.mData[10])) {
							found = true;
							mix.mSource = job.mSource;
							mix.mIsMain = job.mIsMain;
							mix.mData[0] = String.valueOf(job.mID);
							mix.mData[1] = job.mValue;
							mix.mData[2] = job.mData[0];
							mix.mSyncData[0] = job.mSyncData[0];
							break;
						}
					}
					
					if (!found) {
						CardFieldModel mixJobModel = new CardFieldModel();
						mixJobModel.mCardID = model.mID;
						mixJobModel.mSource = job.mSource;
						mixJobModel.mType = 100;
						mixJobModel.mIsMain = job.mIsMain;
						mixJobModel.mData[0] = String.valueOf(job.mID);
						mixJobModel.mData[1] = job.mValue;
						mixJobModel.mData[2] = job.mData[0];
						mixJobModel.mData[10] = job.mData[10];
						mixJobModel.mValueType = 4;
						mixJobModel.mSyncData[0] = job.mSyncData[0];
						
						mixedFields.add(mixJobModel);
					}
				}
				
				// Departments are matched by key only if every job had a key. Titles likewise
				// require every department to have one.
				if (mixed) {
					for (CardFieldModel dept : deptFields) {
						if (StringUtil.isValid(dept.mData[10])) {
							boolean found = false;
							
							for (CardFieldModel mix : mixedFields) {
								if (dept.mData[10].equals(mix.mData[10])) {
									found = true;
									mix.mData[3] = String.valueOf(dept.mID);
									mix.mData[4] = dept.mValue;
									mix.mDepartmentSyncData[0] = dept.mSyncData[0];
									break;
								}
							}
							
							if (!found) {
								CardFieldModel mixDeptModel = new CardFieldModel();
								mixDeptModel.mCardID = model.mID;
								mixDeptModel.mSource = dept.mSource;
								mixDeptModel.mType = 100;
								mixDeptModel.mData[3] = String.valueOf(dept.mID);
								mixDeptModel.mData[4] = dept.mValue;
								mixDeptModel.mData[10] = dept.mData[10];
								mixDeptModel.mValueType = 4;
								mixDeptModel.mDepartmentSyncData[0] = dept.mSyncData[0];
								
								mixedFields.add(mixDeptModel);
							}
						} else {
							mixed = false;
							break;
						}
					}
				}
				
				if (mixed) {
					for (CardFieldModel title : titleFields) {
						if (StringUtil.isValid(title.mData[10])) {
							boolean found = false;
							
							for (CardFieldModel mix : mixedFields) {
								if (title.mData[10].equals(mix.mData[10])) {
									found = true;
									mix.mData[5] = String.valueOf(title.mID);
									mix.mData[6] = title.mValue;
									mix.mJobTitleSyncData[0] = title.mSyncData[0];
									break;
								}
							}
							
							if (!found) {
								CardFieldModel mixTitleModel = new CardFieldModel();
								mixTitleModel.mCardID = model.mID;
								mixTitleModel.mSource = title.mSource;
								mixTitleModel.mType = 100;
								mixTitleModel.mData[5] = String.valueOf(title.mID);
								mixTitleModel.mData[6] = title.mValue;
								mixTitleModel.mData[10] = title.mData[10];
								mixTitleModel.mValueType = 4;
								mixTitleModel.mJobTitleSyncData[0] = title.mSyncData[0];
								
								mixedFields.add(mixTitleModel);
							}
						} else {
							mixed = false;
							break;
						}
					}
				}
				
				// mixedFields is emptied first, so each job creates a new entry with mSource 0.
				// Departments and titles then fill the entry at the same position, and only extra
				// ones add entries. New keys are the card ID plus the position: card "C7" at
				// position 1 gives "C71".
				if (!mixed) {
					// Some relation id is missing: pair the fields by their position instead
					mixedFields.clear();
					int index = 0;
					for (CardFieldModel job : jobFields) {
						if (index < mixedFields.size()) {
							CardFieldModel mixJobModel = mixedFields.get(index);
							mixJobModel.mSource = job.mSource;
							mixJobModel.mIsMain = job.mIsMain;
							mixJobModel.mData[0] = String.valueOf(job.mID);
							mixJobModel.mData[1] = job.mValue;
							mixJobModel.mData[2] = job.mData[0];
							mixJobModel.mSyncData[0] = job.mSyncData[0];
						} else {
							CardFieldModel mixJobModel = new CardFieldModel();
							mixJobModel.mCardID = model.mID;
							mixJobModel.mSource = 0;
							mixJobModel.mType = 100;
							mixJobModel.mIsMain = job.mIsMain;
							mixJobModel.mData[0] = String.valueOf(job.mID);
							mixJobModel.mData[1] = job.mValue;
							mixJobModel.mData[2] = job.mData[0];
							mixJobModel.mData[10] = model.mID + String.valueOf(index);
							mixJobModel.mValueType = 4;
							mixJobModel.mSyncData[0] = job.mSyncData[0];

							mixedFields.add(mixJobModel);
						}
						index++;
					}
					
					index = 0;
					for (CardFieldModel dept : deptFields) {
						if (index < mixedFields.size()) {
							CardFieldModel mixDeptModel = mixedFields.get(index);
							mixDeptModel.mData[3] = String.valueOf(dept.mID);
							mixDeptModel.mData[4] = dept.mValue;
							mixDeptModel.mDepartmentSyncData[0] = dept.mSyncData[0];
						} else {
							CardFieldModel mixDeptModel = new CardFieldModel();
							mixDeptModel.mCardID = model.mID;
							mixDeptModel.mSource = dept.mSource;
							mixDeptModel.mType = 100;
							mixDeptModel.mData[3] = String.valueOf(dept.mID);
							mixDeptModel.mData[4] = dept.mValue;
							mixDeptModel.mData[10] = model.mID + String.valueOf(index);
							mixDeptModel.mValueType = 4;
							mixDeptModel.mDepartmentSyncData[0] = dept.mSyncData[0];
							
							mixedFields.add(mixDeptModel);
						}
						index++;
					}
					
					index = 0;
					for (CardFieldModel title : titleFields) {
						if (index < mixedFields.size()) {
							CardFieldModel mixTitleModel = mixedFields.get(index);
							mixTitleModel.mData[5] = String.valueOf(title.mID);
							mixTitleModel.mData[6] = title.mValue;
							mixTitleModel.mJobTitleSyncData[0] = title.mSyncData[0];
						} else {
							CardFieldModel mixTitleModel = new CardFieldModel();
							mixTitleModel.mCardID = model.mID;
							mixTitleModel.mSource = title.mSource;
							mixTitleModel.mType = 100;
							mixTitleModel.mData[5] = String.valueOf(title.mID);
							mixTitleModel.mData[6] = title.mValue;
							mixTitleModel.mData[10] = model.mID + String.valueOf(index);
							mixTitleModel.mValueType = 4;
							mixTitleModel.mJobTitleSyncData[0] = title.mSyncData[0];

							mixedFields.add(mixTitleModel);
						}
						index++;
					}
				}
				
				// Combined fields are appended after the plain fields before normalizing.
				realFields.addAll(mixedFields);			
			}

			model.mNormalizedFields = CardModelManager.createNormalizedFields(realFields);
		}
		
		return model;
	}

	/**
	 * Takes the first remaining card, collects every later card judged to be the same contact,
	 * records the group (first card first) and removes it from duplicateCards. The list must hold
	 * at least one card, since get(0) is called before any size check. The scan below stops at the
	 * first card whose numbers differ and whose display name differs, so cards are expected in
	 * display-name order.
	 */
	private static void duplicateCards(ArrayList <CardModel> duplicateCards, ArrayList <ArrayList <CardModel>> duplicateCardsList) {
		boolean searchMore = true;

		while (searchMore) {
			ArrayList <CardModel> duplicateCardItem = new ArrayList <CardModel>();
			CardModel model = duplicateCards.get(0);
			
			boolean duplicateOrNot = false;
			
			for (int index = 1; index < duplicateCards.size(); ++index) {
				CardModel model2 = duplicateCards.get(index);

				// 1. Check the numbers: every number entry of model2 must occur in model
				boolean hasCommonField = false;
				
				// Each number entry becomes "|" plus "1"+data1 and "3"+data3, upper-cased, plus
				// "|". The digit prefix keeps data 1 and data 3 apart. Every entry of model2 must
				// occur whole in model's string. For example, model gives "|1555|1666|" and
				// model2's entry "|1666|" is found. If model has numbers and model2 has none, this
				// stays false.
				if (model.mNormalizedFields.get(0).size() > 0) {
					String tempNumberString = "|";
					
					for (CardFieldModel fm : model.mNormalizedFields.get(0)) {
						for (int count = 1; count <= 3; ++count) {
							if (StringUtil.isValid(fm.mData[count])
									&& count != 2) {	// data 2 is not compared
								tempNumberString += String.valueOf(count) + StringUtil.filterNull(fm.mData[count]).toUpperCase();
							}
						}
						
						tempNumberString += "|";
					}

					if (tempNumberString.length() > 1) {
						for (CardFieldModel fm : model2.mNormalizedFields.get(0)) {
							String tempNumberString2 = "|";
							
							for (int count = 1; count <= 3; ++count) {
								if (StringUtil.isValid(fm.mData[count])
										&& count != 2) {	// data 2 is not compared
									tempNumberString2 += String.valueOf(count) + StringUtil.filterNull(fm.mData[count]).toUpperCase();
								}
							}
							
							tempNumberString2 += "|";
							
							if (tempNumberString2.length() > 1
									&& tempNumberString.contains(tempNumberString2)) {
								hasCommonField = true;
							} else {
								hasCommonField = false;
								break;
							}
						}
					}
				} else if (model2.mNormalizedFields.get(0).size() == 0) {
					hasCommonField = true;
				}
				
				if (hasCommonField) {	// The numbers match: compare company, address name and address
					boolean isNewAddressNameMatched = false;
					boolean isCompanyNameMatched = false;
					boolean isAddressNameMatched = false;
					boolean isAddressStreetMatched = false;
					boolean compareMore = true;
					
					if (model.mNormalizedFields.get(1).size() == 0
							&& model.mNormalizedFields.get(2).size() == 0
							&& model2.mNormalizedFields.get(1).size() == 0
							&& model2.mNormalizedFields.get(2).size() == 0) {
						// Neither card has a company or an address name: compare the addresses
						String addrName1 = "";
						String addrName2 = "";

						for (CardFieldModel fm : model.mNormalizedFields.get(3)) {
							addrName1 += StringUtil.filterNull(fm.mData[1]).toUpperCase();
						}

						for (CardFieldModel fm : model2.mNormalizedFields.get(3)) {
							addrName2 += StringUtil.filterNull(fm.mData[1]).toUpperCase();
						}
						
						if (addrName1.equals(addrName2)) {
							isNewAddressNameMatched = true;
							compareMore = false;
						}
					}
					
					// The companies match when any company of model2 equals one of model's
					// companies, ignoring case. The "|" delimiters stop partial hits: "|DE|" is
					// not found in "|ABC|DEF|". The length > 2 checks skip empty values, which
					// give "||".
					if (compareMore
							&& model.mNormalizedFields.get(2).size() > 0) {
						String tempString = "|";
						
						for (CardFieldModel fm : model.mNormalizedFields.get(2)) {
							tempString += StringUtil.filterNull(fm.mValue).toUpperCase() + "|";
						}

						if (tempString.length() > 2) {
							for (CardFieldModel fm : model2.mNormalizedFields.get(2)) {
								String tempCompanyString2 = "|" + StringUtil.filterNull(fm.mValue).toUpperCase() + "|";
								
								if (tempCompanyString2.length() > 2
										&& tempString.contains(tempCompanyString2)) {
									isCompanyNameMatched = true;
									compareMore = false;
									break;
								}
							}
							
							// model2 has companies but none matched, so address names and streets
							// are not tried, and this pair does not match.
							if (model2.mNormalizedFields.get(2).size() > 0) {
								if (!isCompanyNameMatched) {
									compareMore = false;
								}
							}
						}
					}
					
					if (compareMore
							&& model.mNormalizedFields.get(1).size() > 0
							&& !isCompanyNameMatched) {
						String addrNameString = "|";
						
						for (CardFieldModel fm : model.mNormalizedFields.get(1)) {
							addrNameString += StringUtil.filterNull(fm.mValue).toUpperCase() + "|";
						}

						if (addrNameString.length() > 2) {
							for (CardFieldModel fm : model2.mNormalizedFields.get(1)) {
								String addrNameString2 = "|" + StringUtil.filterNull(fm.mValue).toUpperCase() + "|";
								
								if (addrNameString2.length() > 2
										&& addrNameString.contains(addrNameString2)) {
									isAddressNameMatched = true;
									break;
								}
							}
						}
					}
					
					// Streets are tried only when neither the company nor the address name
					// matched.
					if (compareMore
							&& model.mNormalizedFields.get(3).size() > 0
							&& !isAddressNameMatched
							&& !isCompanyNameMatched) {
						String addrStreetString = "|";

						for (CardFieldModel fm : model.mNormalizedFields.get(3)) {
							addrStreetString += StringUtil.filterNull(fm.mData[1]).toUpperCase() + "|";
						}
						
						if (addrStreetString.length() > 2) {
							for (CardFieldModel fm : model2.mNormalizedFields.get(3)) {
								String tempAddressStreetString2 = "|" + StringUtil.filterNull(fm.mData[1]).toUpperCase() + "|";
								
								if (tempAddressStreetString2.length() > 2
										&& addrStreetString.contains(tempAddressStreetString2)) {
									isAddressStreetMatched = true;
									break;
								}
							}
						}
					}

					if (isNewAddressNameMatched
							|| isCompanyNameMatched
							|| isAddressNameMatched
							|| isAddressStreetMatched) {
						// A card is never grouped with its own ID. duplicateCardItem keeps each ID
						// at most once.
						if (!model2.mID.equalsIgnoreCase(model.mID)) {
							boolean itemDuplicateOrNot = false;
							
							for (CardModel sModel : duplicateCardItem) {
								if (sModel.mID.equalsIgnoreCase(model2.mID)) {
									itemDuplicateOrNot = true;
									break;
								}
							}
							
							if (!itemDuplicateOrNot) {
								duplicateCardItem.add(model2);
							}
							
							duplicateOrNot = true;
						}
					}
				}
				
				// A card that fails the number check and has a different display name ends the
				// scan for this first card.
				if (!hasCommonField) {
					if (model2.mDisplayName.compareToIgnoreCase(model.mDisplayName) != 0) {
						break;
					}
				}
			}

			if (duplicateOrNot) {
				duplicateCardItem.add(0, model);
				duplicateCardsList.add(duplicateCardItem);
				
				for (CardModel sModel : duplicateCardItem) {
					duplicateCards.remove(sModel);
				}

				// duplicateCards may hold the same ID more than once, so every remaining entry
				// sharing an ID with a group member is dropped as well.
				for (CardModel sModel : duplicateCardItem) {
					ArrayList <CardModel> tempCards = new ArrayList <CardModel> ();
					for (CardModel cm : duplicateCards) {
						if (sModel.mID.compareToIgnoreCase(cm.mID) == 0) {
							tempCards.add(cm);
						}
					}
					
					duplicateCards.removeAll(tempCards);
				}
			} else {
				// No duplicate for the first card, so it leaves the list and the next card becomes
				// the reference.
				duplicateCards.remove(0);
			}

			// A single remaining card cannot form a group. This also keeps get(0) from running on
			// an empty list.
			if (duplicateCards.size() <= 1) {
				searchMore = false;
			}
		}
	}

    public static ArrayList<CardModel> querySearchedCardList(String queryString, String normalizedString,
            LinkedList<CardModel> srcCardList) {
        ArrayList<CardModel> searchedCards = new ArrayList<CardModel>();
        ArrayList<String> searchedCardIDs = new ArrayList<String>();

        // The values are bound, so quotes are searched as typed.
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
     * Single-pattern variant that searches the raw text only.
     */
    public static ArrayList<CardModel> querySearchedCardList(String queryString, LinkedList<CardModel> srcCardList) {
        ArrayList<CardModel> searchedCards = new ArrayList<CardModel>();
        ArrayList<String> searchedCardIDs = new ArrayList<String>();

        String escapedString = queryString;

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
     * rawId is stored as text. An existing row with this CardID is changed; if there is no such
     * row, one is inserted.
     */
    public static void updateRawId(int rawId, String cardId, Context context) {
        if (mSQL == null) {
            openDatabase(context);
        }
        if (mSQL != null) {
            ContentValues values = new ContentValues();
            values.put("ContactsRawId", rawId + "");
            if (mSQL.update("GoogleContactSync", values, "CardID=?", new String[] { String.valueOf(cardId) }) <= 0) {
                values.put("CardID", cardId);
                mSQL.insert("GoogleContactSync", null, values);
            }
        }
    }

    public static ArrayList<String> queryAdvanceSearchedCardList( String where, String[] arConditionObjects )
    {
        ArrayList<String> cardIdList = new ArrayList<String>();

        if( mSQL != null )
        {
            if( where != null && where.length() > 0 )
            {
                String sql = "SELECT DISTINCT CardID FROM WCCardField";
                sql += where;

                Cursor curs = mSQL.rawQuery( sql, arConditionObjects );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        cardIdList.add( curs.getString( curs.getColumnIndex( "CardID" ) ) );
                    }

                    curs.close();
                }
            }
        }

        return cardIdList;
    }

    public static ArrayList<String> queryAdvanceSearchedCardListByDate( String where )
    {
        ArrayList<String> cardIdList = new ArrayList<String>();

        if( mSQL != null )
        {
            if( where != null && where.length() > 0 )
            {
                String sql = "SELECT DISTINCT CardID FROM WCCard";
                sql += where;

                Cursor curs = mSQL.rawQuery( sql, null );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        cardIdList.add( curs.getString( curs.getColumnIndex( "CardID" ) ) );
                    }

                    curs.close();
                }
            }
        }

        return cardIdList;
    }

    public static ArrayList<CardModel> querySimpleCardListBySearch( Context context, ArrayList<Integer> arGroupID, boolean aToSort )
    {
        ArrayList<CardModel> cardList = new ArrayList<CardModel>();

        if( mSQL != null )
        {
            int westernSName = AppPreferenceManager.getInstance().getWesternNameOrder( context );
            int eastSName = AppPreferenceManager.getInstance().getEasternNameOrder( context );
            int sortType = AppPreferenceManager.getSortField( context );

            String totalCardSQL = "SELECT COUNT(DISTINCT CardID) FROM WCCard";
            String sqlGroupIDs = "";
            String firstConditionPrefix = " WHERE ";
            if( arGroupID == null )
            {
                firstConditionPrefix = "";
                sqlGroupIDs = "";
            }
            else if( arGroupID.size() == 1 )
            {
                sqlGroupIDs = "GroupID=" + String.valueOf( arGroupID.get( 0 ) );
            }
            else
            {
                firstConditionPrefix += "(";
                for( Integer iGroupID : arGroupID )
                {
                    if( sqlGroupIDs.length() > 0 )
                    {
                        sqlGroupIDs += " OR ";
                    }
                    sqlGroupIDs += "GroupID=" + iGroupID;
                }
                sqlGroupIDs += ")";
            }

            totalCardSQL += firstConditionPrefix + sqlGroupIDs;
            totalCardSQL += getSimpleCardOrderSQLCommandLine( context );
            long cardTotalCount = DatabaseUtils.longForQuery( mSQL, totalCardSQL, null );

            int limit = 10000;
            int sortLanguage = CardModelManager.getSortLangFromIndexMode( context );

            for( int offset = 0; cardTotalCount > 0 && offset < cardTotalCount; offset += limit )
            {
                String sql = "SELECT DISTINCT CardID";
                sql += ", FirstName";
                sql += ", LastName";
                sql += ", DisplayCompany";
                sql += ", DisplayAddress";
                sql += ", DisplayGPS";
                sql += ", DisplayJobTitle";
                sql += ", Reserved1";
                sql += ", Reserved2";
                sql += ", FirstNameSectionTitle";
                sql += ", LastNameSectionTitle";
                sql += ", CompanySectionTitle";
                sql += ", CreateTime";
                sql += ", ModifiedTime";

                sql += " FROM WCCard";
                sqlGroupIDs = "";
                // check if group id inputs
                if( arGroupID == null )
                {
                    sqlGroupIDs = "";
                }
                else if( arGroupID.size() == 1 )
                {
                    sql += " WHERE ";
                    sqlGroupIDs = "GroupID=" + "'" + String.valueOf( arGroupID.get( 0 ) ) + "'";
                }
                else
                {
                    sql += " WHERE (";
                    for( Integer iGroupID : arGroupID )
                    {
                        if( sqlGroupIDs.length() > 0 )
                        {
                            sqlGroupIDs += " OR ";
                        }
                        sqlGroupIDs += "GroupID=" + iGroupID;
                    }
                    sqlGroupIDs += ")";
                }

                sql += sqlGroupIDs;
                sql += getSimpleCardOrderSQLCommandLine( context );
                sql += " LIMIT " + String.valueOf( offset ) + ", " + String.valueOf( limit );

                Cursor curs = mSQL.rawQuery( sql, null );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        String maxString = "";
                        String minString = "";
                        CardModel model = new CardModel();
                        model.mID = curs.getString( curs.getColumnIndex( "CardID" ) );
                        model.mFirstName = curs.getString( curs.getColumnIndex( "FirstName" ) );
                        model.mLastName = curs.getString( curs.getColumnIndex( "LastName" ) );
                        model.mDisplayName = CardModelManager.getCombinedFullName( context, model.mFirstName, "", model.mLastName );
                        model.mDisplayCompany = curs.getString( curs.getColumnIndex( "DisplayCompany" ) );
                        model.mDisplayAddress = curs.getString( curs.getColumnIndex( "DisplayAddress" ) );
                        model.mDisplayGPS = curs.getString( curs.getColumnIndex( "DisplayGPS" ) );
                        model.mDisplayJobTitle = curs.getString( curs.getColumnIndex( "DisplayJobTitle" ) );
                        model.mReserved1 = curs.getString( curs.getColumnIndex( "Reserved1" ) );
                        model.mReserved2 = curs.getString( curs.getColumnIndex( "Reserved2" ) );
                        model.mFirstNameSectionTitle = curs.getString( curs.getColumnIndex( "FirstNameSectionTitle" ) );
                        model.mLastNameSectionTitle = curs.getString( curs.getColumnIndex( "LastNameSectionTitle" ) );
                        model.mCompanySectionTitle = curs.getString( curs.getColumnIndex( "CompanySectionTitle" ) );
                        model.mCreatedTime = curs.getString( curs.getColumnIndex( "CreateTime" ) );
                        model.mModifiedTime = curs.getString( curs.getColumnIndex( "ModifiedTime" ) );

                        if( sortType == 0 || sortType == 1 )
                        {
                            String sectionTitle = "";
                            String testSectionTitle;
                            if( sortType == 0 )
                            {
                                if( CardModelManager.isCJKString( model.mDisplayName ) )
                                {
                                    switch( eastSName )
                                    {
                                        case 0:
                                            maxString = model.mFirstNameSectionTitle;
                                            minString = model.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            maxString = model.mLastNameSectionTitle;
                                            minString = model.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    switch( westernSName )
                                    {
                                        case 0:
                                            maxString = model.mFirstNameSectionTitle;
                                            minString = model.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            maxString = model.mLastNameSectionTitle;
                                            minString = model.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            break;
                                    }
                                }


                                // an 0xFFFF at the language index means no section in that title
                                if( maxString != null && maxString.length() > sortLanguage )
                                {
                                    testSectionTitle = maxString;
                                    if( testSectionTitle.charAt( sortLanguage ) != (char)0xFFFF )
                                    {
                                        sectionTitle = maxString;
                                    }
                                    else
                                    {
                                        sectionTitle = minString;
                                    }
                                }
                                else if( minString != null && minString.length() > sortLanguage )
                                {
                                    sectionTitle = minString;
                                }
                                else
                                {
                                    sectionTitle = maxString;
                                }
                            }
                            else if( sortType == 1 )
                            {
                                maxString = model.mCompanySectionTitle;
                                if( maxString != null )
                                {
                                    sectionTitle = maxString;
                                }
                            }

                            String newIndexString = "";
                            if( sectionTitle != null && sectionTitle.length() > 0 )
                            {
                                char conditionChar = sectionTitle.charAt( sortLanguage );
                                char conditionCharUpper = sectionTitle.toUpperCase().charAt( sortLanguage );
                                switch( sortLanguage )
                                {
                                    case 1: // Korean
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3131' && conditionChar <= '\u314e' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else if( conditionChar >= '\uAC00' && conditionChar <= '\uD7AF' )
                                        {
                                            char retC = JNISDK_PHONETIC.KSFindVoice( conditionChar, 0 );
                                            if( retC != (char)0xFFFF )
                                                newIndexString += retC;
                                            else
                                                newIndexString = "#";
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 2: // Japanese
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3042' && conditionChar <= '\u3093' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }

                                        break;
                                    }
                                    case 3: // Bopomofo
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3105' && conditionChar <= '\u3129' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 4: // Pinyin
                                    {
                                        if( sortType == 1 )
                                        {
                                            if( !StringUtil.isValid( model.mDisplayCompany ) )
                                            {
                                                newIndexString = "#";
                                                break;
                                            }

                                            char c = model.mDisplayCompany.charAt( 0 );
                                            if( c >= '\u4e00' && c <= '\u9fa5' )
                                            {
                                                newIndexString += conditionChar;
                                            }
                                            else
                                            {
                                                newIndexString = "#";
                                            }
                                        }
                                        else
                                        {
                                            if( !StringUtil.isValid( model.mDisplayName ) )
                                            {
                                                newIndexString = "#";
                                                break;
                                            }

                                            char c = model.mDisplayName.charAt( 0 );
                                            if( c >= '\u4e00' && c <= '\u9fa5' )
                                            {
                                                newIndexString += conditionChar;
                                            }
                                            else
                                            {
                                                newIndexString = "#";
                                            }
                                        }
                                        break;
                                    }
                                    case 5: // Stroke
                                    {
                                        if( conditionChar == '#' )
                                        {
                                            newIndexString = "#";
                                        }
                                        else if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u0001' && conditionChar <= '\u0030' )
                                        {
                                            newIndexString = new String( new char[]{conditionChar} );

                                            boolean bUseIndex = true;
                                            if( sortType == 1 )
                                            {
                                                if( StringUtil.isValid( model.mDisplayCompany ) )
                                                {
                                                    char c = model.mDisplayCompany.charAt( 0 );
                                                    if( c < '\u4e00' || c > '\u9fa5' )
                                                    {
                                                        bUseIndex = false;
                                                    }

                                                }
                                            }
                                            else
                                            {
                                                if( StringUtil.isValid( model.mDisplayName ) )
                                                {
                                                    char c = model.mDisplayName.charAt( 0 );
                                                    if( c < '\u4e00' || c > '\u9fa5' )
                                                    {
                                                        bUseIndex = false;
                                                    }
                                                }
                                            }

                                            if( !bUseIndex )
                                            {
                                                newIndexString = null;
                                            }
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 6: // Thai
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        break;
                                    }
                                    case 7: // Swedish
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionCharUpper == '\u00c5' || conditionCharUpper == '\u00c4' || conditionCharUpper == '\u00d6' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 0: // English
                                    default:
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }

                                }
                            }
                            else
                            {
                                newIndexString = "#";
                            }

                            if( !StringUtil.isNotEmpty( newIndexString ) )
                            {
                                newIndexString = "#";
                            }

                            model.mLetter = newIndexString;
                        }

                        cardList.add( model );
                    }

                    curs.close();
                }
            }
        }

        Log.d( "ZenveTia", "querySimpleCardList aToSort = " + aToSort );

        if( aToSort )
        {
            int sortType = AppPreferenceManager.getInstance().getSortField( context );
            if( sortType == 0 || sortType == 1 )
            {
                Comparator<CardModel> comp;
                int sortLanguage = CardModelManager.getSortLangFromIndexMode( context );
                switch( sortLanguage )
                {
                    case 1: // Korean
                        comp = new KoreanComparator();
                        break;

                    case 2: // Japanese
                        comp = new HiraganaComparator();
                        break;

                    case 3: // Bopomofo
                        comp = new ZhuyinComparator();
                        break;

                    case 4: // Pinyin
                        comp = new PinyinComparator();
                        break;

                    case 5: // Stroke
                        comp = new StrokeComparator();
                        break;
                    case 6: // Thai
                        comp = new ThaiComparator();
                        break;
                    case 7: // Swedish
                        comp = new SwedenComparator();
                        break;

                    case 0: // English
                    default:
                        comp = new EnglishComparator();
                        break;

                }

                Collections.sort( cardList, comp );

                String sorting = null;
                Log.d( "ZenveTia", "querySimpleCardList sortType = " + sortType );

                int iStart = 0;
                int iEnd = 0;

                // sort each run of cards sharing the same index letter by name or company
                for( int i = 0; i < cardList.size(); i++ )
                {
                    CardModel temp = cardList.get( i );

                    if( sorting == null )
                    {
                        sorting = temp.mLetter;
                        iStart = i;
                    }
                    else if( !sorting.equalsIgnoreCase( temp.mLetter ) || i == cardList.size() - 1 )
                    {
                        if( !sorting.equalsIgnoreCase( temp.mLetter ) && i == cardList.size() - 1 )
                        {
                            if( i == cardList.size() - 1 )
                                iEnd = cardList.size() - 1;
                            else
                                iEnd = i;
                        }
                        else
                        {
                            if( i == cardList.size() - 1 )
                                iEnd = cardList.size();
                            else
                                iEnd = i;
                        }

                        if( sortType == 0 )
                        {
                            Collections.sort( cardList.subList( iStart, iEnd ), new NameComparator() );
                        }
                        else if( sortType == 1 )
                        {
                            Collections.sort( cardList.subList( iStart, iEnd ), new CompanyComparator() );
                        }

                        sorting = temp.mLetter;
                        iStart = i;
                    }
                }
            }
        }

        ArrayList<CardModel> resultList = new ArrayList<CardModel>();
        resultList.addAll( cardList );

        return resultList;
    }

    public static boolean isUpdateCardSection()
    {
        boolean bUpdate = false;
        if( mSQL != null )
        {
            String sql = "SELECT DISTINCT FirstNameSectionTitle, LastNameSectionTitle, CompanySectionTitle FROM WCCard";
            Cursor curs = mSQL.rawQuery( sql, null );
            if( curs != null )
            {
                if( curs.getCount() > 0 )
                {
                    // a title of length 6 requests an update; one of length 8 ends the scan without one
                    while( curs.moveToNext() )
                    {
                        String temp = getStringByColumnName( curs, "FirstNameSectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                        temp = getStringByColumnName( curs, "LastNameSectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                        temp = getStringByColumnName( curs, "CompanySectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                    }
                }

                curs.close();
            }
        }

        return bUpdate;
    }

    public static void updateCardSection( Context context )
    {
        if( mSQL != null )
        {
            String sql = "SELECT DISTINCT CardID, FirstName, LastName, DisplayCompany FROM WCCard";
            Cursor curs = mSQL.rawQuery( sql, null );
            if( curs != null )
            {
                if( curs.getCount() > 0 )
                {
                    while( curs.moveToNext() )
                    {
                        String cardID = getStringByColumnName( curs, "CardID" );
                        if( StringUtil.isValid( cardID ) )
                        {
                            boolean bUpdate = false;
                            ContentValues values = new ContentValues();
                            values.put( "CardID", cardID );

                            String temp = getStringByColumnName( curs, "FirstName" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "FirstNameSectionTitle",
                                        CardModelManager.getPhoneticSection( context, temp.toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }
                            temp = getStringByColumnName( curs, "LastName" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "LastNameSectionTitle",
                                        CardModelManager.getPhoneticSection( context, temp.toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }
                            temp = getStringByColumnName( curs, "DisplayCompany" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "CompanySectionTitle",
                                        CardModelManager.getPhoneticSection( context, CardModelManager.getTrimCompany( temp ).toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }

                            if( bUpdate )
                            {
                                mSQL.update( "WCCard", values, "CardID=?", new String[]{ cardID } );
                            }
                        }
                    }
                }

                curs.close();
            }
        }
    }
}
