package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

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
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Queries on the WCCard table that build CardModel lists for the card holder.
 */
public class Card extends DatabaseBase {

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
}
