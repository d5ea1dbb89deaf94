/*
 * Persists the app's settings and bookkeeping values in the default SharedPreferences, mostly as
 * one getter and one setter per key. Every method, static or instance, works through a single
 * static SharedPreferences that is loaded on first use, either by getPreferences or by an inline
 * copy of the same null check. The singleton instance holds no state of its own. Getters return a
 * default when a key is absent, and a few compute that default from the environment: the system
 * language, VersionManager checks, the external storage root, or the Wi-Fi MAC address. Two reads
 * also write: the front recognition language seeds itself, and getUUID creates and stores an
 * identifier once.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;

import java.util.UUID;

/**
 * Exposes both static and instance accessors over the same stored keys, so a value written through
 * one style is read back unchanged through the other.
 */
public class AppPreferenceManager {
	/**
	 * Created on the first getInstance call and reused afterwards. It has no fields, so every
	 * instance method still reads and writes the shared static mPreferences.
	 */
	private static AppPreferenceManager mInstance;
	/**
	 * Shared by all methods and never reset once filled. Only the Context passed to whichever
	 * method runs first is used to load it. Later Context arguments matter only for other lookups,
	 * such as VersionManager calls or the MAC address default in getIAPAccount.
	 */
	private static SharedPreferences mPreferences;

	private AppPreferenceManager() {
	}

	/**
	 * Lazy creation behind a plain null check. isNotifyService uses it to reach getters that exist
	 * only as instance methods.
	 */
	public static AppPreferenceManager getInstance() {
		if (mInstance == null) {
			mInstance = new AppPreferenceManager();
		}
		return mInstance;
	}
	
