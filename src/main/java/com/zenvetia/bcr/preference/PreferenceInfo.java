/*
 * Keeps app settings in static fields mirrored from the default SharedPreferences and writes each
 * change straight back with commit. init loads every key through readAllConfig, then fills unset
 * languages, the first-run account choice and version-dependent defaults, handing some writes to
 * AppPreferenceManager. Most accessors obtain the SharedPreferences instance lazily, so they also
 * work before init; getLinkFocusPoint only returns the cached point. The instance from getInstance
 * carries the country code lists, while the rest of the state is static and shared across the
 * process.
 */
package com.zenvetia.bcr.preference;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;

import java.util.Locale;

public class PreferenceInfo {

	/**
	 * Created lazily by getInstance or init.
	 */
	private static PreferenceInfo mInstance							= null;
	/**
	 * Shared by every accessor; each loads it from the default preferences if it is still null.
	 */
	private static SharedPreferences mPreferences 					= null;

    /**
     * Default country codes for app versions 1 to 3. EUROPE_COUNTRY_CODE holds the same 20 codes
     * in another order and is used for every other version.
     */
    private String[] ASIA_COUNTRY_CODE                              = new String[]
                                                                    { "tw", "cn", "jp", "kr", "hk", "sg", "my", "id", "in", "us", "ca",
                                                                    "au", "uk" ,"fr" ,"de" ,"ch" , "it" ,"es" ,"pt" ,"nl" };
    private String[] EUROPE_COUNTRY_CODE =  new String[]
    { "us", "uk" ,"fr" ,"de" ,"ch" , "it" ,"es" ,"pt" ,"nl" , "ca" ,"tw", "cn", "jp", "kr", "hk", "sg", "my", "id", "au", "in" };

	private static boolean mIsFirstRun 								= true;
	/**
	 * Cached languages; -1 marks "not chosen yet", and init replaces it.
	 */
	private static int mUiLanguage;
	private static int mRecognizeLanguage;
	private static int mBackRecognizeLanguage;
	private static int mIndexMode									= 0;
	private static int mExportLanguage 								= 0;

	/**
	 * Cached link focus point. It stays (0,0) until readAllConfig loads it, which gives (-1,-1)
	 * when no point was stored.
	 */
	private static Point mFocusPoint								= new Point(0, 0);

	private PreferenceInfo() {
		
	}

	public static PreferenceInfo getInstance() {
		if (mInstance == null) mInstance = new PreferenceInfo();
		
		return mInstance;
	}
	
	/**
	 * readAllConfig must load the stored values before the -1 checks below can find unset
	 * languages. A missing UI language is filled from the system language in memory only, while
	 * the recognition languages derived from it are persisted.
	 */
	public static void init(Context context) {
		if (mInstance == null) mInstance = new PreferenceInfo();
		if (readAllConfig(context)) {
			if(mUiLanguage == -1)
				mUiLanguage = VersionManager.getSystemLang(context);
			int nAppVersion = VersionManager.getAppVersion(context);
			// Check kernel version to decide whether to update default setting.
			String strVer = PreferenceInfo.getInstance().getKernelVersion(context);
			String strCurVer = context.getResources().getString(R.string.info_KernelVersion);
			// Runs when the stored kernel version differs from the bundled resource string.
			// Nothing in this class writes kernel_version_key, so this reset repeats on each init
			// while the two differ.
			if(strCurVer.compareTo(strVer) != 0) {//Different kernel version, update!!!
				// Update default value of name order.
				if(nAppVersion == 1 || nAppVersion == 2 || nAppVersion == 3) {
					AppPreferenceManager.getInstance().setEasternNameOrder(context, 1);
				}
				mExportLanguage = 0;

				// Index mode by app version: 1 gives 0, or 1 when the locale country is TW; 2
				// gives 3; 3 gives 4; any other version keeps the stored mode.
				if (nAppVersion == 1)
				{
					mIndexMode = 0;
					//for Taiwan, use index mode 1.
					if( context.getResources().getConfiguration().locale.getCountry().compareToIgnoreCase(Locale.TAIWAN.getCountry()) == 0 )
						mIndexMode = 1;
				} else if (nAppVersion == 2)
					mIndexMode = 3;
				else if (nAppVersion == 3)
					mIndexMode = 4;
				AppPreferenceManager.getInstance().setExportLang(context, mExportLanguage);
				AppPreferenceManager.getInstance().setIndexMode(context, mIndexMode);
			}
			// Persisting first_run_key as false here makes the default-account choice happen once.
			if(mIsFirstRun) {
				mIsFirstRun = false;
				PreferenceInfo.getInstance().setFirstRun(context, mIsFirstRun);
				setDefaultAccount(context);//set default account name
			}
			if(mRecognizeLanguage == -1) {
				mRecognizeLanguage = mUiLanguage;
				setRecognizeLanguage(context, mRecognizeLanguage);
			}
			// readAllConfig defaults this to 3, so the branch runs only when -1 was stored
			// explicitly. It then takes the UI language, except that versions 1 to 3 force 3.
			if(mBackRecognizeLanguage == -1) {
				mBackRecognizeLanguage = mUiLanguage;
				if(nAppVersion == 1 || nAppVersion == 2 || nAppVersion == 3)
					mBackRecognizeLanguage = 3;
				PreferenceInfo.setRearRecognizeLanguage(context, mBackRecognizeLanguage);
			}
		}
	}

