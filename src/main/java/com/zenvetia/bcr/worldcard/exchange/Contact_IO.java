/*
 * Writes the app's stored cards into the Android contacts provider, either inserting a new raw
 * contact or rewriting the data rows of a raw contact already linked to the card. exportContact
 * reads the target account and group from preferences and passes them to exportContactAPI. For
 * each card that loads, exportContactAPI chooses insert or update, sets the account columns
 * according to the device model, and calls doExportContact to append one data operation per field.
 * It then adds group memberships and applies the operations in batches through
 * ContentResolver.applyBatch. After each batch it records the resulting raw contact IDs on the
 * card or in the mapping table and posts a progress message, while the static counter
 * notWithYlielAllowed, shared by these methods, tracks how many data operations the current batch
 * holds.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Exports cards to the Android phone contacts.
 */
public class Contact_IO
{
	private static final String UNKNOW_LABEL = "Unknow";	// label used for unknown field subtypes
	/**
	 * Column positions within GROUP_PROJECTION; each value must match the order of that array,
	 * since the group scans read cursor columns by these indexes.
	 */
	private static final class GROUP_INDEX
	{
		public static final int ACCOUNT_TYPE = 0;
		public static final int ACCOUNT_NAME = 1;
		public static final int DELETED = 2;
		public static final int TITLE = 3;
		public static final int _ID = 4;
		public static final int SYNC1 = 5;
		public static final int SYNC3 = 6;
	}; 
	
    /**
     * Columns read by the group scans in getMotoBlurLocalID, getMotoDefyGroupID,
     * getMotoDroidExchangeID and getMotoDroidGroupID.
     */
    private static final String[] GROUP_PROJECTION = new String[] {
        ContactsContract.Groups.ACCOUNT_TYPE,
        ContactsContract.Groups.ACCOUNT_NAME,
        ContactsContract.Groups.DELETED,
        ContactsContract.Groups.TITLE,
        ContactsContract.Groups._ID,
        ContactsContract.Groups.SYNC1,
        ContactsContract.Groups.SYNC3
    };	
    
    /**
     * Selects which field set doExportContact writes: GOOGLE writes every supported kind, while
     * EXCHANGE caps how many of several kinds are written and leaves out IM, events and some phone
     * and website subtypes.
     */
    private static final class EXPORT_TYPE
	{
		public static final int GOOGLE = 0;
		public static final int EXCHANGE = 1;
	};
	
	/**
	 * Values returned by getDeviceModel; MODEL_GENERAL covers any device where none of the checked
	 * model names or account types is found.
	 */
	private static final class DEVICE_MODEL_TYPE
	{
		public static final int MODEL_GENERAL = 0;
		public static final int MODEL_MOTO_DEFY = 1;
		
		//For Moto Droid
		public static final int MODEL_MOTO_DROID = 2;
		
		//For Moto Droid Pro
		public static final int MODEL_MOTO_DROID_PRO = 3;
	};
    
	/**
	 * Type strings compared against AccountManager account types or Groups account types in the
	 * device-specific paths of exportContactAPI.
	 */
	private static final String MOTO_DROID_TYPE 				= "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
	private static final String MOTO_DROIDX_LOCAL 				= "com.motorola.android.buacontactadapter";
	private static final String MOTO_DROIDX_EXCHANGE 			= "com.motorola.blur.provider.activesync";
	private static final String MOTO_BLUR_TYPE 					= "com.motorola.blur";
	
	/**
	 * Used as the Message.what of each progress message posted to the handler after a batch is
	 * applied.
	 */
	public static int MESSAGE_CONTACT_STEP_COUNT = 2000;
	private static int MAX_PER_BATCH = 100 ; // maximum number of cards per applied batch
	
	//For Moto Defy's strange device model exist two account.
	private static final String SPECIAL_MODEL_TYPE1 = "DROID PRO";
	/**
	 * SPECIAL_MODEL_TYPE1 is compared with Build.MODEL, while this constant and
	 * SPECIAL_MODEL_TYPE3 are compared with account types in getDeviceModel; SPECIAL_MODEL_TYPE3
	 * holds the same string as MOTO_DROIDX_LOCAL.
	 */
	private static final String SPECIAL_MODEL_TYPE2 = "com.motorola.blur.contacts.DEBLUR_ACCOUNT";
	private static final String SPECIAL_MODEL_TYPE3 = "com.motorola.android.buacontactadapter";

	/**
	 * Number of data operations added to the current batch. exportContactAPI resets it to 0 at the
	 * start of each export and whenever a new batch begins, and doExportContact and the membership
	 * steps raise it; once it exceeds 300 the batch is applied.
	 */
	private static int notWithYlielAllowed = 0;