	/**
	 * Returns the cached default preferences, loading them on the first call. A key must be read
	 * with the same type it was written with, because SharedPreferences throws ClassCastException
	 * on a mismatch. For example, cardholder_category_id_key is handled as a String here, while
	 * account_category_id_key is a long.
	 */
	private static SharedPreferences getPreferences(Context context) {
	    if(mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences;
	}
	
	/**
	 * Reads false until setHasMoveImagePath has stored a value; the pair shares
	 * has_move_image_path_key.
	 */
	public static boolean getHasMoveImagePath(Context context){
        return getPreferences(context).getBoolean("has_move_image_path_key", false);
    }
	
	/**
	 * commit writes to disk synchronously on the calling thread and returns whether the write
	 * succeeded. That boolean is passed straight back, as in most one-line setters here.
	 */
	public static boolean setHasMoveImagePath(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("has_move_image_path_key",status).commit();
	}
	
	/**
	 * The default is rebuilt from the external storage root on every call, so an unset path
	 * follows that directory at read time. Once a path is stored, the default is ignored.
	 */
	public static String getCardDataPathValue(Context context) {
        return getPreferences(context).getString("card_data_path_key",Environment.getExternalStorageDirectory().toString());
    }
	
	/**
	 * Returns nothing and discards commit's result, so the caller cannot see whether the path
	 * reached disk.
	 */
	public static void setCardDataPathValue(Context context, String value) {
        SharedPreferences.Editor prefsPrivateEditor = getPreferences(context).edit();
        prefsPrivateEditor.putString("card_data_path_key", value);
        prefsPrivateEditor.commit();
    }
	
	/**
	 * The last-backup time, file size, storage and storage username are four separate keys. Each
	 * has its own setter and commit, so recording one backup takes four disk writes. An empty
	 * string or 0 means that part was never recorded.
	 */
	public String getLastBackupTime(Context context) {
        return getPreferences(context).getString("last_backup_time", "");
	}
	
	/**
	 * The time is stored as the caller's string, with no format check, and returned the same way.
	 */
	public boolean setLastBackupTime(Context context, String time) {
	    return getPreferences(context).edit().putString("last_backup_time", time).commit();
	}
	
	/**
	 * Returns 0 when no backup size has been recorded.
	 */
	public long getLastBackupFileSize(Context context) {
        return getPreferences(context).getLong("last_backup_file_size", 0);
	}
	
	public boolean setLastBackupFileSize(Context context, long fileSize) {
	    return getPreferences(context).edit().putLong("last_backup_file_size", fileSize).commit();
	}
	
	/**
	 * Storage is kept as a long code that defaults to 0. Its values are chosen by the callers, not
	 * checked here.
	 */
	public long getLastBackupStorage(Context context) {
        return getPreferences(context).getLong("last_backup_storage", 0);
	}
	
	public boolean setLastBackupStorage(Context context, long type) {
	    return getPreferences(context).edit().putLong("last_backup_storage", type).commit();
	}
	
	/**
	 * Returns an empty string when no username was recorded with the last backup.
	 */
	public String getLastBackupStorageUsername(Context context) {
        return getPreferences(context).getString("last_backup_storage_username", "");
	}
	
	public boolean setLastBackupStorageUsername(Context context, String username) {
	    return getPreferences(context).edit().putString("last_backup_storage_username", username).commit();
	}
	
	/**
	 * The restore keys mirror the backup ones. Time, file name and username default to empty
	 * strings, and storage defaults to 0. Each is committed on its own.
	 */
	public String getLastRestoreTime(Context context) {
        return getPreferences(context).getString("last_restore_time", "");
	}
	
	public boolean setLastRestoreTime(Context context, String time) {
	    return getPreferences(context).edit().putString("last_restore_time", time).commit();
	}
	
	public String getLastRestoreFileName(Context context) {
        return getPreferences(context).getString("last_restore_file_name", "");
	}
	
	public boolean setLastRestoreFileName(Context context, String fileName) {
	    return getPreferences(context).edit().putString("last_restore_file_name", fileName).commit();
	}
	
	/**
	 * A long code that defaults to 0, like the backup storage value, but kept under its own key,
	 * so backup and restore storage never overwrite each other.
	 */
	public long getLastRestoreStorage(Context context) {
        return getPreferences(context).getLong("last_restore_storage", 0);
	}
	
	public boolean setLastRestoreStorage(Context context, long type) {
	    return getPreferences(context).edit().putLong("last_restore_storage", type).commit();
	}
	
	public String getLastRestoreStorageUsername(Context context) {
        return getPreferences(context).getString("last_restore_storage_username", "");
	}
	
	public boolean setLastRestoreStorageUsername(Context context, String username) {
	    return getPreferences(context).edit().putString("last_restore_storage_username", username).commit();
	}
	
	/**
	 * Reads cardholder_indexby_name_key with default 0. The eastern counterpart below defaults to
	 * 1, so with nothing stored the two getters return different values.
	 */
	public int getWesternNameOrder(Context context) {
        return getPreferences(context).getInt("cardholder_indexby_name_key", 0);
	}
	
	/**
	 * Stores the caller's int without a range check.
	 */
	public boolean setWesternNameOrder(Context context, int state) {
	    return getPreferences(context).edit()
	    		.putInt("cardholder_indexby_name_key", state).commit();
	}
	
	/**
	 * Reads cardholder_indexby_east_name_key with default 1 when unset.
	 */
	public int getEasternNameOrder(Context context) {
        return getPreferences(context).getInt("cardholder_indexby_east_name_key", 1);
	}
	
	public boolean setEasternNameOrder(Context context, int state) {
	    return getPreferences(context).edit()
	    		.putInt("cardholder_indexby_east_name_key", state).commit();
	}

	/**
	 * Kept as a String with a fixed default when unset. Ordering or comparing versions is left to
	 * the callers.
	 */
	public String getKernelVersion(Context context) {
        return getPreferences(context)
                .getString(
                        "kernel_version_key",
                        "20100000");
    }

    /**
     * Overwrites the stored version string with whatever is passed in; nothing here compares it
     * with the old value.
     */
    public boolean setKernelVersion(Context context, String version) {
        return getPreferences(context)
                .edit()
                .putString(
                        "kernel_version_key",
                        version).commit();
    }
    
    /**
     * Share format and export format are separate int keys that both default to 0, so changing one
     * never changes the other.
     */
    public int getSharedFileFormat(Context context) {
        return getPreferences(context)
                .getInt("shared_file_format_key", 0);
    }
    
    public boolean setSharedFileFormat(Context context, int fileFormat) {
        return getPreferences(context)
                .edit().putInt("shared_file_format_key", fileFormat).commit();
    }
    
    /**
     * Reads exported_file_format_key with default 0.
     */
    public int getExportedFileFormat(Context context) {
        return getPreferences(context)
                .getInt("exported_file_format_key", 0);
    }
    
    public boolean setExportedFileFormat(Context context, int fileFormat) {
        return getPreferences(context)
                .edit().putInt("exported_file_format_key", fileFormat).commit();
    }
	
	/**
	 * The seven shared-text flags (name, company, phone, address, email, web, IM) each default to
	 * true, so with nothing stored every field reads as included. Each setter commits only its own
	 * key.
	 */
	public boolean getSharedTextFromName(Context context){
		return getPreferences(context).getBoolean("shared_text_from_name", true);
	}
	
	/**
	 * Writes only shared_text_from_name, leaving the other six flags as they are.
	 */
	public boolean setSharedTextFromName(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_name", status).commit();
	}
	
	public boolean getSharedTextFromCompany(Context context){
		return getPreferences(context).getBoolean("shared_text_from_company", true);
	}
	
	public boolean setSharedTextFromCompany(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_company", status).commit();
	}
	
	public boolean getSharedTextFromPhone(Context context){
		return getPreferences(context).getBoolean("shared_text_from_phone", true);
	}
	
	public boolean setSharedTextFromPhone(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_phone", status).commit();
	}
	
	public boolean getSharedTextFromAddress(Context context){
		return getPreferences(context).getBoolean("shared_text_from_address", true);
	}
	
	public boolean setSharedTextFromAddress(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_address", status).commit();
	}
	
	public boolean getSharedTextFromEmail(Context context){
		return getPreferences(context).getBoolean("shared_text_from_email", true);
	}
	
	public boolean setSharedTextFromEmail(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_email", status).commit();
	}
	
	public boolean getSharedTextFromWeb(Context context){
		return getPreferences(context).getBoolean("shared_text_from_web", true);
	}
	
	public boolean setSharedTextFromWeb(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_web", status).commit();
	}
	
	/**
	 * The IM flag uses the lowercase key shared_text_from_im and also defaults to true.
	 */
	public boolean getSharedTextFromIM(Context context){
		return getPreferences(context).getBoolean("shared_text_from_im", true);
	}
	
	public boolean setSharedTextFromIM(Context context, boolean status){
	    return getPreferences(context).edit().putBoolean("shared_text_from_im", status).commit();
	}
	
	/**
	 * Maps slot indexes 1 to 8 to their own name keys. An unset slot in that range returns an
	 * empty string, but any other index returns null, so callers see two different empty results.
	 */
	public String getEASAccountName(Context context, int index){
		switch(index){
			case 1:
				return getPreferences(context).getString("motorola_blur_name_1", "");
			case 2:
				return getPreferences(context).getString("motorola_blur_name_2", "");
			case 3:
				return getPreferences(context).getString("motorola_blur_name_3", "");
			case 4:
				return getPreferences(context).getString("motorola_blur_name_4", "");
			case 5:
				return getPreferences(context).getString("motorola_blur_name_5", "");
			case 6:
				return getPreferences(context).getString("motorola_blur_name_6", "");
			case 7:
				return getPreferences(context).getString("motorola_blur_name_7", "");
			case 8:
				return getPreferences(context).getString("motorola_blur_name_8", "");
			default:
				return null;
		}
	}
	
	/**
	 * Keeps a non-empty name in at most one slot. Every slot whose stored name matches name
	 * ignoring case is blanked first, then name goes into the chosen slot, all in one editor and
	 * one commit. Example: slot 2 holds Work and the call is index 5 with work. Slot 2 becomes
	 * empty and slot 5 becomes work. A null name throws NullPointerException from
	 * compareToIgnoreCase.
	 */
	public boolean setEASAccountName(Context context, int index, String name){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Each check reads the stored value, not the edits pending in this editor, so all eight
		// comparisons see the state from before this call.
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_1", ""))==0){
			editor.putString("motorola_blur_name_1", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_2", ""))==0){
			editor.putString("motorola_blur_name_2", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_3", ""))==0){
			editor.putString("motorola_blur_name_3", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_4", ""))==0){
			editor.putString("motorola_blur_name_4", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_5", ""))==0){
			editor.putString("motorola_blur_name_5", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_6", ""))==0){
			editor.putString("motorola_blur_name_6", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_7", ""))==0){
			editor.putString("motorola_blur_name_7", "");
		}
		if(name.compareToIgnoreCase(getPreferences(context).getString("motorola_blur_name_8", ""))==0){
			editor.putString("motorola_blur_name_8", "");
		}
		// Inside one editor, a later put on the same key wins. A name already in the target slot
		// is therefore blanked above and rewritten here, which leaves it in place. An index
		// outside 1 to 8 hits default, so the call only clears matching slots and stores nothing.
		switch(index){
			case 1:
				editor.putString("motorola_blur_name_1", name);
				break;
			case 2:
				editor.putString("motorola_blur_name_2", name);
				break;
			case 3:
				editor.putString("motorola_blur_name_3", name);
				break;
			case 4:
				editor.putString("motorola_blur_name_4", name);
				break;
			case 5:
				editor.putString("motorola_blur_name_5", name);
				break;
			case 6:
				editor.putString("motorola_blur_name_6", name);
				break;
			case 7:
				editor.putString("motorola_blur_name_7", name);
				break;
			case 8:
				editor.putString("motorola_blur_name_8", name);
				break;
			default:
				break;
		}
	    // A single commit applies the clears and the new name together, so other readers never see
	    // the name removed from its old slot without the new one filled.
	    return editor.commit();
	}
	
	/**
	 * Returns -1 both for an unset slot and for an index outside 1 to 8, so -1 is the only
	 * not-found marker. The primitive long is boxed, so the result is never null.
	 */
	public Long getEASAccountID(Context context, int index){
		switch(index){
			case 1:
				return getPreferences(context).getLong("motorola_blur_id_1", -1);
			case 2:
				return getPreferences(context).getLong("motorola_blur_id_2", -1);
			case 3:
				return getPreferences(context).getLong("motorola_blur_id_3", -1);
			case 4:
				return getPreferences(context).getLong("motorola_blur_id_4", -1);
			case 5:
				return getPreferences(context).getLong("motorola_blur_id_5", -1);
			case 6:
				return getPreferences(context).getLong("motorola_blur_id_6", -1);
			case 7:
				return getPreferences(context).getLong("motorola_blur_id_7", -1);
			case 8:
				return getPreferences(context).getLong("motorola_blur_id_8", -1);
			default:
				return Long.valueOf(-1);
		}
	}
	
	/**
	 * Unlike setEASAccountName, no other slot is cleared, so the same id can sit in several slots.
	 * id is unboxed for putLong, so a null id throws NullPointerException. An index outside 1 to 8
	 * commits an empty edit and still returns commit's result.
	 */
	public boolean setEASAccountID(Context context, int index, Long id){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		switch(index){
			case 1:
				editor.putLong("motorola_blur_id_1", id);
				break;
			case 2:
				editor.putLong("motorola_blur_id_2", id);
				break;
			case 3:
				editor.putLong("motorola_blur_id_3", id);
				break;
			case 4:
				editor.putLong("motorola_blur_id_4", id);
				break;
			case 5:
				editor.putLong("motorola_blur_id_5", id);
				break;
			case 6:
				editor.putLong("motorola_blur_id_6", id);
				break;
			case 7:
				editor.putLong("motorola_blur_id_7", id);
				break;
			case 8:
				editor.putLong("motorola_blur_id_8", id);
				break;
			default:
				break;
		}
	    return editor.commit();
	}
	
	/**
	 * Account type, category name and account name (account_mail_key) all default to empty
	 * strings. The category ID uses a separate long key.
	 */
	public String getTargetAccountType(Context context) {
        return getPreferences(context).getString("account_type_key", "");
	}
	
	public boolean setTargetAccountType(Context context, String accountType) {
	    return getPreferences(context).edit().putString("account_type_key", accountType).commit();
	}
	
	public String getTargetAccountCategory(Context context) {
        return getPreferences(context).getString("account_category_key", "");
	}
	
	/**
	 * Despite its parameter name, this writes the category string under account_category_key, the
	 * same key getTargetAccountCategory reads.
	 */
	public boolean setTargetAccountCategory(Context context, String accountType) {
	    return getPreferences(context).edit().putString("account_category_key", accountType).commit();
	}
	
	/**
	 * Defaults to GroupDefs.LOCAL_CATEGORY_INDEX when nothing is stored. The primitive long is
	 * boxed into Long, so this never returns null.
	 */
	public Long getTargetAccountCategoryID(Context context) {
        return getPreferences(context).getLong("account_category_id_key", GroupDefs.LOCAL_CATEGORY_INDEX);
	}
	
	/**
	 * The Long argument is unboxed for putLong, so passing null throws NullPointerException before
	 * anything is written.
	 */
	public boolean setTargetAccountCategoryID(Context context, Long accountType) {
	    return getPreferences(context).edit().putLong("account_category_id_key", accountType).commit();
	}
	
	/**
	 * Stored as a String that defaults to the text 1, built by String.valueOf(1), so callers parse
	 * it themselves. Writing a number type under this key elsewhere would make this read throw.
	 */
	public String getCardholderCategoryID(Context context) {
        return getPreferences(context).getString("cardholder_category_id_key", String.valueOf(1));
	}
	
	public boolean setCardholderCategoryID(Context context, String categoryID) {
	    return getPreferences(context).edit().putString("cardholder_category_id_key", categoryID).commit();
	}
	
	/**
	 * A static reader whose setter is an instance method. Both use enable_camera2 with default
	 * false.
	 */
	public static boolean getEnableCamera2(Context context) {
        return getPreferences(context).getBoolean("enable_camera2", false);
	}

	public boolean setEnableCamera2(Context context, boolean value) {
		return getPreferences(context).edit().putBoolean("enable_camera2", value).commit();
	}
	
	/**
	 * Reads account_mail_key with an empty-string default; the setter below writes that same key.
	 */
	public String getTargetAccountName(Context context) {
        return getPreferences(context).getString("account_mail_key", "");
	}
	
	public boolean setTargetAccountName(Context context, String accountName) {
	    return getPreferences(context).edit().putString("account_mail_key", accountName).commit();
	}
	
	/**
	 * Static accessors with these defaults when unset: the mode below true, phone format false,
	 * first character upper case true, country code false.
	 */
	public static boolean getPhonekitModeValue(Context context) {
        return getPreferences(context).getBoolean("dock_auto_mode_key", true);
	}
	
	public static boolean setPhonekitModeValue(Context context, boolean mode) {
	    return getPreferences(context).edit().putBoolean("dock_auto_mode_key", mode).commit();
	}
	
	/**
	 * Instance accessor for an int that defaults to 0 and is stored as given, with no range check.
	 */
	public int getHintSkipValue(Context context) {
        return getPreferences(context).getInt("dock_hint_skip_key", 0);
	}
	
	public boolean setHintSkipValue(Context context, int skipMode) {
	    return getPreferences(context).edit().putInt("dock_hint_skip_key", skipMode).commit();
	}
	
	/**
	 * Named getAutoPhoneFormatValue while its setter is setPhoneFormatValue; both use
	 * phone_format_key.
	 */
	public static boolean getAutoPhoneFormatValue(Context context) {
        return getPreferences(context).getBoolean("phone_format_key", false);
	}
	
	public static boolean setPhoneFormatValue(Context context, boolean mode) {
	    return getPreferences(context).edit().putBoolean("phone_format_key", mode).commit();
	}
	
	/**
	 * Defaults to true, so with nothing stored the first-character flag reads as enabled.
	 */
	public static boolean getFirstCharUpperCaseValue(Context context) {
        return getPreferences(context).getBoolean("first_char_to_upper_case_key", true);
	}
	
	public static boolean setFirstCharUpperCaseValue(Context context, boolean mode) {
	    return getPreferences(context).edit().putBoolean("first_char_to_upper_case_key", mode).commit();
	}
	
	/**
	 * Named getAutoPhoneCountryCodeValue while its setter is setPhoneCountryCodeValue; both use
	 * phone_country_code_key with default false.
	 */
	public static boolean getAutoPhoneCountryCodeValue(Context context) {
        return getPreferences(context).getBoolean("phone_country_code_key", false);
	}
	
	public static boolean setPhoneCountryCodeValue(Context context, boolean mode) {
	    return getPreferences(context).edit().putBoolean("phone_country_code_key", mode).commit();
	}
	
	/**
	 * Returns an empty string when nothing has been stored; any comparison against the stored
	 * string is done by callers.
	 */
	public static String getPasswordContent(Context context) {
        return getPreferences(context).getString("password_content_key", "");
	}
	
	/**
	 * Overwrites password_content_key with the given string as is.
	 */
	public static boolean setPasswordContent(Context context, String password) {
	    return getPreferences(context).edit().putString("password_content_key", password).commit();
	}
	
	/**
	 * Defaults to true, so a fresh install reads export to contacts as on.
	 */
	public static boolean getExportToContact(Context context) {
        return getPreferences(context).getBoolean("export_contact_check_key", true);
	}
	
	public static boolean setExportToContact(Context context, boolean exportToContact) {
	    return getPreferences(context).edit().putBoolean("export_contact_check_key", exportToContact).commit();
	}
	
	/**
	 * Static int that defaults to 0, paired with setSortField on cardholder_sortby_id_key.
	 */
	public static int getSortField(Context context) {
        return getPreferences(context).getInt("cardholder_sortby_id_key", 0);
	}
	
	public static boolean setSortField(Context context, int id) {
	    return getPreferences(context).edit().putInt("cardholder_sortby_id_key", id).commit();
	}

	// The default index mode depends on the system language.
	public static int getIndexMode(final Context context) {
		// The language is looked up on every call, even when a stored value will override the
		// default.
		int lang = VersionManager.getSystemLang(context);
		// Only the default changes with the language. With nothing stored, a language code of 15
		// returns 3, and an unlisted code such as 1 falls through to 5. Once setIndexMode has
		// stored a value, that value is returned for every language.
		if (lang == 0) {
			return getPreferences(context).getInt("operating_index_mode_key", 1);
		} else if (lang == 2) {
			return getPreferences(context).getInt("operating_index_mode_key", 0);
		} else if (lang == 15) {
			return getPreferences(context).getInt("operating_index_mode_key", 3);
		} else if (lang == 16) {
			return getPreferences(context).getInt("operating_index_mode_key", 4);
		} else if (lang == 26) {
			return getPreferences(context).getInt("operating_index_mode_key", 6);
		} else if (lang == 11) {
			return getPreferences(context).getInt("operating_index_mode_key", 7);
		}
		return getPreferences(context).getInt("operating_index_mode_key", 5);
	}
	
	/**
	 * Stores the mode for all languages at once, because there is one key and no per-language
	 * variant.
	 */
	public static boolean setIndexMode(Context context, int indexMode) {
	    return getPreferences(context).edit().putInt("operating_index_mode_key", indexMode).commit();
	}
	
	/**
	 * Export language is its own int key with default 0, independent of the recognition language
	 * keys below.
	 */
	public int getExportLang(Context context){
		return getPreferences(context).getInt("export_language_key", 0);
	}
	
	public boolean setExportLang(Context context, int lang){
		return getPreferences(context).edit()
				.putInt("export_language_key", lang).commit();
	}
	
	/**
	 * The activation mode defaults to 0; the date and code that follow default to empty strings.
	 */
	public int getActivationMode(Context context){
		return getPreferences(context).getInt("activation_mode_key", 0);
	}
	
	public boolean setActivationMode(Context context, int mode){
		return getPreferences(context).edit()
				.putInt("activation_mode_key", mode).commit();
	}
	
	public String getActivationDate(Context context){
		return getPreferences(context).getString("activation_date_key", "");
	}
	
	public boolean setActivationDate(Context context, String date){
		return getPreferences(context).edit()
				.putString("activation_date_key", date).commit();
	}
	
	public String getActivationCode(Context context){
		return getPreferences(context).getString("activation_code_key", "");
	}
	
	public boolean setActivationCode(Context context, String code){
		return getPreferences(context).edit()
				.putString("activation_code_key", code).commit();
	}
	
	/**
	 * Unlike the other activation values, the account has a fixed non-empty default string, so
	 * this getter never returns an empty value unless one was stored.
	 */
	public String getActivationAccount(Context context){
		return getPreferences(context).getString("activation_account_key", "sample_vendor");
	}
	
	public boolean setActivationAccount(Context context, String account){
		return getPreferences(context).edit()
				.putString("activation_account_key", account).commit();
	}
	
	/**
	 * Defaults to 1, not 0 like most ints here.
	 */
	public int getSyncMethod(Context context){
		return getPreferences(context).getInt("sync_method_key",1);
	}
	
	public boolean setSyncMethod(Context context, int value){
		return getPreferences(context).edit()
				.putInt("sync_method_key", value).commit();
	}

	/**
	 * Each cloud service has its own username key. Two services also keep account and token keys.
	 * All default to empty strings, so an empty result is the only way these getters report an
	 * absent value.
	 */
	public String getUsernameDropbox(Context context) {
		return getPreferences(context).getString("cloud_storage_username_dropbox", "");
	}

	public boolean setUsernameDropbox(Context context, String username) {
		return getPreferences(context).edit()
				.putString("cloud_storage_username_dropbox", username).commit();
	}

	public String getUsernameGoogleDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_username_google_drive", "");
	}

	public boolean setUsernameGoogleDrive(Context context, String username) {
		return getPreferences(context).edit().putString("cloud_storage_username_google_drive", username).commit();
	}

	public String getAccountGoogleDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_account_google_drive", "");
	}

	public boolean setAccountGoogleDrive(Context context, String account) {
		return getPreferences(context).edit()
				.putString("cloud_storage_account_google_drive", account).commit();
	}

	/**
	 * The token is stored and returned as the exact string passed in.
	 */
	public String getTokenGoogleDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_token_google_drive", "");
	}

	public boolean setTokenGoogleDrive(Context context, String token) {
		return getPreferences(context).edit()
				.putString("cloud_storage_token_google_drive", token).commit();
	}

	public String getUsernameHuaweiDbank(Context context) {
		return getPreferences(context).getString("cloud_storage_username_huawei_dbank", "");
	}

	public boolean setUsernameHuaweiDbank(Context context, String username) {
		return getPreferences(context).edit()
				.putString("cloud_storage_username_huawei_dbank", username).commit();
	}

	public String getUsernameOneDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_username_one_drive", "");
	}

	public boolean setUsernameOneDrive(Context context, String username) {
		return getPreferences(context).edit()
				.putString("cloud_storage_username_one_drive", username).commit();
	}

	/**
	 * The account and token keys for this service are written separately, so each setter must be
	 * called for its own value.
	 */
	public String getAccountOneDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_account_one_drive", "");
	}

	public boolean setAccountOneDrive(Context context, String account) {
		return getPreferences(context).edit()
				.putString("cloud_storage_account_one_drive", account).commit();
	}

	public String getTokenOneDrive(Context context) {
		return getPreferences(context).getString("cloud_storage_token_one_drive", "");
	}

	public boolean setTokenOneDrive(Context context, String token) {
		return getPreferences(context).edit()
				.putString("cloud_storage_token_one_drive", token).commit();
	}

	/**
	 * Defaults to false until setOfflineLogoutOneDrive stores a value.
	 */
	public boolean isOfflineLogoutOneDrive(Context context) {
		return getPreferences(context).getBoolean("cloud_storage_offline_logout_one_drive", false);
	}

	public boolean setOfflineLogoutOneDrive(Context context, boolean status) {
		return getPreferences(context).edit()
				.putBoolean("cloud_storage_offline_logout_one_drive", status).commit();
	}
	
	/**
	 * Repeats getPreferences' lazy load inline. It fills the same static field, so the two paths
	 * can be mixed freely.
	 */
	public int getGuideValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getInt("first_guide_key", 0);
	}
	
