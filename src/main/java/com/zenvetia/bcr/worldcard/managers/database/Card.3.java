package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;

/**
 * This class handles card records in the World Card database.
 **/
public class Card extends DatabaseBase {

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

}