	/**
	 * Exports the listed card IDs to the account name, account type and group ID saved in
	 * preferences. It passes true so that the device-specific paths store the group they resolve
	 * back into preferences, and it returns whatever exportContactAPI returns.
	 */
	public static int exportContact(Activity act, ArrayList<String> _exportList, Handler handler, boolean _bisIncludeAllField)
	{
		// Target account saved in preferences
		Long _GroupID = AppPreferenceManager.getInstance().getTargetAccountCategoryID(act);
		String _accountType = AppPreferenceManager.getInstance().getTargetAccountType(act);

		return exportContactAPI(act, _exportList, AppPreferenceManager.getInstance().getTargetAccountName(act), _accountType, _GroupID, handler, _bisIncludeAllField, true);
	}
	/**
	 * Insert/Update Android phone contacts by using data from targeted card
	 * 
	 * @param _act			Activity
	 * @param _exportList		source
	 * @param _accountName		target account name
	 * @param _accountType		target accout type
	 * @param _GroupID			target group. 
	 * @param _handler		Message handler
	 * @param _bisIncludeAllField	Boolean
	 * @param _bisSaveToStaticVariable	save the resolved group ID to the preferences
	 * @return 0 when a batch was written, -1 on failure, -2 when no card was exported
	 */
	public static int exportContactAPI (Activity _act, ArrayList<String> _exportList, String _accountName,
		String _accountType, Long _GroupID, Handler _handler, boolean _bisIncludeAllField, boolean _bisSaveToStaticVariable)
	{
		// Stays -1 unless at least one batch is applied; at the end -2 overrides it when no card
		// could be loaded.
		int _ret = -1;
		//For preventing not exported any card
		int _actuallyExportNumber = 0;
		// Cards whose operations were prepared successfully
		int _exportedCount = 0;
		// Progress value sent with each applied batch
		int _stepCount = 1;

		LogUtil.writeToLogFile(_act, "exportContactAPI Start\n");
		
		// Find if there is "My Contacts" group exist
		Cursor _cursor = null;

		// Looks up the group titled 'My Contacts' in any account. Its ID becomes the fallback
		// membership group and one of the two group IDs whose memberships are cleared on update.
		// Without contacts permission the query throws SecurityException, and the export stops
		// with -1 before any card is read.
		try {
			_cursor = _act.getContentResolver().
				query(Groups.CONTENT_URI, new String[]{Groups._ID},
					Groups.TITLE + "='My Contacts'", null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		}

		// Stays -1 when no such group exists; when several exist, the first row returned is used.
		int _groupID = -1;
		if (_cursor != null && _cursor.moveToFirst())
		{
			_groupID = Integer.valueOf(_cursor.getString(0));
		}
		if (_cursor != null) _cursor.close();

		// Per-batch bookkeeping with one slot per card in the batch. _mod_idx holds the position
		// in _ops of the card's first operation, _mod_rawID its mType, _errorRawIDList its
		// existing raw contact ID and _cardIDList its card ID. They are sized MAX_PER_BATCH
		// because a batch is applied once it holds that many cards.
		int _index = 0;
		int[] _mod_idx = new int[MAX_PER_BATCH];
		int[] _mod_rawID = new int[MAX_PER_BATCH];
		String[] _errorRawIDList = new String[MAX_PER_BATCH];
		String[] _cardIDList = new String[MAX_PER_BATCH];
		notWithYlielAllowed = 0;

		// Prepare empty operation list
		ArrayList<ContentProviderOperation> _ops;
		ContentProviderOperation.Builder _builder = null;
		
		_ops = new ArrayList<ContentProviderOperation>();
		
		// _listPos is the position of the current card in _exportList. _lastLoadable is found by
		// walking back from the end past cards that are missing or fail to load, so the final
		// partial batch is applied on the last card that is actually processed. For five cards
		// with the last two deleted it is 2; an empty list gives -1.
		int _listPos = -1;
		int _lastLoadable = _exportList.size() - 1;
		while (_lastLoadable >= 0 && !(DBManager.mCard.queryCardExist(_exportList.get(_lastLoadable), 1)
			&& DBManager.mCard.queryCompletedCard(_act, _exportList.get(_lastLoadable)) != null))
		{
			_lastLoadable--;
		}
		for(String _cardID : _exportList)
		{
			_listPos++;
			/**
			 * Find if matching card ID exsits (main use to prevent crash
			 * following export a deleted contact by selecting a wrong card.)
			 */
			if(DBManager.mCard.queryCardExist(_cardID, 1))
			{
				// Set when the card belongs to group 2. It marks the new raw contact as starred
				// and requests the starred-group membership further down.
				boolean _addToGoogleGroup = false;
				// Load data from DB, parse and save it to "_model"
				CardModel _model = DBManager.mCard.queryCompletedCard(_act, _cardID);
				if (_model != null)
				{
					_actuallyExportNumber ++;
					for (GroupModel _groupModel : _model.mGroups)
					{
						// group id "2" means Starred, others are user-defined
						if (_groupModel.mID == 2)
						{	
							_addToGoogleGroup = true;
							break;
						}
					}
					// mType 1 means a new raw contact is inserted; the lookups below switch it to
					// 2, meaning the raw contact in mRawId is updated instead. Any mType loaded
					// from the database is overwritten here.
					_model.mType = 1;
					
					// When the target account name is non-empty and equals the value
					// MySetting.queryData(100) returns, the link to a raw contact is read from the
					// card's own mSync1 and mRawId; any other account uses the mapping table
					// instead.
					if(!_accountName.equals("") && MySetting.queryData(100).equals(_accountName))
					{
						if(_model.mType == 1)
						{
							if(!_model.mSync1.equals(""))
							{
								Cursor _tmpCursor;
								// This matches any SYNC1 that is the last "/"-separated segment
								// of the card's SYNC1 or ends in "/" and that segment; "a/b/123"
								// searches "123" or "%/123". The first hit wins.
								_tmpCursor = _act.getContentResolver().
									query(RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, 
										ContactsContract.RawContacts.SYNC1 + " = ? OR " + ContactsContract.RawContacts.SYNC1 + " LIKE ?",
										new String[]{_model.mSync1.split("/")[_model.mSync1.split("/").length -1], "%/" + _model.mSync1.split("/")[_model.mSync1.split("/").length -1]}, null);
								
								// On a hit, the raw contact found replaces the card's stored
								// mRawId.
								if(_tmpCursor.moveToFirst())
								{	
									_model.mRawId = _tmpCursor.getString(0);
									_model.mType = 2;
								}
								_tmpCursor.close();
	     					}
						}
						// Reached only when mSync1 is empty or the SYNC1 search found nothing. A
						// stored mRawId is kept only if that raw contact still exists, and when
						// mSync1 is set the raw contact must also have an empty SYNC1.
						if(_model.mType == 1 && !_model.mRawId.equals(""))
						{
							ContentResolver _resolver = _act.getContentResolver();
							if(_model.mSync1.equals(""))
							{
								Cursor _tmpCursor;
								_tmpCursor = _resolver.query(RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, 
										ContactsContract.RawContacts._ID + " =?",
										new String[]{_model.mRawId}, null);
									
								if(_tmpCursor.moveToFirst())
								{	
									_model.mRawId = _tmpCursor.getString(0);
									_model.mType = 2;
								}
								_tmpCursor.close();
							}
							else
							{
								Cursor _tmpCursor;
								_tmpCursor = _resolver.query(RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, 
									ContactsContract.RawContacts._ID + " =? AND " + ContactsContract.RawContacts.SYNC1 + "=''",
									new String[]{_model.mRawId}, null);	
								
								if(_tmpCursor.moveToFirst())
								{	
									_model.mRawId = _tmpCursor.getString(0);
									_model.mType = 2;
								}
								_tmpCursor.close();
							}
						}
					}
					else
					{
						// Each mapped raw ID for this card and account is checked in turn. The
						// first one that still exists and is not marked deleted is used and the
						// loop stops, while every stale ID met before it is removed from the
						// mapping table.
						for(String _id : DBManager.mMapping.queryRawId(_cardID, _accountName, _act))
						{
							if((_id != null) && (!_id.equals("")))
							{
								Cursor _tmpCursor;
								_tmpCursor = _act.getContentResolver().
												query(RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, 
													ContactsContract.RawContacts._ID + " =? AND " + ContactsContract.RawContacts.DELETED + "!=1",
													new String[]{_id}, null);	
								
								if(_tmpCursor != null)
								{
									if(_tmpCursor.moveToFirst())
									{	
										_model.mRawId = _tmpCursor.getString(0);
										_model.mType = 2;
										_tmpCursor.close();
										break;
									}
									else
									{
										DBManager.mMapping.deleteRawId(_id, _act);
									}
									_tmpCursor.close();
								}								
							}
						}
					}
				
					// Starts a new batch on the first card (_index 0), after 100 cards, or once
					// the previous batch carried more than 300 data operations. The check runs
					// before this card's operations are added, so a batch applied at the end of
					// the previous card is discarded here, and the card's first operation then
					// sits at position 0.
					if((notWithYlielAllowed > 300) || (_index % MAX_PER_BATCH == 0))
					{
						_mod_idx = new int[MAX_PER_BATCH];
						_mod_rawID = new int[MAX_PER_BATCH];
						_errorRawIDList = new String[MAX_PER_BATCH];
						_cardIDList = new String[MAX_PER_BATCH];
						notWithYlielAllowed = 0;
						
						_ops.clear();
						_ops = new ArrayList<ContentProviderOperation>();					
						
						_index = 0;
						_mod_idx[_index] = 0;
					}
					else
					{	
						// Otherwise the card's first operation goes at the current end of _ops.
						// For example, it lands at position 6 when the previous card produced a
						// raw contact insert, four data rows and one membership.
						_mod_idx[_index] = _ops.size();
					}
					
					// Account actually used for this card
					String _exportAccountName = _accountName;
					String _exportAccountType = _accountType;
					
					// insert contacts to android local folder 
					_builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
					// A new raw contact gets one insert, and every data row of this card refers
					// back to that insert's result.
					if(_model.mType == 1)
					{
						_builder.withValue(RawContacts.STARRED, _addToGoogleGroup ? 1 : 0);

						int _byDeviceModel = getDeviceModel(_act);
						
						// On MODEL_MOTO_DEFY the raw contact goes to the selected account when all
						// fields are not included and its type is not MOTO_BLUR_TYPE, or when the
						// type is "com.google". In the other cases it goes to the first device
						// account and is tagged through SYNC1 and SYNC3 with a value found by
						// scanning Groups.
						if(_byDeviceModel == DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY)
						{						
							// Index 0 needs at least one account on the device, since
							// getMotoModelAccount indexes the account array directly.
							Account localMotoDefyAcount = getMotoModelAccount(_act, 0);
							
							if(!_bisIncludeAllField && _accountType.compareToIgnoreCase(MOTO_BLUR_TYPE) != 0)
							{
								_builder.withValue(RawContacts.ACCOUNT_TYPE, _accountType);
								_builder.withValue(RawContacts.ACCOUNT_NAME, _accountName);
							}
							else if(_bisIncludeAllField)
							{						
								_builder.withValue(RawContacts.ACCOUNT_TYPE, localMotoDefyAcount.type);
								_builder.withValue(RawContacts.ACCOUNT_NAME, localMotoDefyAcount.name);
								
								// getMotoBlurLocalID yields only 0 or -1, so SYNC1 is written as 0
								// and SYNC3 as "blur" only when a matching group exists.
								Long _long = getMotoBlurLocalID(_act, _accountType);							
								if(_long >= 0)
								{
									_builder.withValue(RawContacts.SYNC1, _long);
									_builder.withValue(RawContacts.SYNC3, "blur");
								}
								
								// The resolved value, -1 included, replaces the stored target
								// category ID when the caller asks for it.
								if(_bisSaveToStaticVariable == true){
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(_act, _long);
								}
							}
							else if(_accountType.compareToIgnoreCase("com.google") == 0)
							{
								_builder.withValue(RawContacts.ACCOUNT_TYPE, _accountType);
								_builder.withValue(RawContacts.ACCOUNT_NAME, _accountName);
							}
							else
							{
								_builder.withValue(RawContacts.ACCOUNT_TYPE, localMotoDefyAcount.type);
								_builder.withValue(RawContacts.ACCOUNT_NAME, localMotoDefyAcount.name);
								
								// For example, an account named "T:name" matches a live group
								// titled "T". That group's SYNC1 is written to SYNC1, and "EAS:"
								// followed by the same value is written to SYNC3.
								Long _long = getMotoDefyGroupID(_act, _accountName);
								if(_long >= 0)
								{
									_builder.withValue(RawContacts.SYNC1, _long);
									_builder.withValue(RawContacts.SYNC3, "EAS" + ":" + _long);
								}
								
								if(_bisSaveToStaticVariable == true){
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(_act, _long);
								}
							}
						}
						else if(_byDeviceModel == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID || _byDeviceModel == DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO)
						{		
							///Special case for DROID series
							//Use Google account to determin local folder.
							//Use user selected account to determin exchange account.
							
							if(_bisIncludeAllField == true)
							{
								//Export Card to AP local folder
								int _accountIndex = findMotoAccount(_act, MOTO_DROIDX_LOCAL);
								// With all fields included, the first MOTO_DROIDX_LOCAL account is
								// used, falling back to the first device account when none exists.
								if(_accountIndex == -1) _accountIndex = 0;
														
								Account _account = getMotoModelAccount(_act, _accountIndex);
								
								_builder.withValue(RawContacts.ACCOUNT_TYPE, _account.type);
								_builder.withValue(RawContacts.ACCOUNT_NAME, _account.name);  
								
							}
							else
							{
								// A "com.google" target keeps the selected account. Any other
								// target goes to the first MOTO_DROIDX_EXCHANGE account, or to
								// index 1 when none exists, which needs at least two accounts on
								// the device.
								if(_accountType.compareToIgnoreCase("com.google") == 0)
								{
									_builder.withValue(RawContacts.ACCOUNT_TYPE, _accountType);
									_builder.withValue(RawContacts.ACCOUNT_NAME, _accountName);  
								}
								else
								{
									//Export Card to AP service
									int _accountIndex = findMotoAccount(_act, MOTO_DROIDX_EXCHANGE);
									if(_accountIndex == -1) _accountIndex = 1;
									
									Account _account = getMotoModelAccount(_act, _accountIndex);
		
									_builder.withValue(RawContacts.ACCOUNT_TYPE, _account.type);
									_builder.withValue(RawContacts.ACCOUNT_NAME, _account.name);  
									
									Long _exchangeID = -1L;
									
									// With exactly one MOTO_BLUR_TYPE account the ID comes from
									// the Groups table. Otherwise the stored EAS slots are
									// searched by name first, and then the device account list is
									// counted through getMotoDroidAccountID.
									if(getMotoDroidExchangeCount(_act) == 1)
									{
										_exchangeID = getMotoDroidExchangeID(_act); 
									}
									else 
									{
										_exchangeID = getMotoDroidAccountID(_act, _accountName, _accountType, true);
										if(_exchangeID == -1L)
										{
											_exchangeID = getMotoDroidAccountID(_act, _accountName, _accountType, false);									
										}
									}								
									
									// SYNC3 pairs "EAS:" with the same ID, for example "EAS:3" for
									// ID 3.
									_builder.withValue(RawContacts.SYNC1, _exchangeID);
									_builder.withValue(RawContacts.SYNC3, "EAS" + ":" + _exchangeID);
									
									// The group saved to preferences is the first live group of
									// the chosen account's type, not the value written to SYNC1.
									Long _droidGroupID = getMotoDroidGroupID(_act, _account.type);									
									if(_bisSaveToStaticVariable == true){
										AppPreferenceManager.getInstance().setTargetAccountCategoryID(_act, _droidGroupID);
									}
								}
							}
						}
						else
						{
							// Only SDK 36 and above consult the system default account; older
							// releases keep the preference account.
							if( Build.VERSION.SDK_INT >= 36 )
							{
								// Use the system default account for new contacts when one is set.
								// RawContacts.DefaultAccount is API 36 and the build compiles against
								// API 35, so it is reached by reflection.
								try
								{
								Object account = Class.forName("android.provider.ContactsContract$RawContacts$DefaultAccount").getMethod("getDefaultAccountForNewContacts", ContentResolver.class).invoke(null, _act.getContentResolver());
								if(account != null)
								{
									// 2: local account, 3/4: cloud or SIM account
									switch((Integer) account.getClass().getMethod("getState").invoke(account))
									{
										case 3:
										case 4:
											Account defaultAccount = (Account) account.getClass().getMethod("getAccount").invoke(account);
											_exportAccountName = defaultAccount.name;
											_exportAccountType = defaultAccount.type;
											break;

										case 2:
											_exportAccountName = RawContacts.getLocalAccountName(_act);
											_exportAccountType = RawContacts.getLocalAccountType(_act);
											break;

										// Any other state keeps the preference account, and so
										// does a null default or a failed reflective call.
										default:
											break;
									}
								}
								}
								catch (ReflectiveOperationException e)
								{
									// keep the preference account
								}
							}
							
							// An include-all export to an account with an empty name writes null
							// account type and name, so the raw contact is stored without an
							// account. A null name fails this test and writes the values as they
							// are.
							if(_bisIncludeAllField && _exportAccountName != null && _exportAccountName.isEmpty())
							{
								_builder.withValue(RawContacts.ACCOUNT_TYPE, null);
								_builder.withValue(RawContacts.ACCOUNT_NAME, null);
							}
							else
							{
								_builder.withValue(RawContacts.ACCOUNT_TYPE, _exportAccountType);
								_builder.withValue(RawContacts.ACCOUNT_NAME, _exportAccountName);
							}
						}
						
						// This insert sits at position _mod_idx[_index], which the card's data
						// rows reference.
						_ops.add(_builder.build());
					}
					else
					{
						// set operation of deleting data
						_builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
						
						// An update first clears the existing data rows of every exported kind,
						// and the rows are then re-inserted. Because AND binds tighter than OR in
						// the last clause, the only group membership rows removed are those for
						// the "My Contacts" group and the target group. The 16 arguments fill the 16 placeholders in
						// this order.
						String[] _selectionPara = new String[] 
						{
							_model.mRawId, 
							_accountName, 
							Email.CONTENT_ITEM_TYPE,
							Im.CONTENT_ITEM_TYPE,
							Nickname.CONTENT_ITEM_TYPE,
							Organization.CONTENT_ITEM_TYPE,
							Phone.CONTENT_ITEM_TYPE,
							StructuredName.CONTENT_ITEM_TYPE,
							StructuredPostal.CONTENT_ITEM_TYPE,
							Note.CONTENT_ITEM_TYPE,
							Website.CONTENT_ITEM_TYPE,
							Photo.CONTENT_ITEM_TYPE,
							Event.CONTENT_ITEM_TYPE,
							GroupMembership.CONTENT_ITEM_TYPE,
							String.valueOf(_groupID), 
							String.valueOf(_GroupID != -1L ? _GroupID : _groupID), 
						};
						// Beyond the raw contact ID, the selection requires the account name to
						// equal _accountName, so rows are deleted only from a raw contact in that
						// account.
						_builder = _builder.withSelection(
							Data.RAW_CONTACT_ID + " =? AND " + RawContacts.ACCOUNT_NAME + "=? AND " +
							"(" + Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? OR " +
								  Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + " IN (?,?))",
							_selectionPara);
						// The delete sits at _mod_idx[_index]. Its result is a row count rather
						// than a URI, so after the batch, updates use the stored mRawId instead of
						// reading a result.
						_ops.add(_builder.build());
					}
					
					boolean _bExported;
					try
					{
						// GOOGLE writes the full field set and is chosen for "com.google"
						// accounts, compared ignoring case, and for every include-all export. Any
						// other account gets the capped EXCHANGE set.
						if ("com.google".equalsIgnoreCase(_exportAccountType) || _bisIncludeAllField)
						{
							_bExported = doExportContact(_act, _model, _ops, _builder, _mod_idx[_index], EXPORT_TYPE.GOOGLE);
						}
						else
						{
							_bExported = doExportContact(_act, _model, _ops, _builder, _mod_idx[_index], EXPORT_TYPE.EXCHANGE);
						}
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
						_bExported = false;
					}
					catch (OperationApplicationException e)
					{
						e.printStackTrace();
						_bExported = false;
					}
					
					// doExportContact only ever returns true, so _bExported is false only when
					// that call throws.
					if (_bExported)
					{	
						// A starred card also joins its account's starred group, but only on SDK
						// 14 or later and only when all fields are not included. getGmailStarredID
						// returns -1 for any account type other than "com.google", which skips
						// this step.
						if( (getSDKVersionNumber() >= 14) &&
							(_bisIncludeAllField == false) &&
							(_addToGoogleGroup == true) )
						{
							final long GMail_Group_ID = getGmailStarredID(_act, _exportAccountName, _exportAccountType);
							if(GMail_Group_ID != -1)
							{
								if( _model.mType == 1 )
								{
									_builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
									_builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, _mod_idx[_index]);
									_builder.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
								}
								else
								{
									// For an update, every GroupMembership row of the raw contact
									// that the earlier delete left in place is moved to the
									// starred group.
									_builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI).
										withSelection(GroupMembership.RAW_CONTACT_ID + " =? AND " + GroupMembership.MIMETYPE + "=?",
											new String[] {_model.mRawId, GroupMembership.CONTENT_ITEM_TYPE});
								}
								notWithYlielAllowed ++ ;
								_builder.withValue(GroupMembership.GROUP_ROW_ID, GMail_Group_ID);
								_ops.add(_builder.build());
							}
						}
						
						// Every exported card also gets one membership: the target group when one
						// was given, otherwise the "My Contacts" group found at the start, whose
						// ID is -1 when no such group was found.
						if(_GroupID != -1L)
						{
							// Add membership of the target group
							_builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							if(_model.mType == 1)
							{
								_builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, _mod_idx[_index]);
							}
							else
							{
								_builder.withValue(GroupMembership.RAW_CONTACT_ID, _model.mRawId);
							}
							
							_builder.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
							notWithYlielAllowed ++;
							_builder.withValue(GroupMembership.GROUP_ROW_ID, _GroupID);
							_ops.add(_builder.build());
						}
						else
						{
							// Add membership of the "My Contacts" group
							_builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							if(_model.mType == 1)
							{
								_builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, _mod_idx[_index]);
							}
							else
							{
								_builder.withValue(GroupMembership.RAW_CONTACT_ID, _model.mRawId);
							}
							
							_builder.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
							notWithYlielAllowed ++;
							_builder.withValue(GroupMembership.GROUP_ROW_ID, _groupID);
							_ops.add(_builder.build());
						}
						
						// Slot _index records this card for the result pass, and it is filled only
						// once all of the card's operations are in _ops.
						_errorRawIDList[_index] = _model.mRawId;
						_mod_rawID[_index] = _model.mType;
						_cardIDList[_index] = _cardID;
						_index++;
						_exportedCount++;
						
						// The batch is applied after 100 cards, after more than 300 data
						// operations, or at the last card in the list that can be loaded.
						if((notWithYlielAllowed > 300) || (_index % MAX_PER_BATCH == 0) || (_listPos == _lastLoadable))
						{
							ContentProviderResult[] cpResults;
							try
							{
								cpResults = _act.getContentResolver().applyBatch(ContactsContract.AUTHORITY, _ops);
							}
							catch (RemoteException e)
							{
								// A failed batch leaves the result unchanged
								e.printStackTrace();
								// continue skips the result pass and the progress message, and
								// _ret is not set. The unapplied operations are dropped when the
								// next card starts a new batch, because the condition that
								// triggered this apply still holds at that point.
								continue;
							}
							catch (OperationApplicationException e)
							{
								e.printStackTrace();
								continue;
							}
							catch (SQLiteException e)
							{
								e.printStackTrace();
								continue;
							}
							
							try
							{
								// Results are read by position: cpResults[_mod_idx[i]] belongs to
								// the raw contact insert of card i, and the last path segment of
								// its URI is the new raw contact ID, so a URI ending in /57 gives
								// 57.
								String _selected = MySetting.queryData(100);
								
								for(int i = 0; i < _index; i++)
								{
									// For the account matching MySetting.queryData(100), the raw
									// ID is stored on the card: the existing ID for updates and
									// the new one for inserts. For other accounts only inserts add
									// a mapping row, since updated cards were found through an
									// existing mapping.
									if(!_accountName.equals("") && _selected.equals(_accountName))
									{
										if(_mod_rawID[i] == 2)
										{
											DBManager.mCard.updateRawId(Integer.valueOf(_errorRawIDList[i]), _cardIDList[i], _act);
										}
										else
										{
											DBManager.mCard.updateRawId(Integer.valueOf(cpResults[_mod_idx[i]].uri.getLastPathSegment()), _cardIDList[i], _act);
										}
									}
									else if(_mod_rawID[i] != 2)
									{
										DBManager.mMapping.insertMappingTable(_cardIDList[i], cpResults[_mod_idx[i]].uri.getLastPathSegment(), "", _accountName, _act);
									}
								}
								
								if (_handler != null)
								{
									// arg1 counts applied batches from 1, so three applied batches
									// send 1, 2 and 3.
									_handler.obtainMessage(MESSAGE_CONTACT_STEP_COUNT, _stepCount++, 0).sendToTarget();
								}
							}
							catch (SQLiteException e)
							{
								e.printStackTrace();
							}
							// One successful batch is enough to make the result 0, even if other
							// batches failed.
							_ret = 0;
						}
					}
				}
			}
		}

		// Check if no any card was exported
		if (_actuallyExportNumber == 0)
		{
			// Only cards that loaded are counted, so a list made up entirely of deleted or
			// unloadable cards gives -2.
			_ret = -2;
		}

		LogUtil.writeToLogFile(_act, "exportContactAPI End\n");
	
		return _ret;
	}

	/**
	 * Returns the account at the given position in AccountManager.getAccounts(). The index must be
	 * below the account count, or the array access throws.
	 */
	private static Account getMotoModelAccount(Context context, int index)
	{
		AccountManager accMgr = AccountManager.get(context);
		Account[] accounts = null;
		
		accounts = accMgr.getAccounts();		
		
		return accounts[index];
	}
	
	/**
	 * Scans groups in _id order for the first row whose account type equals accType exactly and
	 * whose SYNC1 reads as 0, and returns that SYNC1. The result is therefore 0 when such a group
	 * exists and -1 otherwise.
	 */
	private static Long getMotoBlurLocalID(Context context, String accType)
	{
		Long _long = -1L;
		
		ContentResolver resolver = context.getContentResolver();
		Cursor mCursor = resolver.query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, "_id");
		if (mCursor != null)
		{
			while (mCursor.moveToNext())
			{
				if(mCursor.getString(GROUP_INDEX.ACCOUNT_TYPE) != null 
					&& mCursor.getString(GROUP_INDEX.ACCOUNT_TYPE).compareTo(accType) == 0
					&& mCursor.getLong(GROUP_INDEX.SYNC1) == 0)
				{
					_long = mCursor.getLong(GROUP_INDEX.SYNC1);
					break;
				}	
			}
			mCursor.close();
		}
		return _long;
	}
	
	/***********************************MOTO Defy***************************************/
	private static Long getMotoDefyGroupID(Context context, String accountName)
	{
		// Stays -1 when no live group's title followed by ":" begins accountName; for example,
		// title "T" matches account "T:name".
		Long _long = -1L;
		
		ContentResolver resolver = context.getContentResolver();
		Cursor mCursor = resolver.query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, "_id");
		if (mCursor != null)
		{
			while (mCursor.moveToNext())
			{
				if( 
						(Long.valueOf(mCursor.getLong(GROUP_INDEX.DELETED)) == 0) && 
						(mCursor.getString(GROUP_INDEX.TITLE) != null) && 
						(accountName.startsWith(mCursor.getString(GROUP_INDEX.TITLE) + ":"))
		    	  )
				{
					// The last matching group wins
					_long = mCursor.getLong(GROUP_INDEX.SYNC1);
				}	
			}		
			mCursor.close();
		}
		
		return _long;
	}
	/***********************************MOTO Defy***************************************/
	
	
	/************************************MOTO Blur***************************************/
	
	private static int findMotoAccount(Context context, String accType)
	{	
		// Gives the position of the first account whose type equals accType ignoring case, or -1
		// when there is none. Callers pass the position to getMotoModelAccount, which indexes a
		// fresh getAccounts() result.
		AccountManager accountManager = AccountManager.get(context);
		Account[] accountList = accountManager.getAccounts();
		
		for(int j = 0; j < accountList.length; j++)
		{
			Account account = accountList[j];
			String accountType = account.type;
			if(accountType.equalsIgnoreCase(accType)) return j;
		}

		return -1;
	}
	
	
	/**
	 * Counts the accounts whose type equals MOTO_BLUR_TYPE exactly, case included.
	 * exportContactAPI takes the Groups-based ID only when this count is 1.
	 */
	private static int getMotoDroidExchangeCount(Context context)
	{
		int count = 0;
		AccountManager amgr = AccountManager.get(context);
		if(amgr != null)
		{
			Account[] all_accounts = amgr.getAccounts();
			
			for (Account account : all_accounts)
			{
				if(account.type.compareTo(MOTO_BLUR_TYPE) == 0) count++;
			}
		}
		return count;
	}
	
	
	/**
	 * Returns the SYNC1 of the last group, in _id order, whose account type equals MOTO_DROID_TYPE
	 * ignoring case and that has a SYNC1, or 1 when there is none. SYNC1 must parse as a decimal
	 * long, or Long.valueOf throws NumberFormatException.
	 */
	private static Long getMotoDroidExchangeID(Context context)
	{
		Long _long = 1L;
				
		ContentResolver resolver = context.getContentResolver();
		Cursor mCursor = resolver.query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, "_id");
		if (mCursor != null)
		{
			while (mCursor.moveToNext())
			{
				String accType = mCursor.getString(GROUP_INDEX.ACCOUNT_TYPE);
				if(accType != null && 
					(
						accType.compareToIgnoreCase(MOTO_DROID_TYPE) == 0) &&
						(mCursor.getString(GROUP_INDEX.SYNC1) != null)
					)
				{
					_long = Long.valueOf(mCursor.getString(GROUP_INDEX.SYNC1));
				}
			}
			
			mCursor.close();
		}
		
		return _long;
	}
	
	/**
	 * Returns the _id of the first live group, in _id order, whose account type equals accountType
	 * exactly, or -1 when none does.
	 */
	private static Long getMotoDroidGroupID(Context context, String accountType)
	{
		Long _long = -1L;
		
		ContentResolver resolver = context.getContentResolver();
		Cursor mCursor = resolver.query(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, "_id");
		if (mCursor != null)
		{
			while (mCursor.moveToNext())
			{
				if( Long.valueOf(mCursor.getLong(GROUP_INDEX.DELETED)) == 0 &&
					mCursor.getString(GROUP_INDEX.ACCOUNT_TYPE) != null && 
					(accountType.compareTo(mCursor.getString(GROUP_INDEX.ACCOUNT_TYPE)) == 0))
				{
					_long = mCursor.getLong(GROUP_INDEX._ID);
					break;
				}
			}
			mCursor.close();
		}
		
		return _long;
	}
	
	/**
	 * Returns Build.VERSION.SDK_INT; the 0 fallback is taken only if the conversion throws.
	 */
	private static int getSDKVersionNumber()
	{
		int sdkVersion;
		try
		{
			sdkVersion = Integer.valueOf( Build.VERSION.SDK_INT );
		}
		catch(NumberFormatException nfe)
		{
			sdkVersion = 0;
		}
		
		return sdkVersion;
	}

	/**
	 * With flag true, EAS preference slots 1 to 8 are searched for a name equal to accountName
	 * ignoring case, and the first matching slot's stored ID is returned. With flag false, a count
	 * starts at -1 and rises at each account after the first MOTO_DROID_TYPE account, and it is
	 * returned at the account whose type and name equal the arguments. For [A, L, X, Y] with L of
	 * that type and Y the target, the count runs -1, -1, 0, 1, so 1 is returned; without a match,
	 * the final count is returned.
	 */
	private static Long getMotoDroidAccountID(Context context, String accountName, String accountType, boolean flag)
	{
		Long _long = -1L;
		if(flag == false)
		{ 
			AccountManager amgr = AccountManager.get(context);
			if(amgr != null)
			{
				Account[] all_accounts = amgr.getAccounts();
				
				boolean bEncounterMotoLocal = false;
				
				for (Account account : all_accounts)
				{
					if(bEncounterMotoLocal == true) _long ++;
					
					if(account.type.compareToIgnoreCase(MOTO_DROID_TYPE) == 0) bEncounterMotoLocal = true;
					
					if(account.type.compareTo(accountType)== 0 &&
					(account.name.compareTo(accountName) == 0))
					{
						return _long;
					}
				}
			}	
		}
		else
		{
			// Look up the ID of the stored EAS account with the same name
			boolean match = false;
			
			for(int i = 1; i <= 8 && match == false; i++)
			{
				if(AppPreferenceManager.getInstance().getEASAccountName(context, i) != null &&
					accountName.compareToIgnoreCase(AppPreferenceManager.getInstance().getEASAccountName(context, i)) == 0)
				{
					match = true;
					_long = AppPreferenceManager.getInstance().getEASAccountID(context, i);
				}
			}
		}
	
		
		return _long;
	}
	
	/**
	 * Only "com.google" accounts are searched. Groups are read sorted by account type, and the
	 * first group whose account name equals _accountName and whose title equals
	 * GroupDefs.STARRED_IN_ANDROID gives its _id. Rows are matched on name and title only, not on
	 * account type, and any other type or no match returns -1.
	 */
	private static long getGmailStarredID(Context context, String _accountName, String _accountType)
	{
        long groupID = -1;

        if ( "com.google".equals(_accountType))
        {
            Cursor c = context.getContentResolver().query(
                    Groups.CONTENT_URI,
                    new String[]
                    { Groups.ACCOUNT_TYPE, Groups.ACCOUNT_NAME, Groups.TITLE, Groups._ID }, null, null,
                    Groups.ACCOUNT_TYPE);

            if (c != null)
            {
                while (c.moveToNext())
                {
                    if (c.getString(1) != null && c.getString(1).compareTo(_accountName) == 0
                        && c.getString(2) != null && c.getString(2).compareTo(GroupDefs.STARRED_IN_ANDROID) == 0
                        && c.getString(3) != null)
                    {
                        groupID = c.getLong(3);
                        break;
                    }
                }

                c.close();
            }           
        }

        return groupID;
	}
	/***********************************MOTO Droid & Pro***************************************/
	
	private static int getDeviceModel(Context context)
	{
		// A model name equal to SPECIAL_MODEL_TYPE1, ignoring case, decides the result before any
		// account is checked. Otherwise accounts are read in getAccounts() order, and
		// MODEL_GENERAL remains when none matches.
		int _returnModel = DEVICE_MODEL_TYPE.MODEL_GENERAL;
		
		if(Build.MODEL.compareToIgnoreCase(SPECIAL_MODEL_TYPE1) == 0)
		{
			_returnModel = DEVICE_MODEL_TYPE.MODEL_MOTO_DROID_PRO;
		}
		else
		{
			AccountManager accMgr = AccountManager.get(context);
			if(accMgr != null)
			{
				// The first Motorola account found decides the model
				Account[] accounts = accMgr.getAccounts();
				if(accounts != null)
				{
					for(Account acctmp : accounts)
					{
						int compareValue = acctmp.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE2);
									
						if(compareValue == 0)
						{
							_returnModel = DEVICE_MODEL_TYPE.MODEL_MOTO_DEFY;
							break;
						}
						else
						{
							compareValue = acctmp.type.compareToIgnoreCase(SPECIAL_MODEL_TYPE3);
							
							if(compareValue == 0)
							{
								_returnModel = DEVICE_MODEL_TYPE.MODEL_MOTO_DROID;
								break;
							}
						}
						
					}
				}
			}
		}
		
		return _returnModel;
	}

	/**
	 * Append the operations writing the card's fields to the contact
	 * 
	 * @return always true
	 */
	public static boolean doExportContact(Context context, CardModel model, ArrayList<ContentProviderOperation> operationList, 
		ContentProviderOperation.Builder builder, int position, int _method) throws RemoteException,
		OperationApplicationException
	{
		// Back-reference index of the raw contact insert operation
		int index = position;

		// Without a license, nickname, address, email, website, IM, event, registration-number and
		// field 11 entries are skipped and only one phone is written. The photo, the first name,
		// the organization and any extra names are written either way.
		boolean _bLicense = ProtectionUtil.checkLicense(context);
		
		// Import profile picture
		String strImagePath = ImageManager.getProfileImagePath(model.mID);

		if(strImagePath != null && !strImagePath.isEmpty()) 
		{
			File file = new File(strImagePath);
			if(file.exists())
			{
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				// Every data row follows the same rule: a new raw contact (mType 1) is reached by
				// a back reference to the operation at index, which resolves only inside the same
				// applyBatch call, while an update writes mRawId directly.
				if(model.mType == 1)
				{
					builder.withValueBackReference(Photo.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(Photo.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(Photo.IS_SUPER_PRIMARY, 1);
				builder.withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				// Like every data row below, this raises notWithYlielAllowed when the row is
				// built; for EXCHANGE rows that a limit later leaves out, the count still rises.
				notWithYlielAllowed ++;
				
				try {
					FileInputStream fIn = new FileInputStream(file);
					// The buffer is sized by available(), and reading repeats while bytes remain.
					// If opening or reading throws, the operation is still added below, without
					// photo bytes when the open itself failed.
					byte[] bytes = new byte[fIn.available()];

					while (fIn.available() > 0)
					{
						if (fIn.read(bytes) == -1)
						{
							break;
						}
					}
					builder.withValue (ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				operationList.add(builder.build());
			}
		}

		// Localized label used for addresses of type other and for unrecognized IM subtypes.
		String _otherStr = context.getResources().getString(R.string.Com_Other);
		
		// Import name (first name field only)
		if(!model.mNormalizedFields.get(0).isEmpty())
		{
			int _nameCount = 0;
			for (CardFieldModel f : model.mNormalizedFields.get(0))
			{
				// Only the first name field becomes the structured name; the remaining names go
				// into the note further down.
				if(_nameCount >= 1) break;
				
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if(model.mType == 1)
				{
					builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(StructuredName.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				notWithYlielAllowed ++;
				
				// The mData slots used are 0 prefix, 1 given, 2 middle, 3 family and 4 suffix. For
				// GOOGLE (_method 0), slots 5 and 7 are also written as the phonetic given and
				// family names.
				builder.withValue(StructuredName.FAMILY_NAME, f.mData[3]);
				builder.withValue(StructuredName.GIVEN_NAME, f.mData[1]);
				builder.withValue(StructuredName.PREFIX, f.mData[0]);
				builder.withValue(StructuredName.MIDDLE_NAME, f.mData[2]);
				builder.withValue(StructuredName.SUFFIX, f.mData[4]);
				if(_method == 0)
				{
					builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, f.mData[5]);
					builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, f.mData[7]);
				}
				operationList.add(builder.build());
				
				_nameCount ++;
			}
		}
		
		// Import nickname 
		if(!model.mNormalizedFields.get(9).isEmpty())
		{
			for (CardFieldModel f : model.mNormalizedFields.get(9))
			{
				// Nickname entries with a null or empty value add no row.
				if(_bLicense == false) break;
				
				if( f.mValue != null && !f.mValue.isEmpty())
				{
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if(model.mType == 1)
					{
						builder.withValueBackReference(Nickname.RAW_CONTACT_ID, index);
					}
					else
					{
						builder.withValue(Nickname.RAW_CONTACT_ID, model.mRawId);
					}
					
					builder.withValue(Nickname.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
					notWithYlielAllowed ++;

					builder.withValue(Nickname.NAME, f.mValue);
					builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
					
					operationList.add(builder.build());
				}	
			}
		}

		// Import addresses
		if (!model.mNormalizedFields.get(4).isEmpty())
		{
			// Exchange accounts take one address of each kind
			int workAddress = 1;
			int homeAddress = 1;
			int otherAddress = 1;
			for (CardFieldModel f : model.mNormalizedFields.get(4))
			{
				if(_bLicense == false) break;
				
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if(model.mType == 1)
				{
					builder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(StructuredPostal.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
				notWithYlielAllowed ++;

				builder.withValue(StructuredPostal.STREET, f.mData[0]);
				builder.withValue(StructuredPostal.CITY, f.mData[1]);
				builder.withValue(StructuredPostal.REGION, f.mData[2]);
				builder.withValue(StructuredPostal.POSTCODE, f.mData[3]);			
				builder.withValue(StructuredPostal.COUNTRY, f.mData[4]);
				
				// For EXCHANGE with addresses [work, work, home], the first work address and the
				// home address are added, while the second work address is built but dropped
				// because workAddress is already 0. Unknown subtypes are written only for GOOGLE,
				// as a custom type labelled UNKNOW_LABEL through DATA3.
				switch (f.mSubtype) 
				{
				case 301:	// work
					builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (workAddress > 0))
						{
							operationList.add(builder.build());
							workAddress --;
						}
					}
					break;
				case 302:	// home
					builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (homeAddress > 0))
						{
							operationList.add(builder.build());
							homeAddress --;
						}
					}
					break;
				case 303:	// other
					builder.withValue(StructuredPostal.LABEL, _otherStr);
					builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
					
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (otherAddress > 0))
						{
							operationList.add(builder.build());
							otherAddress --;
						}
					}
					break;
				default:
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						builder.withValue(Data.DATA3, UNKNOW_LABEL);
						builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
						operationList.add(builder.build());
					}
					
					break;
				}	
			}
		}

		// Import title and company (first field only)
		if (!model.mNormalizedFields.get(3).isEmpty())
		{
			// The loop breaks after its first pass, so only the first organization field is
			// written, for either method and with or without a license.
			for (CardFieldModel f : model.mNormalizedFields.get(3))
			{
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if(model.mType == 1)
				{
					builder.withValueBackReference(Organization.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(Organization.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				notWithYlielAllowed ++;

				builder.withValue(Data.DATA4, f.mData[6]);	//Title
				builder.withValue(Data.DATA1, f.mData[1]);	//Company
				builder.withValue(Data.DATA5, f.mData[4]);	//Department
				builder.withValue(Data.DATA2, Organization.TYPE_WORK);
				operationList.add(builder.build());
				
				break;
			}
		}
		
		// Import email
		if (!model.mNormalizedFields.get(2).isEmpty())
		{
			// Exchange accounts take one email of each kind
			int workEmail = 1;
			int homeEmail = 1;
			int otherEmail = 1;
			
			for (CardFieldModel f : model.mNormalizedFields.get(2))
			{
				if(_bLicense == false) break;
				
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if(model.mType == 1)
				{
					builder.withValueBackReference(Email.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(Email.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
				notWithYlielAllowed ++;

				builder.withValue(Email.DATA1, f.mValue);
				
				// Emails follow the same pattern as addresses. EXCHANGE keeps the first work, home
				// and other entry and drops unknown subtypes, while GOOGLE keeps every entry and
				// labels unknown ones UNKNOW_LABEL.
				switch (f.mSubtype) 
				{
				case 701:	// work
					builder.withValue(Email.TYPE, Email.TYPE_WORK);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (workEmail > 0))
						{
							operationList.add(builder.build());
							workEmail --;
						}
					}
					break;
				case 702:	// home
					builder.withValue(Email.TYPE, Email.TYPE_HOME);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (homeEmail > 0))
						{
							operationList.add(builder.build());
							homeEmail --;
						}
					}
					break;
				case 703:	// other
					builder.withValue(Email.TYPE, Email.TYPE_OTHER);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (otherEmail > 0))
						{
							operationList.add(builder.build());
							otherEmail --;
						}
					}
					break;	
				default:
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						builder.withValue(Data.DATA3, UNKNOW_LABEL);
						builder.withValue(Email.TYPE, Email.TYPE_CUSTOM);
						operationList.add(builder.build());
					}
					break;
				}	
			}
		}

		// Import phones 
		if (!model.mNormalizedFields.get(1).isEmpty())
		{
			// Limits per kind for Exchange accounts
			int workPhone = 2;
			int homePhone = 2;
			int mobilePhone = 1;
			int pagerPhone = 1;
			int faxWorkPhone = 1;
			int faxHomePhone = 1;
			// Number of phones added; without a license only one is exported
			int _exportPhoneCount = 0;
				
			for (CardFieldModel f : model.mNormalizedFields.get(1))
			{
				// The license limit counts only phones actually added, since EXCHANGE skips reach
				// continue before _exportPhoneCount rises. For an unlicensed EXCHANGE card with
				// [main, mobile], main is skipped, mobile is added and counted, and the loop then
				// stops.
				if(_bLicense == false && _exportPhoneCount >= 1) break;
				
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if(model.mType == 1)
				{
					builder.withValueBackReference(Phone.RAW_CONTACT_ID, index);
				}
				else
				{
					builder.withValue(Phone.RAW_CONTACT_ID, model.mRawId);
				}
				
				builder.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

				notWithYlielAllowed ++;

				builder.withValue(Phone.NUMBER, f.mValue);
				
				// EXCHANGE writes at most two work, two home, one mobile, one pager, one work fax
				// and one home fax number, and skips main, 605, other, 611 and unknown subtypes.
				// GOOGLE writes every number, giving 605, 611 and unknown subtypes a custom type
				// with a text label in DATA3.
				switch (f.mSubtype) 
				{
				case 601:	// work
					builder.withValue(Phone.TYPE, Phone.TYPE_WORK);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (workPhone > 0))
						{
							operationList.add(builder.build());
							workPhone --;
						}
						else
						{
							continue;
						}
					}
					break;
				case 602:	// home
					builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (homePhone > 0))
						{
							operationList.add(builder.build());
							homePhone --;
						}
						else
						{
							continue;
						}				
					}
					break;
				case 603:	// mobile
					builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (mobilePhone > 0))
						{
							operationList.add(builder.build());
							mobilePhone --;
						}
						else
						{
							continue;
						}				
					}
					break;
				case 604:	// main
					builder.withValue(Phone.TYPE, Phone.TYPE_MAIN);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						continue;
					}
					break;
				case 605:	// iPhone
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						builder.withValue(Data.DATA3, context.getResources().getString(R.string.Com_FieldSubType_IPhone));
						builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
						operationList.add(builder.build());
					}
					else
					{
						continue;
					}
					break;
				case 606:	// pager
					builder.withValue(Phone.TYPE, Phone.TYPE_PAGER);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (pagerPhone > 0))
						{
							operationList.add(builder.build());
							pagerPhone --;
						}
						else
						{
							continue;
						}				
					}
					break;
				case 607:	// work fax
					builder.withValue(Phone.TYPE, Phone.TYPE_FAX_WORK);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (faxWorkPhone > 0))
						{
							operationList.add(builder.build());
							faxWorkPhone --;
						}
						else
						{
							continue;
						}				
					}
					break;
				case 608:	// home fax
					builder.withValue(Phone.TYPE, Phone.TYPE_FAX_HOME);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						if((_method == EXPORT_TYPE.EXCHANGE) && (faxHomePhone > 0))
						{
							operationList.add(builder.build());
							faxHomePhone --;
						}
						else
						{
							continue;
						}				
					}
					break;
				case 609:	// other
					builder.withValue(Phone.TYPE, Phone.TYPE_OTHER);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					else
					{
						continue;
					}
					break;
				case 611:	// Google Voice
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						String strVal = context.getResources().getString(R.string.Com_FieldSubType_GoogleVoice);
						
						builder.withValue(Data.DATA3, strVal);
						builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
						operationList.add(builder.build());
					}
					else
					{
						continue;
					}
					break;
				default:
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						builder.withValue(Data.DATA3, UNKNOW_LABEL);
						builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
						operationList.add(builder.build());
					}
					else
					{
						continue;
					}
					break;
				}	
				_exportPhoneCount ++;
			}
		}

		// Import website
		if (!model.mNormalizedFields.get(5).isEmpty())
		{
			for (CardFieldModel f : model.mNormalizedFields.get(5))
			{
				if(_bLicense == false) break;
				
				if (model.mType == 1)
				{
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(Website.RAW_CONTACT_ID, index);
					builder.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				}
				else
				{
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue(Website.RAW_CONTACT_ID, model.mRawId)
						.withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
				}
				notWithYlielAllowed ++;

				builder.withValue(Website.DATA1, f.mValue);
				
				// Homepage (801), blog (809) and profile (810) are written for both methods. Work,
				// home and any other subtype are written only for GOOGLE, the last of these as
				// TYPE_OTHER.
				switch (f.mSubtype)
				{
				case 801:
					builder.withValue(Website.TYPE, Website.TYPE_HOMEPAGE);
					operationList.add(builder.build());
					break;
				case 802:
					builder.withValue(Website.TYPE, Website.TYPE_WORK);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					break;
				case 803:
					builder.withValue(Website.TYPE, Website.TYPE_HOME);
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						operationList.add(builder.build());
					}
					break;
				case 809:
					builder.withValue(Website.TYPE, Website.TYPE_BLOG);
					operationList.add(builder.build());
					break;
				case 810:
					builder.withValue(Website.TYPE, Website.TYPE_PROFILE);
					operationList.add(builder.build());
					break;
				default:
					if(_method == EXPORT_TYPE.GOOGLE)
					{
						builder.withValue(Website.TYPE, Website.TYPE_OTHER);
						operationList.add(builder.build());
					}
					break;
				}	
			}
		}
		
		// Import IM
		if(_method == EXPORT_TYPE.GOOGLE)
		{
			// IM rows and both kinds of event rows are written only for GOOGLE.
			if(!model.mNormalizedFields.get(6).isEmpty())
			{
				for (CardFieldModel f : model.mNormalizedFields.get(6))
				{
					if(_bLicense == false) break;
					
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if(model.mType == 1)
					{
						builder.withValueBackReference(Im.RAW_CONTACT_ID, index);
					}
					else
					{
						builder.withValue(Im.RAW_CONTACT_ID, model.mRawId);
					}
					
					builder.withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE);
					notWithYlielAllowed ++;

					builder.withValue(Im.DATA1, f.mValue);
					
					// Subtypes 901 to 908 each set PROTOCOL to a predefined value. The default
					// case stores the row with type other, the localized Other label and DATA6 set
					// to -1, and leaves PROTOCOL unset.
					switch (f.mSubtype) 
					{
					case 901:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_SKYPE);
						operationList.add(builder.build());
						break;
					case 902:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_MSN);
						operationList.add(builder.build());
						break;
					case 903:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_YAHOO);
						operationList.add(builder.build());
						break;
					case 904:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_ICQ);
						operationList.add(builder.build());
						break; 
					case 905:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_QQ);
						operationList.add(builder.build());
						break;
					case 906:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER);
						operationList.add(builder.build());
						break; 
					case 907:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
						operationList.add(builder.build());
						break; 
					case 908:
						builder.withValue(Im.PROTOCOL, Im.PROTOCOL_AIM);
						operationList.add(builder.build());
						break; 
					default:
						// other IM types are stored with the "other" label
						builder.withValue(Im.DATA2, Im.TYPE_OTHER);
						builder.withValue(Im.DATA3, _otherStr);
						builder.withValue(Im.DATA6, -1);
						operationList.add(builder.build());
						break;
					}
				}
			}
		}
		
		// Import dates as birthdays
		if(_method == EXPORT_TYPE.GOOGLE)
		{
			if(!model.mNormalizedFields.get(7).isEmpty())
			{
				for (CardFieldModel f : model.mNormalizedFields.get(7))
				{	
					if(_bLicense == false) break;
					
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if(model.mType == 1)
					{
						builder.withValueBackReference(Event.RAW_CONTACT_ID, index);
					}
					else
					{
						builder.withValue(Event.RAW_CONTACT_ID, model.mRawId);
					}
					
					builder.withValue(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
					notWithYlielAllowed ++;

					// The stored value is converted by
					// DateTimeUtil.convertSystemContactDateToString before being written, and
					// every entry of field 7 is written as a birthday whatever its subtype.
					String convertDate = DateTimeUtil.convertSystemContactDateToString(f.mValue);
					builder.withValue(Event.DATA1, convertDate);
					builder.withValue(Event.DATA2, Event.TYPE_BIRTHDAY);
					operationList.add(builder.build());
				}	
			}
		}
		
		// Import other dates
		if(_method == EXPORT_TYPE.GOOGLE)
		{
			if(!model.mNormalizedFields.get(8).isEmpty())
			{
				for (CardFieldModel f : model.mNormalizedFields.get(8))
				{
					if(_bLicense == false) break;

					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if(model.mType == 1)
					{
						builder.withValueBackReference(Event.RAW_CONTACT_ID, index);
					}
					else
					{
						builder.withValue(Event.RAW_CONTACT_ID, model.mRawId);
					}
					
					builder.withValue(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
					notWithYlielAllowed ++;

					String convertDate = DateTimeUtil.convertSystemContactDateToString(f.mValue);
					builder.withValue(Event.DATA1, convertDate);
					// Only subtypes 1002 and 1003 add a row; any other subtype is built and
					// counted but not added.
					switch (f.mSubtype)
					{
					case 1002:
						builder.withValue(Event.DATA2, Event.TYPE_ANNIVERSARY);
						operationList.add(builder.build());
						break;
					case 1003:
						builder.withValue(Event.DATA2, Event.TYPE_OTHER);
						operationList.add(builder.build());
						break;
					}
				}
			}
		}

		// Company registration numbers go to the note
		StringBuilder sb = new StringBuilder();
		// The note text is assembled in order: first the registration numbers, one "label: value"
		// line each; then the names after the first; then the field 11 values appended as they
		// are, with no separator between them.
		if(!model.mNormalizedFields.get(10).isEmpty())
		{
			for (CardFieldModel f : model.mNormalizedFields.get(10))
			{
				if(_bLicense == false) break;

				if( f.mValue != null && !f.mValue.isEmpty())
				{
					sb.append(context.getResources().getString(R.string.Com_FieldType_CompanyRegistrationNumber)).append(": " );
					sb.append(f.mValue).append( "\n" );
				}
			}
		}
		
		// Names after the first one go to the note
		StringBuilder moreName = new StringBuilder();
		// Extra names are added even without a license. Each is combined from its given, middle
		// and family parts (mData 1, 2 and 3) and placed on its own line.
		if(model.mNormalizedFields.get(0).size() > 1)
		{
			int _nameIndex = 0;
			for (CardFieldModel f : model.mNormalizedFields.get(0))
			{
				if(_nameIndex >= 1)
				{
					String name = CardModelManager.getCombinedFullName(context, f.mData[1], f.mData[2], f.mData[3]);
					moreName.append(name);
					moreName.append("\n");
				}

				_nameIndex ++;
			}
			sb.append(moreName);
		}

		if(!model.mNormalizedFields.get(11).isEmpty())
		{
			for (CardFieldModel f : model.mNormalizedFields.get(11))
			{
				if(_bLicense == false) break;

				if( f.mValue != null && !f.mValue.isEmpty())
				{
					sb.append(f.mValue);
				}
			}
		}
		
		// At most one note row is written per card, and none when all three sources are empty.
		if( sb.length() > 0)
		{
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			if(model.mType == 1)
			{
				builder.withValueBackReference(Note.RAW_CONTACT_ID, index);
			}
			else
			{
				builder.withValue(Note.RAW_CONTACT_ID, model.mRawId);
			}
			
			builder.withValue(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			notWithYlielAllowed ++;

			builder.withValue(Note.DATA1, sb.toString());
			operationList.add(builder.build());
		}

		// No operation is applied here; the rows take effect only when the caller passes
		// operationList to applyBatch.
		return true;
	}
}