	/**
	 * Returns true after committing, whatever commit reported, unlike the one-line setters that
	 * return commit's result. Every setter that loads mPreferences inline follows this shape.
	 */
	public boolean setGuideValue(Context context, int count){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("first_guide_key", count);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to true when unset.
	 */
	public boolean getPhoneKitADValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("main_setting_phonekit_ad_key", true);
	}
	
	public boolean setPhoneKitADValue(Context context, boolean show){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("main_setting_phonekit_ad_key", show);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Stored as an int rather than a boolean, with default 2 when unset.
	 */
	public int getIsMotoBlur(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getInt("motorola_blur_key", 2);
	}
	
	public boolean setIsMotoBlur(Context context, int value){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("motorola_blur_key", value);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Check time, double-check time and cache times are three independent long keys that each
	 * default to 0. Each setter commits only its own key.
	 */
	public long getCheckTime(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getLong("chunghwa_check_time", 0);
	}
	
	/**
	 * Returns true after committing without looking at commit's result.
	 */
	public boolean setCheckTime(Context context, long checkTimes){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("chunghwa_check_time", checkTimes);
			editor.commit();
			return true;
		}
		return false;
	}
	
	public long getDoubleCheckTime(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getLong("chunghwa_double_check_time", 0);
	}
	
	public boolean setDoubleCheckTime(Context context, long checkTimes){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("chunghwa_double_check_time", checkTimes);
			editor.commit();
			return true;
		}
		return false;
	}
	