	/**
	 * Picks the first account whose type is com.google (case-insensitive) and makes it the target
	 * for saved contacts, with the all-contacts category. Later Google accounts and every
	 * non-Google account are ignored.
	 */
	private static void setDefaultAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		if(accountManager != null) {
			Account[] accounts = accountManager.getAccounts();
			for(Account a : accounts) {
	        	if(a.type.compareToIgnoreCase("com.google") == 0) {//only for Google, skip other website account.
	        		AppPreferenceManager.getInstance().setTargetAccountName(context, a.name);
	        		AppPreferenceManager.getInstance().setTargetAccountType(context, a.type);
	        		// Set default contact category (All contacts).
	        		AppPreferenceManager.getInstance().setTargetAccountCategory(context, context.getResources().getString(R.string.Com_AllContacts));
	        		AppPreferenceManager.getInstance().setTargetAccountCategoryID(context, GroupDefs.LOCAL_CATEGORY_INDEX);
	        		break;
	        	}
	        }
		}
	}
	
	/**
	 * Reads every cached field in one pass with these defaults: first run true, export 0,
	 * recognition -1, rear recognition 3, UI -1, index mode 0, focus (-1,-1). Returns false only
	 * when no SharedPreferences instance could be obtained.
	 */
	private static boolean readAllConfig(Context context) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (mPreferences != null) {
			mIsFirstRun 		= mPreferences.getBoolean("first_run_key", true);
			mExportLanguage 	= mPreferences.getInt("export_language_key", 0);
			mRecognizeLanguage 	= mPreferences.getInt("recognize_language_key", -1);
			mBackRecognizeLanguage 	= mPreferences.getInt("back_recognize_language_key", 3);
			mUiLanguage			= mPreferences.getInt("ui_language_key", -1);
			mIndexMode			= mPreferences.getInt("operating_index_mode_key", 0);
			
			int nFocusX = mPreferences.getInt("link_focus_xpoint", -1);
			int nFocusY = mPreferences.getInt("link_focus_ypoint", -1);
			mFocusPoint.set(nFocusX, nFocusY);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the cached Point itself, so a caller that modifies it changes the cache without
	 * persisting the change.
	 */
	public static Point getLinkFocusPoint() {
		return mFocusPoint;
	}
	
	/**
	 * Writes both coordinates, then copies them into the cached point instead of keeping the
	 * caller's object.
	 */
	public static boolean setLinkFocusPoint(Context context, Point value) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (mPreferences != null) {
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putInt("link_focus_xpoint", value.x);
			preferenceEditor.putInt("link_focus_ypoint", value.y);
			preferenceEditor.commit();
			
			mFocusPoint.x = value.x;
			mFocusPoint.y = value.y;
			
			return true;
		}
		
		return false;
	}

	/**
	 * Seeds the key with a comma-separated list when it is empty, e.g. versions 1 to 3 give
	 * "tw,cn,jp,...,nl," with a trailing comma. Both arrays hold 20 codes, so the i < 24 guard
	 * admits all of them. The value is then read back from storage, so a stored non-empty value is
	 * returned as is.
	 */
	public String getCustomCountryCodeValue(Context context) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		String value = mPreferences.getString("custom_country_code_key", "");
		if(value.length() == 0) {
		    int nAppVersion = VersionManager.getAppVersion( context );
            String[] codeArray;
            if ( nAppVersion == 1 || nAppVersion == 2 || nAppVersion == 3 ) {
                codeArray = ASIA_COUNTRY_CODE;
            }else {
                codeArray = EUROPE_COUNTRY_CODE;
            }

            for ( int i = 0; i < codeArray.length; i++ ) {
                if(( i < 24 ) ) {
                    value += codeArray[i];
                    value += ",";
                }
            }
            Editor preferenceEditor = mPreferences.edit();
            preferenceEditor.putString("custom_country_code_key", value);
            preferenceEditor.commit();
		}

		return mPreferences.getString("custom_country_code_key", value);
	}
	
	/**
	 * Stores the string as given; an empty string makes the next getCustomCountryCodeValue call
	 * rebuild the default list.
	 */
	public boolean setCustomCountryCodeValue(Context context, String value) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		if (mPreferences != null) {
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putString("custom_country_code_key", value);
			preferenceEditor.commit();
			
			return true;
		}
		
		return false;
	}
	
	public boolean setFirstRun(Context context, boolean value) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (mPreferences != null) {
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putBoolean("first_run_key", value);
			preferenceEditor.commit();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the stored kernel version, or a fixed default string when none was saved; init
	 * compares this against the resource value.
	 */
	public String getKernelVersion(Context context) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mPreferences.getString("kernel_version_key", "20100000");
	}

	/*
	 * Configure the OCR Recognition Language parameter for the current setting and value, 
	 * files are written to persistent storage. 
	 * 
	 * Default Language is UI Language.
	 */
	public static boolean setRecognizeLanguage(Context context, int value) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (mPreferences != null) {
			// The cache is updated along with the stored value, so later code reads the new
			// language without reloading.
			mRecognizeLanguage = value;
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putInt("recognize_language_key", mRecognizeLanguage);
			preferenceEditor.commit();
			return true;
		}
		
		return false;
	}
	
	/*
	 * Configure the OCR Rear side Recognition Language parameter for the current setting and value, 
	 * files are written to persistent storage. 
	 * 
	 * Default Language is UI Language.
	 */
	public static boolean setRearRecognizeLanguage(Context context, int value) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		if (mPreferences != null) {
			mBackRecognizeLanguage = value;
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putInt("back_recognize_language_key", mBackRecognizeLanguage);
			preferenceEditor.commit();
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the stored UI language or, when it is unset (-1), the system language. Either way
	 * the value is written back through setUiLanguage, so after the first call the key is always
	 * present.
	 */
	public static int getUiLanguage(Context context) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		int nDefaultLang = -1;
		nDefaultLang 	  = mPreferences.getInt("ui_language_key", nDefaultLang);
		if(nDefaultLang == -1) {
			nDefaultLang  = VersionManager.getSystemLang(context);
			mUiLanguage 	= nDefaultLang;
		}

		setUiLanguage(context, nDefaultLang);//Set back to preference for first running app!
		return nDefaultLang;
	}
	
	public static boolean setUiLanguage(Context context, int value){
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		if (mPreferences != null) {
			mUiLanguage = value;
			Editor preferenceEditor = mPreferences.edit();
			preferenceEditor.putInt("ui_language_key", value);
			preferenceEditor.commit();
			return true;
		}
		
		return false;
	}

	public int getCloudDriveType(Context context) {
		if (mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// Returns -1 when no cloud drive type has been saved.
		return mPreferences.getInt("cloud_drive_type_id_key", -1);
	}
}
