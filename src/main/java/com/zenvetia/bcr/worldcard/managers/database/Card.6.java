package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Card extends DatabaseBase {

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
				strSQL = "SELECT CardID FROM GoogleContactSync WHERE GoogleID LIKE ?";
				// Matches on the last path segment of the Google id. For example, "a/b/c" gives
				// the pattern "%c", which matches any GoogleID ending in "c". An id without "/" is
				// used whole.
				Cursor cursor = mSQL.rawQuery(strSQL, new String[] { "%"
						+ strGoogleId.split("/")[strGoogleId.split("/").length - 1] });

				if (cursor.moveToNext()) {
					strCardID = cursor.getString(0);
					cursor.close();
					return strCardID;
				}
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
}