	public long getCacheTimes(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getLong("chunghwa_cache_times", 0);
	}
	
	public boolean setCacheTimes(Context context, long checkTimes){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("chunghwa_cache_times", checkTimes);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a per-install identifier. On the first call, or whenever the stored value is empty,
	 * a random UUID is created, committed and returned, and later calls return the stored string.
	 * Its key is uppercase, unlike most keys here, so other readers must use that exact spelling.
	 */
	public String getUUID(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if(mPreferences != null){
			String uuid = mPreferences.getString("CHUNGHWA_UUID", "");
			// getString yields null only if null was stored; both null and empty trigger a new
			// UUID.
			if(uuid == null || uuid.length() == 0){
				uuid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("CHUNGHWA_UUID", uuid);
				editor.commit();
			}
			// The new UUID is returned even if commit failed, in which case the next call
			// generates a different one.
			return uuid;
		}else{
			return "";
		}
	}
	
	public boolean getDisableButton(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("chunghwa_disable_button", false);
	}
	
	/**
	 * value is a boxed Boolean that is unboxed for putBoolean, so null throws
	 * NullPointerException.
	 */
	public boolean setDisableButton(Context context, Boolean value){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("chunghwa_disable_button", value);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the key openin with default false; setImportValue writes the same key.
	 */
	public boolean getImportValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("openin", false);
	}
	
	public boolean setImportValue(Context context, boolean newImport){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("openin", newImport);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * The default is the Wi-Fi MAC address from PPLicenseChecker. It is fetched on every call,
	 * even when iap_account_key is already stored and the default is discarded.
	 */
	public String getIAPAccount(Context context){
        if(mPreferences == null)
        {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
		String DefaultValue = PPLicenseChecker.getWifiMacAddress(context);
		return mPreferences.getString("iap_account_key", DefaultValue);
	}
	
	public boolean setIAPAccount(Context context, String value){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("iap_account_key", value);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Light and twist image-processing flags are separate static booleans that each default to
	 * true.
	 */
	public static boolean getImageProcessLightValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("image_process_light", true);
	}
	
	public static boolean setImageProcessLightValue(Context context, boolean option){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("image_process_light", option);
			editor.commit();
			return true;
		}
		return false;
	}
	
	public static boolean getImageProcessTwistValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("image_process_twist", true);
	}
	
	public static boolean setImageProcessTwistValue(Context context, boolean option){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("image_process_twist", option);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * A static int with a fixed default of 72 when unset; the value is stored and returned without
	 * interpretation here.
	 */
	public static int getCameraAFMode(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getInt("camera_af_mode", 72);
	}
	
	public static boolean setCameraAFMode(Context context, int value){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("camera_af_mode", value);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to false, so the flash reads as off until a value is stored; the QR code flash
	 * below is a separate key.
	 */
	public static boolean getCameraFlashValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("camera_flash", false);
	}
	
	public static boolean setCameraFlashValue(Context context, boolean option){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("camera_flash", option);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to false when card_side_mode is unset.
	 */
	public static boolean getCardSideValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("card_side_mode", false);
	}
	
	public static boolean setCardSideValue(Context context, boolean value){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("card_side_mode", value);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Front and back languages are read differently. The back side returns its stored value or 3.
	 * The front side seeds itself from VersionManager.getSystemLang the first time. -1 marks an
	 * unset front value, so a stored -1 is also treated as unset and reseeded.
	 */
	public static int getRecognizeLanguage(Context context, boolean back){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if(back){
			return mPreferences.getInt("back_recognize_language_key", 3);
		}else{
			// Example: on a fresh install with system language 16, the front key reads -1, so 16
			// is stored and the second read returns 16. The default 3 on that second read applies
			// only if the write did not land.
			if(mPreferences.getInt("recognize_language_key", -1) == -1){
				AppPreferenceManager.setRecognizeLanguage(context, false, VersionManager.getSystemLang(context));
			}
			return mPreferences.getInt("recognize_language_key", 3);
		}
	}
	
	/**
	 * back selects the key: false writes the front key, true writes the back key. Returns true
	 * after committing, regardless of commit's result.
	 */
	public static boolean setRecognizeLanguage(Context context, boolean back, int lang){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			if(! back)
				editor.putInt("recognize_language_key", lang);
			else
				editor.putInt("back_recognize_language_key", lang);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to 0 when either VersionManager check in the condition is true, and to 1 otherwise.
	 * A stored value overrides both defaults.
	 */
	public static int getCameraMode(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if(VersionManager.isKddiVersion(context) || VersionManager.isTablet(context)){
			return mPreferences.getInt("camera_mode_key", 0);
		}else
			return mPreferences.getInt("camera_mode_key", 1);
	}
	
	/**
	 * Stores one mode for every device type, because the device checks only affect the default in
	 * getCameraMode.
	 */
	public static boolean setCameraMode(Context context, int cameraMode){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("camera_mode_key", cameraMode);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to false and is kept apart from camera_flash, so the QR scanner flash and the card
	 * camera flash are set independently.
	 */
	public static boolean getQRCodeCameraFlashValue(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getBoolean("qrcode_camera_flash", false);
	}
	
	public static boolean setQRCodeCameraFlashValue(Context context, boolean option){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("qrcode_camera_flash", option);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * This class only reads this key; it defaults to true when absent.
	 */
	public boolean getSyncNetworkTypeValue(Context context){
		if(mPreferences == null)
        {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
		return mPreferences.getBoolean("sync_network_type_key", true);	
	}
	
	
	/**
	 * This class only reads this key; it defaults to false when absent.
	 */
	public boolean getAutoSyncAccountValue(Context context){
		if(mPreferences == null)
        {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
		return mPreferences.getBoolean("auto_sync_account_key", false);	
	}
	
	/**
	 * Static accessor that defaults to false; setLoginSyncValue writes the same key.
	 */
	public static boolean getLoginSyncValue(Context context){
		if(mPreferences == null)
        {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
		return mPreferences.getBoolean("login_sync_status", false);	
	}
	
	public static boolean setLoginSyncValue(Context context, boolean login){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("login_sync_status", login);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * The first-open flags below all default to false, so a fresh install reads false for every
	 * one. Each key is written only by its own setter.
	 */
	public boolean getIsFirstOpenESignature(Context context){
		return getPreferences(context).getBoolean("is_first_open_e_signature", false);
	}
	
	public boolean setIsFirstOpenESignature(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_e_signature", value).commit();
	}
	
	public boolean getIsFirstOpenCategory(Context context){
		return getPreferences(context).getBoolean("is_first_open_category", false);
	}
	
	public boolean setIsFirstOpenCategory(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_category", value).commit();
	}
	
	public boolean getIsFirstLoginGmail(Context context){
		return getPreferences(context).getBoolean("is_first_login_gmail", false);
	}
	
	public boolean setIsFirstLoginGmail(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_login_gmail", value).commit();
	}
	
	public boolean getIsFirstOpenCategoryEditor(Context context){
		return getPreferences(context).getBoolean("is_first_open_category_editor", false);
	}
	
	public boolean setIsFirstOpenCategoryEditor(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_category_editor", value).commit();
	}
	
	public boolean getIsFirstOpenSelecting(Context context){
		return getPreferences(context).getBoolean("is_first_open_selecting", false);
	}
	
	public boolean setIsFirstOpenSelecting(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_selecting", value).commit();
	}
	
	public boolean getIsFirstOpenCardEditor(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_editor", false);
	}
	
	public boolean setIsFirstOpenCardEditor(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_editor", value).commit();
	}
	
	/**
	 * The front-image and rear-image variants are separate keys from is_first_open_card_editor, so
	 * setting one leaves the others false.
	 */
	public boolean getIsFirstOpenCardEditorWithAddFrontImage(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_front_image", false);
	}
	
	public boolean setIsFirstOpenCardEditorWithAddFrontImage(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_editor_with_add_front_image", value).commit();
	}
	
	public boolean getIsFirstOpenCardEditorWithAddRearImage(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_rear_image", false);
	}
	
	public boolean setIsFirstOpenCardEditorWithAddRearImage(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_editor_with_add_rear_image", value).commit();
	}
	
	public boolean getIsFirstOpenCardEditorWithTurnOverButton(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_editor_with_turnover_button", false);
	}
	
	public boolean setIsFirstOpenCardEditorWithTurnOverButton(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_editor_with_turnover_button", value).commit();
	}
	
	public boolean getIsFirstOpenCardViewer(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_viewer", false);
	}
	
	public boolean setIsFirstOpenCardViewer(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_viewer", value).commit();
	}
	
	/**
	 * The viewer's turn-over and long-click flags are separate keys from
	 * is_first_open_card_viewer, each defaulting to false.
	 */
	public boolean getIsFirstOpenCardViewerWithTurnOverButton(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_viewer_with_turnover_button", false);
	}
	
	public boolean setIsFirstOpenCardViewerWithTurnOverButton(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_viewer_with_turnover_button", value).commit();
	}
	
	public boolean getIsFirstOpenCardViewerWithLongClickItem(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_viewer_with_long_click_item", false);
	}
	
	public boolean setIsFirstOpenCardViewerWithLongClickItem(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_viewer_with_long_click_item", value).commit();
	}
	
	public boolean getIsFirstOpenCardHolder(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_holder", false);
	}
	
	public boolean setIsFirstOpenCardHolder(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_holder", value).commit();
	}
	
	public boolean getIsFirstOpenCardHolderHaveData(Context context){
		return getPreferences(context).getBoolean("is_first_open_card_holder_have_data", false);
	}
	
	public boolean setIsFirstOpenCardHolderHaveData(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_card_holder_have_data", value).commit();
	}
	
	public boolean getIsFirstOpenFavoritesHolder(Context context){
		return getPreferences(context).getBoolean("is_first_open_favorites_holder", false);
	}
	
	public boolean setIsFirstOpenFavoritesHolder(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_favorites_holder", value).commit();
	}
	
	public boolean getIsFirstOpenCamera(Context context){
		return getPreferences(context).getBoolean("is_first_open_camera", false);
	}
	
	public boolean setIsFirstOpenCamera(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_camera", value).commit();
	}
	
	public boolean getIsFirstOpenCameraWithSlidingGesture(Context context){
		return getPreferences(context).getBoolean("is_first_open_camera_with_sliding_gesture", false);
	}
	
	public boolean setIsFirstOpenCameraWithSlidingGesture(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_camera_with_sliding_gesture", value).commit();
	}
	
	public boolean getIsFirstOpenCameraBase(Context context){
		return getPreferences(context).getBoolean("is_first_open_camera_base", false);
	}
	
	public boolean setIsFirstOpenCameraBase(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("is_first_open_camera_base", value).commit();
	}
	
	/**
	 * Defaults to true, so with nothing stored this reads as showing.
	 */
	public boolean getPromotionShowing(Context context){
		return getPreferences(context).getBoolean("operating_promotion_ad_key", true);
	}
	
	public boolean setPromotionShowing(Context context, boolean value){
		return getPreferences(context).edit()
				.putBoolean("operating_promotion_ad_key", value).commit();
	}
	
	/**
	 * Long value defaulting to 0, loaded through the inline lazy path; its setter returns true
	 * without checking commit.
	 */
	public long getLicenseCheckTime(Context context){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getLong("license_check_time", 0);
	}
	
	public boolean setLicenseCheckTime(Context context, long checkTimes){
		if(mPreferences == null)
		{
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong("license_check_time", checkTimes);
			editor.commit();
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to false until setHasSortCategory stores a value.
	 */
	public boolean getHasSortCategory(Context context){
		return getPreferences(context).getBoolean("sort_category_key",false);
	}
	
	public boolean setHasSortCategory(Context context, boolean sorted){
		return getPreferences(context).edit()
				.putBoolean("sort_category_key", sorted).commit();
	}
	
	/**
	 * Named hasLicenseKey while its setter is setLicenseKey; both use has_license_check_key with
	 * default false.
	 */
	public boolean hasLicenseKey(Context context){
		return getPreferences(context).getBoolean("has_license_check_key",false);
	}
	
	public boolean setLicenseKey(Context context, boolean license){
		return getPreferences(context).edit()
				.putBoolean("has_license_check_key", license).commit();
	}

    /**
     * Defaults to 1 when unset.
     */
    public int getNearbyContactsDistanceUnit(Context context) {
        return getPreferences(context).getInt("nearby_contacts_distance_unit", 1);
    }

    public boolean setNearbyContactsDistanceUnit(Context context, int unit) {
        return getPreferences(context).edit().putInt("nearby_contacts_distance_unit", unit).commit();
    }
    
    /**
     * Static flag that defaults to false.
     */
    public static boolean getIsBuyPhoneKit(Context context){
        return getPreferences(context).getBoolean("is_buy_phonekit", false);
    }
    
    public static boolean setIsBuyPhoneKit(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_buy_phonekit", value).commit();
    }
    
	/**
	 * Static flag that defaults to false until setHasRemovedThumbnails stores true.
	 */
	public static boolean getHasRemovedThumbnails(final Context context){
        return getPreferences(context).getBoolean("has_removed_thumbnails",false);
    }
    
    public static boolean setHasRemovedThumbnails(final Context context, boolean isRemoved){
        return getPreferences(context).edit().putBoolean("has_removed_thumbnails", isRemoved).commit();
    }
    
    /**
     * Defaults to 2. That non-zero default makes isNotifyService return true on a fresh install,
     * even though the contact and date modes default to 0.
     */
    public int getBackupNotifyMode(Context context){
        return getPreferences(context).getInt("backup_notify_key", 2);
    }
    
    /**
     * A static setter paired with an instance getter; both use backup_notify_key.
     */
    public static boolean setBackupNotifyMode(Context context, int mode){
        return getPreferences(context).edit().putInt("backup_notify_key", mode).commit();
    }
    
    /**
     * Stored as the caller's string; an empty string means none has been recorded.
     */
    public String getLastBackupNotifyDate(Context context){
        return getPreferences(context).getString("last_backup_notify_date_key", "");
    }
    
    public static boolean setLastBackupNotifyDate(Context context, String date){
        return getPreferences(context).edit().putString("last_backup_notify_date_key", date).commit();
    }
    
    /**
     * The contact and date notify modes default to 0, which isNotifyService treats as off.
     */
    public int getContactNotifyMode(Context context){
        return getPreferences(context).getInt("contact_notify_key", 0);
    }
    
    public static boolean setContactNotifyMode(Context context, int mode){
        return getPreferences(context).edit().putInt("contact_notify_key", mode).commit();
    }
    
    public int getDateNotifyMode(Context context){
        return getPreferences(context).getInt("date_notify_key", 0);
    }
    
    public static boolean setDateNotifyMode(Context context, int mode){
        return getPreferences(context).edit().putInt("date_notify_key", mode).commit();
    }
    
    // True if any of the backup, contact or date notify modes is enabled.
    public static boolean isNotifyService(Context context){
        // With nothing stored, the values are backup 2, contact 0 and date 0, so this returns
        // true. It returns false only when all three stored modes are 0.
        return (getInstance().getBackupNotifyMode(context) != 0
                || getInstance().getContactNotifyMode(context) != 0
                || getInstance().getDateNotifyMode(context) != 0);
    }
    
    /**
     * The key is spelled bakcup_format_key. Any other reader must use that exact spelling, or it
     * will only ever see the default 0.
     */
    public int getBackupFormat(Context context){
        return getPreferences(context).getInt("bakcup_format_key", 0);
    }
    
    public static boolean setBackupFormat(Context context, int pos){
        return getPreferences(context).edit().putInt("bakcup_format_key", pos).commit();
    }
    
    /**
     * Defaults to false like the other first-open flags.
     */
    public boolean getIsFirstOpenNotify(Context context){
        return getPreferences(context).getBoolean("is_first_open_notify", false);
    }
    
    public boolean setIsFirstOpenNotify(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_first_open_notify", value).commit();
    }
    
    /**
     * The dialog flag defaults to true and the version int to 0; they are independent keys.
     */
    public boolean getUpgradeGoogleDialog(Context context){
    	return getPreferences(context).getBoolean("upgrade_google_dialog_key", true);
    }
    
    public boolean setUpgradeGoogleDialog(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("upgrade_google_dialog_key", value).commit();
    }
    
    public int getUpgradeGoogleVersion(Context context){
    	return getPreferences(context).getInt("upgrade_google_api_key", 0);
    }
    
    public boolean setUpgradeGoogleVersion(Context context, int value){
        return getPreferences(context).edit().putInt("upgrade_google_api_key", value).commit();
    }
    
    /**
     * Defaults to true when unset.
     */
    public boolean getIsGoogleDrive(Context context){
    	return getPreferences(context).getBoolean("is_google_drive", true);
    }
    
    public boolean setIsGoogleDrive(Context context, boolean value){
    	return getPreferences(context).edit().putBoolean("is_google_drive", value).commit();
    }
    
    /**
     * An int that defaults to 2 when unset.
     */
    public int getFixedBug(Context context){
    	return getPreferences(context).getInt("fixed_bug_key", 2);
    }
    
    public boolean setFixedBug(Context context, int value){
    	return getPreferences(context).edit().putInt("fixed_bug_key", value).commit();
    }
    
    /**
     * The key is uppercase, unlike most keys here, and the value defaults to 0.
     */
    public int getInitialGoogleContact(Context context){
    	return getPreferences(context).getInt("INITIAL_GOOGLE_CONTACT_KEY", 0);
    }
    
    public boolean setInitialGoogleContact(Context context, int value){
    	return getPreferences(context).edit().putInt("INITIAL_GOOGLE_CONTACT_KEY", value).commit();
    }
    
    /**
     * Read as getHasNewNotify but written by setNewNotify; both use is_new_notify with default
     * false.
     */
    public boolean getHasNewNotify(Context context){
        return getPreferences(context).getBoolean("is_new_notify", false);
    }
    
    public boolean setNewNotify(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_new_notify", value).commit();
    }
    
    /**
     * Returns a fixed non-empty default string when unset, never an empty one.
     */
    public String getPromotionAdDate(Context context){
        return getPreferences(context).getString("promotion_ad_date_key", "19700101");
    }
    
    public static boolean setPromotionAdDate(Context context, String date){
        return getPreferences(context).edit().putString("promotion_ad_date_key", date).commit();
    }
    
    /**
     * An instance getter with a static setter, setPrivacyPolicy; both use is_privacy_policy with
     * default false.
     */
    public boolean getIsAcceptPrivacyPolicy(Context context){
        return getPreferences(context).getBoolean("is_privacy_policy", false);
    }
    
    public static boolean setPrivacyPolicy(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_privacy_policy", value).commit();
    }

    /**
     * is_move_data and is_move_data9 are separate keys that both default to true, so clearing one
     * leaves the other true.
     */
    public static boolean getIsMoveData(Context context){
        return getPreferences(context).getBoolean("is_move_data", true);
    }

    public static boolean setIsMoveData(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_move_data", value).commit();
    }
    
    public static boolean getIsMoveData9(Context context){
        return getPreferences(context).getBoolean("is_move_data9", true);
    }
    
    public static boolean setIsMoveData9(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_move_data9", value).commit();
    }

    /**
     * Static flag that defaults to false until setIsShowNotify stores a value.
     */
    public static boolean getIsShowNotify(Context context){
        return getPreferences(context).getBoolean("is_show_notify", false);
    }

    public static boolean setIsShowNotify(Context context, boolean value){
        return getPreferences(context).edit().putBoolean("is_show_notify", value).commit();
    }
}
