package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import java.util.ArrayList;

/**
 * Static helpers over the WCCard, WCCardField and Favorites tables. Every method returns false
 * when mSQL is null.
 */
public class Card extends DatabaseBase {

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

}
