package com.zenvetia.bcr.worldcard.managers.database;
import android.content.Context;
import android.database.Cursor;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Card extends DatabaseBase {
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
							addrName1 = fm.mData[1];
							if (addrName1 != null && addrName1.length() > 0) {
								addrName1 += StringUtil.filterNull(addrName1).toUpperCase();
							}
						}

						for (CardFieldModel fm : model2.mNormalizedFields.get(3)) {
							addrName2 = fm.mData[1];
							if (addrName2 != null && addrName2.length() > 0) {
								addrName2 += StringUtil.filterNull(addrName2).toUpperCase();
							}
						}
						
						if (addrName1 == addrName2
								|| (addrName1 != null && addrName1.length() == 0
										&& addrName2 != null && addrName2.length() == 0)) {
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
}
