/*
 * Builds a settings screen from a preference XML resource. Each entry's summary is filled from the
 * value AppPreferenceManager returns, and entries that the current app version, build or device
 * type does not use are removed. Clicking a list-style entry opens one of the static nested
 * DialogFragments, and the tag passed to show() selects and configures it; clicking a checkbox
 * entry writes its new state straight back. The dialogs reach the on-screen entries through static
 * Preference fields that onCreate assigns, so one pick updates both the stored value and the
 * visible summary. Many pickers also send an update broadcast when the value really changes. The
 * activation dialog checks a product serial, registers it on a background thread and returns the
 * result code to the UI through a Handler.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.PrivacyPolicyActivity;
import com.zenvetia.bcr.worldcard.activities.PromotionAdActivity;
import com.zenvetia.bcr.worldcard.activities.WebActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.util.ArrayList;

/**
 * Every setting follows one pattern: onCreate finds the preference by key, shows the stored value
 * as its summary and attaches a listener, and the matching dialog later rewrites that same summary
 * through the static field.
 */
public class SettingFragment extends PreferenceFragment {
	/**
	 * Local result codes for registration attempts that never reach the checker: -100 when no
	 * account name could be formed, -101 when the e-mail is empty. ActiveCodeFragment's error
	 * Handler maps them to messages next to the checker's own codes.
	 */
	private static final int REGISTER_HWID_ERROR    = -100;
	private static final int REGISTER_EMAIL_ERROR   = -101;

	/**
	 * Static so that the static nested dialogs, which hold no reference to this fragment, can
	 * rewrite summaries after a pick. onCreate reassigns them every time, so they point at the
	 * entries of the most recently created screen, and a field is null when its key is absent from
	 * the XML.
	 */
	private static Preference mWesternNameOrderPreference;
	private static Preference mEasternNameOrderPreference;
	private static Preference mSortFieldPreference;
	private static Preference mIndexPreference;
	private static Preference mExportLangPreference;
	private static Preference mBackupNotifyPreference;
	private static Preference mContactNotifyPreference;
	private static Preference mDateNotifyPreference;
	private static Preference mPasswordPreference;
	private static Preference mExportAccountPreference;
	private static Preference mActiveCodePreference;
	/**
	 * Typed as CheckBoxPreference because the phone-format listener must both enable and uncheck
	 * it.
	 */
	private static CheckBoxPreference mPhoneCountryCodePreference;
    private static Preference mNearbyContactsDistanceUnitPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since every lookup below searches the hierarchy
		// this inflates.
		addPreferencesFromResource(R.xml.settings);

		mWesternNameOrderPreference = findPreference("operating_index_name_key");
		if (mWesternNameOrderPreference != null) { // foreign name
			int nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(getActivity());
			// Stored order 0 shows the western summary and any other value shows the eastern one.
			// This matches NameOrderFragment, which stores 0 for list position 0 and 1 for every
			// other position.
			if (nameOrder == 0) {
				mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
			} else {
				mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
			}
			mWesternNameOrderPreference.setOnPreferenceClickListener(new OrderWestNameOnPreferenceClickListener());
		}

		mEasternNameOrderPreference = findPreference("operating_index_east_name_key");
		if (mEasternNameOrderPreference != null) { // East Asian name
			int nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(getActivity());
			if (nameOrder == 0) {
				mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
			} else {
				mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
			}
			mEasternNameOrderPreference.setOnPreferenceClickListener(new OrderEastNameOnPreferenceClickListener());
		}

		mSortFieldPreference = findPreference("operating_sortby_key");
		if (mSortFieldPreference != null) { /* sort-field */
			int sortField = AppPreferenceManager.getInstance().getSortField(getActivity());
			// Stored sort values 2, 3 and 4 all read as creation time and 5 as modification time;
			// SortFieldFragment itself only ever writes 0, 1, 4 or 5. An unknown value leaves the
			// summary from the XML in place.
			switch (sortField) {
				case 0:
					mSortFieldPreference.setSummary(R.string.Menu_sort_field_name);
					break;
				case 1:
					mSortFieldPreference.setSummary(R.string.Menu_sort_field_company);
					break;
				case 2:
				case 3:
				case 4:
					mSortFieldPreference.setSummary(R.string.Menu_sort_field_create_time);
					break;
				case 5:
					mSortFieldPreference.setSummary(R.string.Menu_sort_field_modify_time);
					break;
				default:
					break;
			}
            mSortFieldPreference.setOnPreferenceClickListener(new SortFieldOnPreferenceClickListener());
		}

		mIndexPreference = findPreference("operating_index_key");
		if (mIndexPreference != null) { /* index */
		    // App version 0 drops the index entry from the contact display category. Every other
		    // version keeps it and shows the current index mode as its summary.
		    if (VersionManager.getAppVersion(getActivity()) == 0) {
		        PreferenceGroup prefCat = (PreferenceGroup) getPreferenceScreen()
		                .findPreference("contact_display_key");
		        prefCat.removePreference(mIndexPreference);
		    } else {
		        int indexMode = AppPreferenceManager.getInstance().getIndexMode(getActivity());
		        switch (indexMode) {
		            case 0:
		                mIndexPreference.setSummary(R.string.Menu_index_mode_hanpin_summary);
		                break;
		            case 1:
                        mIndexPreference.setSummary(R.string.Menu_index_mode_zhuyin_summary);
                        break;
		            case 2:
		                mIndexPreference.setSummary(R.string.Menu_index_mode_stroke_summary);
                        break;
		            case 3:
		                mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
                        break;
		            case 4:
		                mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
                        break;
		            case 6:
		                mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
                        break;
                    case 7:
                        mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                        break;
		            // Mode 5, which transOrder2Index returns for the English row, has no case of
		            // its own and lands here, as does any unknown mode.
		            default:
		                mIndexPreference.setSummary(R.string.Menu_index_mode_english_summary);
                        break;
		        }
		        mIndexPreference.setOnPreferenceClickListener(new IndexOnPreferenceClickListener());
		    }
		}
		// Disable Index setting while sorting by Create Time or Modify Time
        int sortField = AppPreferenceManager.getInstance().getSortField(getActivity());
        switch (sortField) {
            case 0:
            case 1:
                // Always enabled
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mIndexPreference.setEnabled(false);
                break;
            default:
                break;
        }

		mActiveCodePreference = findPreference("main_setting_accode_key");
		if (mActiveCodePreference != null) {
			mActiveCodePreference.setOnPreferenceClickListener(new ActiveCodePreferenceClickListener());
			// If the license check already passes, the activation entry stays visible but
			// disabled. The activation dialog's success path disables it the same way.
			if (ProtectionUtil.checkLicense(getActivity())) {
				mActiveCodePreference.setEnabled(false);
			}
		}
		// Under this build check the activation entry is removed from the other-settings category
		// altogether, whether or not it was disabled above.
		if (VersionManager.isKddiVersion(getActivity())) {
            PreferenceGroup prefCat = (PreferenceGroup) getPreferenceScreen().findPreference("other_settings_key");
            prefCat.removePreference(mActiveCodePreference);
		}
		/* export language (only application that supports CJK needs this setting) */
		mExportLangPreference = findPreference("export_chinese_as_key");
		if (mExportLangPreference != null) { /* export CJK language when sending contact */
            // Like the index entry, export language is removed for app version 0. Otherwise the
            // stored choice is shown: 0 both languages, 1 simplified, 2 traditional; any other
            // value keeps the XML summary.
            if (VersionManager.getAppVersion(getActivity()) == 0) {
                PreferenceGroup prefCat = (PreferenceGroup) getPreferenceScreen()
                        .findPreference("contact_display_key");
                prefCat.removePreference(mExportLangPreference);
            } else {
    			int exportLang = AppPreferenceManager.getInstance().getExportLang(getActivity());
    			switch (exportLang) {
    				case 0: // English & CJK
    					mExportLangPreference.setSummary(R.string.Menu_translate_lang_both_summary);
    					break;
    				case 1: // GB (Simplified Chinese)
    					mExportLangPreference.setSummary(R.string.Menu_translate_lang_gb_summary);
    					break;
    				case 2: // Big5 (Traditional Chinese)
    					mExportLangPreference.setSummary(R.string.Menu_translate_lang_big5_summary);
    					break;
    			}
    			mExportLangPreference.setOnPreferenceClickListener(new ExportLangOnPreferenceClickListener());
            }
		}
		/* only application that supports CJK needs translation setting */
		if (!VersionManager.isCJKVersion(getActivity())) {
			// Builds that fail the CJK check lose the entry even when the version check above left
			// it in place.
			PreferenceGroup prefCat = (PreferenceGroup) getPreferenceScreen().findPreference("contact_display_key");
			prefCat.removePreference(mExportLangPreference);
		}

        mNearbyContactsDistanceUnitPreference = findPreference("nearby_contacts_distance_unit");
        if (mNearbyContactsDistanceUnitPreference != null) {
            int nearbyContactsDistanceUnit = AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(getActivity());
            // Unit 0 is miles and 1 is kilometres, the same positions
            // NearbyContactsDistanceUnitFragment lists, so the stored value also serves as that
            // dialog's checked row.
            switch (nearbyContactsDistanceUnit) {
                case 0: // miles
                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                    break;
                case 1: // kilometres
                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_km);
                    break;
            }
            mNearbyContactsDistanceUnitPreference.setOnPreferenceClickListener(new NearbyContactsDistanceUnitOnPreferenceClickListener());
        }
		/* save scanned contact automatically */
		CheckBoxPreference checkboxPreference = (CheckBoxPreference) findPreference("export_contact_check_key");
		if (checkboxPreference != null) {
			checkboxPreference.setOnPreferenceClickListener(new SaveContactOnPreferenceClickListener());
			// The checkbox is set from the value AppPreferenceManager returns rather than left to
			// the preference's own storage, and its click listener writes the value back there.
			checkboxPreference.setChecked(AppPreferenceManager.getInstance().getExportToContact(getActivity()));
		}
		mExportAccountPreference = findPreference("export_contact_category_key");
		if (mExportAccountPreference != null) { /* export account */
			mExportAccountPreference.setOnPreferenceClickListener(new ExportAccountOnPreferenceClickListener());
			// The target-account entry can be used only while saving scanned contacts is on;
			// SaveContactOnPreferenceClickListener keeps the two in step.
			mExportAccountPreference.setEnabled(AppPreferenceManager.getInstance().getExportToContact(getActivity()));
			String name = AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
			// An empty stored account name means the phone's own contacts, which is also what
			// ExportAccountFragment stores when the user picks from its first group.
			if (name.length() == 0) {
				name = getResources().getString(R.string.Com_PhoneContacts);
			}
			String category = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
			Long category_id = AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity());
			// The local category id replaces whatever category text is stored with the
			// all-contacts label.
			if (category_id == GroupDefs.LOCAL_CATEGORY_INDEX) {
				category = getResources().getString(R.string.Com_AllContacts);
			}
			mExportAccountPreference.setTitle(name);
			mExportAccountPreference.setSummary(category);
		}
		/* auto phone number format */
		checkboxPreference = (CheckBoxPreference) findPreference("phone_format_key");
		if (checkboxPreference != null) {
			checkboxPreference.setOnPreferenceClickListener(new PhoneNumberFormatOnPreferenceClickListener());
			checkboxPreference.setChecked(AppPreferenceManager.getAutoPhoneFormatValue(getActivity()));
		}
		/* auto phone country code */
		mPhoneCountryCodePreference = (CheckBoxPreference) findPreference("phone_country_code_key");
		if (mPhoneCountryCodePreference != null) {
			mPhoneCountryCodePreference.setOnPreferenceClickListener(new PhoneCountryCodeOnPreferenceClickListener());
			mPhoneCountryCodePreference.setChecked(AppPreferenceManager.getAutoPhoneCountryCodeValue(getActivity()));
			// Country-code prefixing only applies with phone formatting on, so its checkbox is
			// enabled exactly when the stored format flag is true.
			boolean enabled = AppPreferenceManager.getAutoPhoneFormatValue(getActivity());
			if (enabled) {
				mPhoneCountryCodePreference.setEnabled(true);
			} else {
				mPhoneCountryCodePreference.setEnabled(false);
			}
		}
		/* phonekit mode */
		checkboxPreference = (CheckBoxPreference) findPreference("main_setting_dock_mode_key");
		if (checkboxPreference != null) {
			checkboxPreference.setOnPreferenceClickListener(new PhonekitModeOnPreferenceClickListener());
			// The phonekit checkbox starts from AppPreferenceManager.getPhonekitModeValue; its
			// listener also resets the hint-skip value when the mode is turned on.
			checkboxPreference.setChecked(AppPreferenceManager.getPhonekitModeValue(getActivity()));
		}
		/* first-char-to-upper-case mode */
		checkboxPreference = (CheckBoxPreference) findPreference("first_char_to_upper_case_key");
		if (checkboxPreference != null) {
			checkboxPreference.setOnPreferenceClickListener(new FirstCharUpperCaseOnPreferenceClickListener());
			checkboxPreference.setChecked(AppPreferenceManager.getInstance().getFirstCharUpperCaseValue(getActivity()));
		}
		mBackupNotifyPreference = findPreference("operating_backup_notify_key");
		if (mBackupNotifyPreference != null) { /* setting mode */
			// Backup reminder modes 0 to 3 mean never, seven, fourteen and thirty days.
			// NotifyFragment's click handler repeats this table, so both must change together.
			int mode = AppPreferenceManager.getInstance().getBackupNotifyMode(getActivity());
			switch (mode) {
				case 0:
					mBackupNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
					break;
				case 1:
					mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_seven_days_summary);
					break;
				case 2:
					mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_fourteen_days_summary);
					break;
				case 3:
					mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_thirty_days_summary);
					break;
			}
			mBackupNotifyPreference.setOnPreferenceClickListener(new BackupNotifyOnPreferenceClickListener());
		}
		mContactNotifyPreference = findPreference("operating_contact_notify_key");
		if (mContactNotifyPreference != null) { /* setting mode */
			// Contact reminders use 0 for never, then one, two and seven days; date reminders
			// below use the same steps with their own strings.
			int mode = AppPreferenceManager.getInstance().getContactNotifyMode(getActivity());
			switch (mode) {
				case 0:
					mContactNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
					break;
				case 1:
					mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_one_day_summary);
					break;
				case 2:
					mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_two_days_summary);
					break;
				case 3:
					mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_seven_days_summary);
					break;
			}
			mContactNotifyPreference.setOnPreferenceClickListener(new ContactNotifyOnPreferenceClickListener());
		}
		mDateNotifyPreference = findPreference("operating_date_notify_key");
		if (mDateNotifyPreference != null) { /* setting mode */
			int mode = AppPreferenceManager.getInstance().getDateNotifyMode(getActivity());
			switch (mode) {
				case 0:
					mDateNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
					break;
				case 1:
					mDateNotifyPreference.setSummary(R.string.Menu_notify_date_one_day_summary);
					break;
				case 2:
					mDateNotifyPreference.setSummary(R.string.Menu_notify_date_two_days_summary);
					break;
				case 3:
					mDateNotifyPreference.setSummary(R.string.Menu_notify_date_seven_days_summary);
					break;
			}
			mDateNotifyPreference.setOnPreferenceClickListener(new DateNotifyOnPreferenceClickListener());
		}
		mPasswordPreference = findPreference("app_password_key");
		if (mPasswordPreference != null) {
			// Only the listener is attached here; the title depends on whether a password is
			// stored and is set in onResume, which runs after onCreate.
			mPasswordPreference.setOnPreferenceClickListener(new setPasswordOnPreferenceClickListener());
		}
		Preference detailPreference = findPreference("app_privacy_key");
		if (detailPreference != null) {
			detailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
					getActivity().startActivity(intent);
					// Returning false reports the click as not consumed, unlike the dialog-opening
					// listeners below, which return true.
					return false;
				}
			});
		}
		detailPreference = findPreference("app_promotion_key");
		if (detailPreference != null) {
			detailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The promotion page needs a network connection; offline, only a toast is
					// shown.
					if (NetworkUtil.isConnected(getActivity())) {
						Intent intent = new Intent(getActivity(), PromotionAdActivity.class);
						intent.putExtra("manually_key", true);
						intent.putExtra("phonekit_extra_key", false);
						intent.putExtra("paied_extra_key", true);
						intent.putExtra("isShowButton", true);
						startActivity(intent);
					} else {
						Toast.makeText(getActivity(), R.string.Net_network_error_unavailable, Toast.LENGTH_LONG)
								.show();
					}
					return false;
				}
			});
		}
		// detailPreference still holds the promotion entry at this point, because it is reassigned
		// to the help entry only after this removal.
		if (VersionManager.isKddiVersion(getActivity())) {
			PreferenceGroup prefCat = (PreferenceGroup) getPreferenceScreen().findPreference("other_settings_key");
            prefCat.removePreference(detailPreference);
        }
		detailPreference = findPreference("app_help_key");
		if (detailPreference != null) {
			detailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Help also needs the network; offline it shows the same toast as the
					// promotion entry.
					if (NetworkUtil.isConnected(getActivity())) {
						Intent i = new Intent(getActivity(), WebActivity.class);
						i.putExtra("USE_TYPE", 1);
						getActivity().startActivity(i);
					} else {
						Toast.makeText(getActivity(), R.string.Net_network_error_unavailable, Toast.LENGTH_LONG)
								.show();
					}
					return false;
				}
			});
		}
		detailPreference = findPreference("app_about_key");
		if (detailPreference != null) {
			detailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Store builds get the about dialog with rating, more-apps and share buttons,
					// other builds get the plain one. Neither dialog reads the tag passed here.
					if (VersionManager.isPlayMarket(getActivity())) {
						AboutPlayFragment alertFragment = new AboutPlayFragment();
						alertFragment.show(getFragmentManager(), "play"); //$NON-NLS-1$
					} else {
						AboutFragment alertFragment = new AboutFragment();
						alertFragment.show(getFragmentManager(), "general"); //$NON-NLS-1$
                    }
					return false;
				}
			});
		}

		/* Dock settings are hidden on the KDDI version and on tablets */
		final PreferenceScreen screen = getPreferenceScreen();
		// The dock settings are removed from the root screen rather than from a category, since
		// that is where they are looked up.
		if (VersionManager.isKddiVersion(getActivity()) || VersionManager.isTablet(getActivity())) {
			final Preference dockPreference = getPreferenceScreen().findPreference(
				"dock_settings_key");
			screen.removePreference(dockPreference);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		/* refresh password title */
		if (mPasswordPreference != null) {
			// Refreshing on every resume keeps the title current after the password dialog closes.
			// An empty stored password offers "set" and any other value offers "clear", the same
			// rule the click listener uses to choose the dialog.
			String password = AppPreferenceManager.getPasswordContent(getActivity());
			if (password.length() > 0) {
				mPasswordPreference.setTitle(R.string.Menu_setting_app_clear_password_title);
			} else {
				mPasswordPreference.setTitle(R.string.Menu_app_setting_password_title);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = super.onCreateView(inflater, container, savedInstanceState);
	    if (v != null) {
	        // super.onCreateView supplies the standard list with id android.R.id.list. Its padding
	        // is zeroed and its divider is replaced by a one-pixel line in a fixed ARGB colour.
	        ListView lv = (ListView) v.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
            lv.setDivider(new ColorDrawable(-6504461));
            lv.setDividerHeight(1);
	    }
	    return v;
	}


	/* operating_index_name_key dialog */
	private final class OrderWestNameOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Both name-order listeners open the same NameOrderFragment; only the tag differs, and
		 * onCreateDialog reads it to choose the western or eastern setting.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* response to Preference clicking */
			NameOrderFragment alertFragment = new NameOrderFragment();
			alertFragment.show(getFragmentManager(), "western_name_order");
			return true;
		}
	}

	/**
	 * The eastern_name_order tag, like any tag other than western_name_order, makes
	 * NameOrderFragment edit the eastern setting.
	 */
	private final class OrderEastNameOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			NameOrderFragment alertFragment = new NameOrderFragment();
			alertFragment.show(getFragmentManager(), "eastern_name_order");
			return true;
		}
	}
	
	private final class SortFieldOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// SortFieldFragment translates between stored sort values and its own list positions.
			SortFieldFragment alertFragment = new SortFieldFragment();
			alertFragment.show(getFragmentManager(), "sort_field");
			return true;
		}
	}

	/* operating_index_key dialog */
	private final class IndexOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show index_mode setting dialog */
			IndexFragment alertFragment = new IndexFragment();
			// IndexFragment converts between stored index modes and list rows with
			// transIndex2Order and transOrder2Index.
			alertFragment.show(getFragmentManager(), "index_mode");
			return true;
		}
	}

	/* main_setting_accode_key dialog */
	private final class ActiveCodePreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show active_code setting dialog */
			ActiveCodeFragment alertFragment = new ActiveCodeFragment();
			// The dialog's onStart replaces its send button handler, so a failed check leaves the
			// dialog open with an error message.
			alertFragment.show(getFragmentManager(), "active_code");
			return true;
		}
	}

	/* export_chinese_as_key dialog */
	private final class ExportLangOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show export_chinese_as setting dialog */
			ExportLangFragment alertFragment = new ExportLangFragment();
			alertFragment.show(getFragmentManager(), "export_lang");
			return true;
		}
	}

    private final class NearbyContactsDistanceUnitOnPreferenceClickListener
            implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            NearbyContactsDistanceUnitFragment alertFragment =
                    new NearbyContactsDistanceUnitFragment();
            // The tag is not read; the distance dialog always edits the one distance-unit setting.
            alertFragment.show(getFragmentManager(), "distance_unit");
            return true;
        }
    }

	/* export_contact_check_key checkbox */
	private final class SaveContactOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The checkbox has already toggled when this runs, so isChecked is the new value.
			// Turning saving on without a license only shows a warning; the setting is stored
			// anyway.
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			AppPreferenceManager.getInstance().setExportToContact(getActivity(), cbPreference.isChecked());
			mExportAccountPreference.setEnabled(cbPreference.isChecked());
			if (cbPreference.isChecked()) {
				if (!ProtectionUtil.checkLicense(getActivity()))
					Toast.makeText(getActivity(), R.string.Prot_lite_warning_detail, Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	/* export_contact_category_key dialog */
	private final class ExportAccountOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			ExportAccountFragment alertFragment = new ExportAccountFragment();
			// ExportAccountFragment stores the picked account and category itself and updates this
			// entry's title and summary.
			alertFragment.show(getFragmentManager(), "export_account");
			return true;
		}
	}

	/**
	 * phone_format_key checkbox
	 */
	private final class PhoneNumberFormatOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			AppPreferenceManager.getInstance().setPhoneFormatValue(getActivity(), cbPreference.isChecked());
			if (mPhoneCountryCodePreference != null) {
				// The country-code checkbox is enabled from the stored flag that was just written,
				// so the screen matches what is stored.
				boolean enabled = AppPreferenceManager.getAutoPhoneFormatValue(getActivity());
				if (enabled) {
					mPhoneCountryCodePreference.setEnabled(true);
				} else {
					mPhoneCountryCodePreference.setEnabled(false);
				}
			}
			// Turning formatting off also clears the country code, both on screen and in storage,
			// so it cannot stay on while disabled. Turning formatting back on re-enables the
			// checkbox but leaves it unchecked.
			if (!cbPreference.isChecked()) {
				// uncheck Phone Country Code setting if phone format is disabled
				mPhoneCountryCodePreference.setChecked(false);
				AppPreferenceManager.getInstance().setPhoneCountryCodeValue(getActivity(), false);
			}
			return true;
		}
	}

	private final class PhoneCountryCodeOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Stores the new state; the entry can only be clicked while phone formatting keeps it
			// enabled.
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			AppPreferenceManager.getInstance().setPhoneCountryCodeValue(getActivity(), cbPreference.isChecked());
			return true;
		}
	}

	/**
	 * main_setting_dock_mode_key checkbox (phonekit mode)
	 */
	private final class PhonekitModeOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			// reset the hint skip flag when phonekit mode is turned on
			if (cbPreference.isChecked() == true) {
				AppPreferenceManager.getInstance().setHintSkipValue(getActivity(), 0);
			}
			AppPreferenceManager.getInstance().setPhonekitModeValue(getActivity(), cbPreference.isChecked());
			return true;
		}
	}
	
	/**
	 * first_char_to_upper_case_key checkbox
	 */
	private final class FirstCharUpperCaseOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			// Stores the checkbox's new state.
			AppPreferenceManager.getInstance().setFirstCharUpperCaseValue(getActivity(), cbPreference.isChecked());
			return true;
		}
	}
	
	private final class EnableCamera2OnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/* response to Preference clicking */
        @Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference cbPreference = (CheckBoxPreference) preference;
			// Stores the new checkbox state through setEnableCamera2.
			AppPreferenceManager.getInstance().setEnableCamera2(getActivity(), cbPreference.isChecked());
			return true;
		}
	}

	/* operating_backup_notify_key dialog */
	private final class BackupNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * All three reminder entries share NotifyFragment; the tag backup_notify, contact_notify
		 * or date_notify selects which setting the dialog edits.
		 */
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show setting dialog */
			NotifyFragment alertFragment = new NotifyFragment();
			alertFragment.show(getFragmentManager(), "backup_notify");
			return true;
		}
	}
	
	/* operating_contact_notify_key dialog */
	private final class ContactNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show contact notify setting dialog */
			NotifyFragment alertFragment = new NotifyFragment();
			alertFragment.show(getFragmentManager(), "contact_notify");
			return true;
		}
	}
	
	/**
	 * The date_notify tag switches NotifyFragment to mode 2, the date reminder setting.
	 */
	private final class DateNotifyOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show date notify setting dialog */
			NotifyFragment alertFragment = new NotifyFragment();
			alertFragment.show(getFragmentManager(), "date_notify");
			return true;
		}
	}
	
	/* password setting dialog */
	private final class setPasswordOnPreferenceClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			/* show App setting password dialog */
			if (findPreference("app_password_key") != null) {
				String password = AppPreferenceManager.getPasswordContent(getActivity());
				if (password.length() > 0) {
					PasswordFragment alertFragment = new PasswordFragment();
					alertFragment.show(getFragmentManager(), "clear_password");
				} else {
					PasswordFragment alertFragment = new PasswordFragment();
					alertFragment.show(getFragmentManager(), "set_password");
				}
			}
			
			return true;
		}
		
	}

	/**
	 * Single-choice dialog for the three reminder settings. mMode starts at 1, the contact
	 * setting, and onCreateDialog switches it to 0 for backup or 2 for date according to the tag,
	 * together with the item array, checked row and title. Any other tag therefore edits the
	 * contact setting.
	 */
	public static class NotifyFragment extends DialogFragment {
		// 0: backup, 1: contact, 2: date
		private int mMode = 1;

		/**
		 * DialogFragment.show commits a fragment transaction, which throws IllegalStateException
		 * once the host's state has been saved. The exception is printed and the dialog simply
		 * does not appear. Every dialog class here repeats this override.
		 */
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] notifyModeArray = getResources().getStringArray(R.array.CONTACT_NOTIFY_ARRAY);
			int mode = AppPreferenceManager.getInstance().getContactNotifyMode(getActivity());
			int titleResId = R.string.Menu_notify_contact_title;
			if (getTag().equalsIgnoreCase("backup_notify")) {
				mMode = 0;
				notifyModeArray = getResources().getStringArray(R.array.BACKUP_NOTIFY_ARRAY);
				mode = AppPreferenceManager.getInstance().getBackupNotifyMode(getActivity());
				titleResId = R.string.Menu_notify_backup_title;
			} else if (getTag().equalsIgnoreCase("date_notify")) {
				mMode = 2;
				notifyModeArray = getResources().getStringArray(R.array.DATE_NOTIFY_ARRAY);
				mode = AppPreferenceManager.getInstance().getDateNotifyMode(getActivity());
				titleResId = R.string.Menu_notify_date_title;
			}
			// The stored mode is used directly as the checked row, so each string array must list
			// the modes in stored order.
			return new AlertDialog.Builder(getActivity())
					.setTitle(titleResId)
					.setSingleChoiceItems(notifyModeArray, mode,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mMode == 0) {
										if (mBackupNotifyPreference != null) {
											int backupOldMode = AppPreferenceManager.getInstance().getBackupNotifyMode(getActivity());
											// The broadcast is sent only when the pick differs
											// from the stored mode, and before the new mode is
											// written, so the comparison still sees the old value.
											if (backupOldMode != which) {
												Intent intent = new Intent();
												intent.setAction("com.zenvetia.update");
												intent.putExtra("notify_update", true);
												getActivity().sendBroadcast(intent);
											}
											AppPreferenceManager.getInstance().setBackupNotifyMode(getActivity(), which);
											// Any non-zero mode needs the shared work named
											// worker_notify, which is scheduled only if it is not
											// already scheduled. Picking "never" does not cancel
											// it here.
											if (which != 0) {
												// schedule the notify worker if not yet scheduled
												if (!NetworkUtil.isWorkScheduled("worker_notify"))
													NetworkUtil.scheduleWork("worker_notify");
											}
											switch (which) {
												case 0:
													mBackupNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
													break;
												case 1:
													mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_seven_days_summary);
													break;
												case 2:
													mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_fourteen_days_summary);
													break;
												case 3:
													mBackupNotifyPreference.setSummary(R.string.Menu_notify_backup_thirty_days_summary);
													break;
											}
										}
									} else if (mMode == 2) {
										if (mDateNotifyPreference != null) {
											int dateOldMode = AppPreferenceManager.getInstance().getDateNotifyMode(getActivity());
											if (dateOldMode != which) {
												Intent intent = new Intent();
												intent.setAction("com.zenvetia.update");
												intent.putExtra("notify_update", true);
												getActivity().sendBroadcast(intent);
											}
											AppPreferenceManager.getInstance().setDateNotifyMode(getActivity(), which);
											if (which != 0) {
												// schedule the notify worker if not yet scheduled
												if (!NetworkUtil.isWorkScheduled("worker_notify"))
													NetworkUtil.scheduleWork("worker_notify");
											}
											switch (which) {
												case 0:
													mDateNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
													break;
												case 1:
													mDateNotifyPreference.setSummary(R.string.Menu_notify_date_one_day_summary);
													break;
												case 2:
													mDateNotifyPreference.setSummary(R.string.Menu_notify_date_two_days_summary);
													break;
												case 3:
													mDateNotifyPreference.setSummary(R.string.Menu_notify_date_seven_days_summary);
													break;
											}
										}
									} else {
										if (mContactNotifyPreference != null) {
											int oldMode = AppPreferenceManager.getInstance().getContactNotifyMode(getActivity());
											if (oldMode != which) {
												Intent intent = new Intent();
												intent.setAction("com.zenvetia.update");
												// Unlike the backup and date branches, a contact
												// reminder change also sets setting_update in the
												// broadcast.
												intent.putExtra("setting_update", true);
												intent.putExtra("notify_update", true);
												getActivity().sendBroadcast(intent);
											}
											AppPreferenceManager.getInstance().setContactNotifyMode(getActivity(), which);
											if (which != 0) {
												// schedule the notify worker if not yet scheduled
												if (!NetworkUtil.isWorkScheduled("worker_notify"))
													NetworkUtil.scheduleWork("worker_notify");
											}
											switch (which) {
												case 0:
													mContactNotifyPreference.setSummary(R.string.Menu_notify_never_summary);
													break;
												case 1:
													mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_one_day_summary);
													break;
												case 2:
													mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_two_days_summary);
													break;
												case 3:
													mContactNotifyPreference.setSummary(R.string.Menu_notify_contact_seven_days_summary);
													break;
											}
										}
									}
									// The dialog closes after every pick. Picking the mode that is
									// already stored writes the same value again and sends no
									// broadcast.
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Back closes the dialog, search and menu are swallowed so they cannot act
						// behind it, and any other key goes to default handling. Every dialog in
						// this class uses the same key listener.
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// about dialog (general)
	public static class AboutFragment extends DialogFragment {
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Inflates the about layout, fills in the version label and build version, and returns
			// a dialog with no buttons, so only the back key closes it.
			ScrollView view = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.about, null);
			
			String strAppVersion = "";
			// App versions 1, 2 and 3 get their own labels and every other value gets the English
			// one.
			switch (VersionManager.getAppVersion(getActivity())) {
				case 1:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_CHT);
					if (VersionManager.isChinaVersion(getActivity())) {
						strAppVersion = getResources().getString(R.string.Com_About_AppVersion_CHT);
					}
					break;
				case 2:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_JAP);
					break;
				case 3:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_KSC);
					break;
				default:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_ENG);
					break;
			}

			TextView textView = (TextView) view.findViewById(R.id.about_version);
			if (textView != null) {
				// The leading newline puts the version on its own line; a label X and build
				// version Y give the text X_Y.
				String s = "\n" + strAppVersion + "_" + DateTimeUtil.getBuildVersion(getActivity());
				textView.setText(s);
			}

			textView = (TextView) view.findViewById(R.id.kernel_version);
			// Unlike about_version, kernel_version is used without a null check, so the about
			// layout must contain that id.
			String s = "Kernel_" + getResources().getString(R.string.info_LibraryVersion);
			textView.setText(s);

            // Under the same build check that removes entries in SettingFragment.onCreate, the
            // e-mail line is hidden.
            if (VersionManager.isKddiVersion(getActivity())) {
                textView = (TextView) view.findViewById(R.id.about_email);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
			// The dialog shows the launcher icon and app name above the inflated view.
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.Com_AppName_WorldCardMobile)
					.setView(view)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}
	
	// about dialog (play market)
	public static class AboutPlayFragment extends DialogFragment {
		/**
		 * Counts taps on the version text; the third tap resets the stored promotion date.
		 */
		private int mClickCount = 0;

		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				// Set back to 0 on each show so that taps from an earlier showing do not count.
				mClickCount = 0;
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ScrollView view = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.about, null);
			
			String strAppVersion = "";
			switch (VersionManager.getAppVersion(getActivity())) {
				case 1:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_CHT);
					break;
				case 2:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_JAP);
					break;
				case 3:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_KSC);
					break;
				default:
					strAppVersion = getResources().getString(R.string.Com_About_AppVersion_ENG);
					break;
			}
			
			TextView textView = (TextView) view.findViewById(R.id.about_version);
			if (textView != null) {
				String s = "\n" + strAppVersion + "_" + DateTimeUtil.getBuildVersion(getActivity());
				textView.setText(s);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mClickCount++;
						// With the >= test the third tap triggers the reset. The toast shows the
						// date being replaced, then a fixed date string is stored and counting
						// starts again.
						if (mClickCount >= 3) {
							/* reset promotion AD date */
							String adDate = AppPreferenceManager.getInstance().getPromotionAdDate(getActivity());
							Toast.makeText(getActivity(), "廣告日期:" + adDate +"，重新設定成功!", Toast.LENGTH_SHORT).show();
							AppPreferenceManager.getInstance().setPromotionAdDate(getActivity(), "19700101");
							mClickCount = 0;
						}
					}
				});
			}

			textView = (TextView) view.findViewById(R.id.kernel_version);
			String s = "Kernel_" + getResources().getString(R.string.info_LibraryVersion);
			textView.setText(s);

			return new AlertDialog.Builder(getActivity())
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.Com_AppName_WorldCardMobile)
					.setView(view)
					.setPositiveButton(R.string.Tip_dialog_button_rating, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens the store's details page for this app's package through
							// ACTION_VIEW.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=" + getActivity().getPackageName()));
							startActivity(marketIntent);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.Ad_dialog_button_more, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens a store search listing the publisher's apps.
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/search?q=pub:\"Sample Publisher\"&c=apps"));
							startActivity(marketIntent);
							dialog.dismiss();
						}
					})
					.setNeutralButton(R.string.Ad_dialog_button_share, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							// Lite builds append " Lite" to the share subject; the body always
							// ends with the package name.
							if (VersionManager.isLiteVersion(getActivity()))
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Com_About_Button_Share_Title) + " Lite");
							else
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Com_About_Button_Share_Title));
							sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.Com_About_Button_Share_Content) + getActivity().getPackageName());
							// createChooser lets the user pick the app that sends the text.
							startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Ad_dialog_button_share)));
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// active code dialog
	public static class ActiveCodeFragment extends DialogFragment {
		/**
		 * Layout view that setView may store; the error Handler hides it on success.
		 */
		private View   mView;
		/**
		 * Google account names shown in the spinner, refilled on every onCreateDialog.
		 */
		private ArrayList<String> mRegAccountNameList = new ArrayList<String>();
		/**
		 * The four serial boxes, each expected to hold exactly four characters. onCreateDialog
		 * sets them, and they stay null if the layout lacks the ids.
		 */
		private EditText mProduct_sn1 = null, mProduct_sn2 = null, mProduct_sn3 = null, mProduct_sn4 = null;
		/**
		 * Present only in the layout used when no Google account exists.
		 */
		private EditText mEmailAccount = null;
		private TextView mErrorMessage = null;
		private LinearLayout mErrorMessageLayout = null;
		/**
		 * Account picked in the spinner or typed into the e-mail box. It is always the
		 * registration e-mail, and with a Google account it is also the account name.
		 */
		private String   mSelectAccount = null;
		/**
		 * The sixteen-character serial joined from the four boxes and read by the registration
		 * thread.
		 */
		private String   mProductSN = "";
		/**
		 * Shown by handleDialog and dismissed by the registration thread after it posts its
		 * result.
		 */
		private ProgressDialog mProgressDialog = null;

		/**
		 * instanceof also rejects null, so a null argument leaves mView unchanged.
		 */
		public void setView(View v) {
			if (v instanceof View) {
				mView = v;
			}
		}

		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The dialog's buttons exist only once it is shown, so the send button's listener is
		 * replaced here rather than in onCreateDialog. A click listener set directly on the button
		 * takes the place of AlertDialog's automatic dismiss, which keeps the dialog open to show
		 * errors.
		 */
		@Override
		public void onStart() {
			super.onStart();

			AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog != null) {
				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positiveButton != null) {
					// Created in onStart on the main thread, so messages posted by the
					// registration thread are handled on the UI thread, where views may be
					// changed. msg.what carries the result code.
					final Handler errorHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// The error area is made visible for every code, including success,
							// where the dialog is dismissed right after.
							mErrorMessageLayout.setVisibility(View.VISIBLE);
							switch (msg.what) {
								/* registration server results */
								case 1:
								// Codes 1 and 3 are the results the registration thread treats as
								// success and records. Here the activation entry is disabled, the
								// stored view hidden and the dialog closed.
								case 3: // activated
									if (mActiveCodePreference != null)
										mActiveCodePreference.setEnabled(false);

									if (mView != null)
										mView.setVisibility(View.GONE);

									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}
									break;
								case REGISTER_HWID_ERROR:                    //-100
					    			mErrorMessage.setText(R.string.Menu_active_code_error_sn);
					    			break;
								case REGISTER_EMAIL_ERROR:                   //-101
					    			mErrorMessage.setText(R.string.Menu_active_code_error_account);
					    			break;
					    		// An unlisted code only makes the error area visible with whatever
					    		// text it already holds.
					    		case -21:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_sn);
					    			break;
					    		case -11:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_sn_not_found);
									break;
					    		case -30:
									mErrorMessage.setText(R.string.Menu_active_code_error_platform);
					    			break;
					    		case -4:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_quota);
					    			break;
					    		case -3:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_licence_code);
					    			break;
					    		case -2:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_account);
					    			break;
					    		case -24:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_server);
					    			break;
					    		case -25:
					    			mErrorMessage.setText(R.string.Menu_active_code_error_device_not_found);
					    			break;
					    		case -1:
							    case -5000:
								    mErrorMessage.setText(R.string.Menu_active_code_error_unknow);
								    break;

					    		/* connection errors */
							    case -5001:
							    case -5002:
							    case -5005:
								    mErrorMessage.setText(R.string.Menu_active_code_error_data_empty);
								    break;
							    case -5003:
								    mErrorMessage.setText(R.string.Menu_active_code_error_connect_timeout);
								    break;
							    case -5004:
								    mErrorMessage.setText(R.string.Menu_active_code_error_revicer_data_empty);
							        break;
								default:
									break;
							}
						}
					};
                    // handleDialog's boolean result is ignored; the dialog closes only through the
                    // success message, cancel or back.
                    positiveButton.setOnClickListener(
                        new View.OnClickListener() {
        						@Override
        						public void onClick(View v) {
        				            handleDialog(errorHandler);
        						}
					});
				}
			}
		}

		/**
		 * Checks the inputs on the UI thread, then starts registration on a new thread and returns
		 * at once. Every path returns false and the outcome arrives through errorHandler. Each
		 * failed check shows its message and leaves the dialog open.
		 */
		private boolean handleDialog(final Handler errorHandler) {
			if (!NetworkUtil.isConnected(getActivity())) {
				Toast.makeText(getActivity(), getResources().getString(R.string.Net_network_error_unavailable), Toast.LENGTH_LONG).show();
				return false;
			}

			// With a Google account this block is skipped and mSelectAccount already holds the
			// spinner choice.
			if (!AccountUtil.isExistGoogleAccount(getActivity())) { // no Google account: use the entered e-mail address
				if (mEmailAccount != null) {
					mSelectAccount = mEmailAccount.getText().toString();
				}
				// An empty or missing typed address stops here with the account error.
				if (mSelectAccount == null || mSelectAccount.length() == 0) {
					mErrorMessageLayout.setVisibility(View.VISIBLE);
					mErrorMessage.setText(R.string.Menu_active_code_error_account);
					return false;
				}
			}

			// If any serial box is missing, the method returns without a message.
			if (mProduct_sn1 == null || mProduct_sn2 == null || mProduct_sn3 == null || mProduct_sn4 == null) {
				return false;
			}

			String strSN1 = mProduct_sn1.getText().toString();
			String strSN2 = mProduct_sn2.getText().toString();
			String strSN3 = mProduct_sn3.getText().toString();
			String strSN4 = mProduct_sn4.getText().toString();
			// Each box must hold exactly four characters; for example "ABCD", "EFGH", "IJKL" and
			// "MNOP" join to the sixteen characters "ABCDEFGHIJKLMNOP".
			if (strSN1 != null && strSN1.length() == 4 && strSN2 != null && strSN2.length() == 4 && 
					strSN3 != null && strSN3.length() == 4 && strSN4 != null && strSN4.length() == 4) {
				mProductSN = strSN1 + strSN2 + strSN3 + strSN4;
			} else {
				// All four boxes empty means no serial was entered. Any other mix, such as one box
				// holding three characters, counts as a malformed serial.
				if ((strSN1 == null || strSN1.length() == 0) && (strSN2 == null || strSN2.length() == 0) &&
						(strSN3 == null || strSN3.length() == 0) && (strSN4 == null || strSN4.length() == 0)) {
					mErrorMessageLayout.setVisibility(View.VISIBLE);
					mErrorMessage.setText(R.string.Menu_active_code_error_no_sn);
				} else {
					mErrorMessageLayout.setVisibility(View.VISIBLE);
					mErrorMessage.setText(R.string.Menu_active_code_error_sn);
				}
				return false;
			}

			// Indeterminate progress dialog, shown before the thread starts and dismissed by the
			// thread after it posts its result.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Tip_setting_active_code_message_activating), true);
			new Thread() {
				@Override
				public void run() {
					// App data directory with a trailing slash, passed to the checker as filePath.
					String filePath = getActivity().getApplicationInfo().dataDir + "/";
					String accountName = "";
					// Without a Google account the account name is the upper-cased Wi-Fi MAC
					// address from PPLicenseChecker, and it stays empty if that returns null. With
					// an account it is the upper-cased chosen account.
					if (!AccountUtil.isExistGoogleAccount(getActivity())) {
						String hwAddress = PPLicenseChecker.getWifiMacAddress(getActivity());
						if (hwAddress != null) {
							accountName = hwAddress.toUpperCase();
						}
					} else {
						accountName = mSelectAccount.toUpperCase();
					}

					String email = mSelectAccount;
					String sn = mProductSN;
					// The serial, e-mail and account name must all be non-empty before the checker
					// is called; otherwise a local error code is posted instead.
					if (email.length() > 0 && sn.length() > 0 && accountName.length() > 0) {
						String strUrlData = PPLicenseChecker.getUrlData("register", sn,
								accountName, 2, email);

						// doServerChecker runs on this background thread, and its return value
						// goes unchanged to the Handler as msg.what.
						PPLicenseChecker checker = new PPLicenseChecker();
						int errorResponse = checker.doServerChecker(getActivity(),
								"https://license.example/Register/PPRManage.dll?v=100&dt=YOUR_REGISTER_DT",
								strUrlData, accountName, filePath);

						// On success the activation date, serial, account name and mode 1 are
						// stored before the message is sent, so the Handler's UI update happens
						// after the state is saved.
						if (errorResponse == 1 || errorResponse == 3) {
							String dateInfo = DateTimeUtil.getActivationDateInfo();
							AppPreferenceManager.getInstance().setActivationDate(getActivity(), dateInfo);
							AppPreferenceManager.getInstance().setActivationCode(getActivity(), sn);
							AppPreferenceManager.getInstance().setActivationAccount(getActivity(), accountName);
							AppPreferenceManager.getInstance().setActivationMode(getActivity(), 1);

							// Also marks the running app as purchased through MainActivity's
							// static flag.
							MainActivity.mIsLitePurchased = true;
						}
						Message m = new Message();
						m.what = errorResponse;
						errorHandler.sendMessage(m);


					} else {
						// An empty account name is reported before an empty e-mail, so -100 wins
						// when both are empty.
						Message m = new Message();
						if (accountName == null || accountName.length() == 0) { 
							m.what = REGISTER_HWID_ERROR;
						} else if (email == null || email.length() == 0) { 
							m.what = REGISTER_EMAIL_ERROR;
						} 

						errorHandler.sendMessage(m);
					}

					// Closes the progress dialog once the result has been posted to the Handler.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}.start();
			return false;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Starts from the spinner layout and swaps in the e-mail layout when no Google account
			// exists. Every lookup below must find its ids in whichever layout was chosen.
			LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.register, null);

			if (!AccountUtil.isExistGoogleAccount(getActivity())) { // output the registration column to enter email address
				view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.register_cn, null);
				mEmailAccount = (EditText) view.findViewById(R.id.product_account);
			} else { // show the spinner included multi-account email
				// Clearing first keeps repeated onCreateDialog calls from adding the same accounts
				// twice.
				mRegAccountNameList.clear();
		    	AccountUtil.getGoogleAccounts(getActivity(), mRegAccountNameList);

		    	Spinner spinner = (Spinner) view.findViewById(R.id.account_spinner);
		    	if (spinner != null) {
		    		spinner.setFocusable(false);
		    	}

		    	// The first account is preselected, so mSelectAccount is set even if the user
		    	// never touches the spinner; with no accounts it stays null.
		    	if (spinner != null && mRegAccountNameList.size() > 0) {
		    		// initial selection
		    		mSelectAccount = mRegAccountNameList.get(0);

		    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mRegAccountNameList);
		    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    		spinner.setAdapter(adapter);
		    		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    			@Override
		    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    				// Each selection overwrites the chosen account that handleDialog and
		    				// the registration thread read.
		    				mSelectAccount = parent.getSelectedItem().toString(); // get the account email
		    			}

		    			@Override
		    			public void onNothingSelected(AdapterView<?> parent) {
		    			}
		    		});
		    	}
			}

			/* active code url */
			if (view != null) {
				// The hint is drawn as an HTML link, but the click listener is what opens it: it
				// asks AccountUtil for the URL again at click time and views it with ACTION_VIEW.
				TextView activeCodeTextView = (TextView) view.findViewById(R.id.get_activation_code);
				if (activeCodeTextView != null) {
					String activecodePage = AccountUtil.getActiveCodeUrl(getActivity());
					String showActiveCode = getActivity().getResources().getString(R.string.Menu_active_code_hint);
					activeCodeTextView.setText(Html.fromHtml("<a href=\"" + activecodePage + "\">" + showActiveCode + "</a>"));
					activeCodeTextView.setClickable(true);

					activeCodeTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = AccountUtil.getActiveCodeUrl(getActivity());
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						}
					});
				}
			}

			// The error views are looked up in every layout path; handleDialog and the Handler use
			// them without null checks, so both layouts must contain them.
			mErrorMessageLayout = (LinearLayout) view.findViewById(R.id.active_code_error_layout);
			mErrorMessage = (TextView) view.findViewById(R.id.active_code_error_message);

			// The boxes form a chain: filling one with four characters moves focus forward, and
			// emptying one moves focus back, so typing or deleting runs across the whole serial.
			mProduct_sn1 = (EditText) view.findViewById(R.id.product_sn1);
			if (mProduct_sn1 != null) {
				mProduct_sn1.requestFocus();

				mProduct_sn1.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String strSN = s.toString();
						// Four characters complete box one and hand focus to box two; box one has
						// no backward step because it is first.
						if (strSN != null && strSN.length() == 4) {
							mProduct_sn2.requestFocus();
						}
					}
				});
			}
			mProduct_sn2 = (EditText) view.findViewById(R.id.product_sn2);
			if (mProduct_sn2 != null) {
				mProduct_sn2.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						// Emptying box two returns focus to box one, so backspacing carries on
						// there.
						String strSN = s.toString();
						if (strSN == null || strSN.length() == 0) {
							mProduct_sn1.requestFocus();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String strSN = s.toString();
						if (strSN != null && strSN.length() == 4) {
							// A full box two hands focus to box three.
							mProduct_sn3.requestFocus();
						}
					}
				});
			}
			
			mProduct_sn3 = (EditText) view.findViewById(R.id.product_sn3);
			if (mProduct_sn3 != null) {
				mProduct_sn3.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String strSN = s.toString();
						if (strSN == null || strSN.length() == 0) {
							// Emptying box three returns focus to box two.
							mProduct_sn2.requestFocus();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						String strSN = s.toString();
						if (strSN != null && strSN.length() == 4) {
							mProduct_sn4.requestFocus();
						}
					}
				});
			}
			
			// The last box only moves focus backward; a full box four keeps focus.
			mProduct_sn4 = (EditText) view.findViewById(R.id.product_sn4);
			if (mProduct_sn4 != null) {
				mProduct_sn4.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						String strSN = s.toString();
						if (strSN == null || strSN.length() == 0) {
							mProduct_sn3.requestFocus();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}

			// Passing null for the send button leaves its click to the listener that onStart
			// installs; cancel only dismisses.
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_active_code_title)
					.setView(view)
					.setPositiveButton(R.string.Menu_active_code_button_send, null)
                    .setNegativeButton(R.string.Menu_active_code_button_cancel, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int id) {
                			dialog.dismiss();
                		}
                    })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// export account dialog
	public static class ExportAccountFragment extends DialogFragment {
		/**
		 * Parallel lists filled by AccountUtil.getAccountExpandList: entry i of the name, type,
		 * group and group-id lists describes the same account, and each group's labels and ids
		 * line up by child position.
		 */
		private ArrayList<String> mAccountNameList;
		private ArrayList<String> mAccountTypeList;
		private ArrayList<ArrayList<Long>> mGroupIDList;
		private ArrayList<ArrayList<String>> mGroupList;
        private ExpandableListView mExpandList;
		private InfoDetailsAdapter mAdapter;
		/**
		 * Index of the single expanded group. It starts at the value getAccountExpandList returns
		 * and follows the user's expansions.
		 */
		private int mExpandID = 0;

		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// When AccountUtil.updateAccountData returns true, the export entry's title and
			// summary are redrawn from the stored target before the list is built. An empty name
			// shows the phone-contacts label, and in that case the local category id shows the
			// all-contacts label.
			if (AccountUtil.updateAccountData(getActivity())) {
	    		String accountName = AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
				if (accountName.length() == 0) {
					accountName = getResources().getString(R.string.Com_PhoneContacts);
					String category = getResources().getString(R.string.Com_AllContacts);
					Long category_ID = AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity());
					if (!(category_ID == GroupDefs.LOCAL_CATEGORY_INDEX)) {
						category = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
					}
					mExportAccountPreference.setTitle(accountName);
					mExportAccountPreference.setSummary(category);
				} else {
					String category = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
					mExportAccountPreference.setTitle(accountName);
					mExportAccountPreference.setSummary(category);
				}
	    	}

	    	// set up export ExpandableList
	    	mAccountNameList = new ArrayList<String>();
	    	mAccountTypeList = new ArrayList<String>();
	    	mGroupList       = new ArrayList<ArrayList<String>>();
	    	mGroupIDList     = new ArrayList<ArrayList<Long>>();
	    	// Setting record 100 is passed unchanged to getAccountExpandList together with an
	    	// empty string.
	    	String settingData = MySetting.queryData(100);
	    	mExpandID = AccountUtil.getAccountExpandList(getActivity(), "", mAccountNameList, mAccountTypeList,
	    			mGroupList, mGroupIDList, settingData);

	    	LayoutInflater inflater = getActivity().getLayoutInflater();
	    	LinearLayout linearLayout = null;
	    	if (inflater != null) {
	    		linearLayout = (LinearLayout) inflater.inflate(R.layout.account_expand_list, null);
	    		if (linearLayout != null) {
	    			// Both the layout and the list get a white background from another module's
	    			// colour resource.
	    			linearLayout.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
	    			// The display density is handed to InfoDetailsAdapter along with the name,
	    			// type and group lists.
	    			float scaled = getResources().getDisplayMetrics().density;
	    			mExpandList = (ExpandableListView) linearLayout.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
	    			mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, scaled);
	    			if (mExpandList != null) {
	    				mExpandList.setAdapter(mAdapter);
	    	    		// The group whose index getAccountExpandList returned starts expanded.
	    	    		mExpandList.expandGroup(mExpandID);
	    				mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
	    					@Override
	    					public void onGroupExpand(int groupPosition) {
	    	    				// Expanding a different group collapses the one open before, so at
	    	    				// most one group is open; expanding the same index again changes
	    	    				// nothing.
	    	    				if (mExpandID != groupPosition) {
	    		            		mExpandList.collapseGroup(mExpandID);
	    		            		mExpandID = groupPosition;
	    	            		}
	    					}
	    				});
	    				mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	    					@Override
	    					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
	    							long id) {
	    						// Returning false lets the list expand or collapse the group as
	    						// usual.
	    						return false;
	    					}
	    				});
	    				mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	    					@Override
	    					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	    							int childPosition, long id) {
	    						// A child click shows the account name and category on the entry
	    						// at once, then stores the target. Group 0 stores an empty name
	    						// and type, the same empty name that onCreate shows as the
	    						// phone-contacts label.
	    						mExportAccountPreference.setTitle(mAccountNameList.get(groupPosition));
	    						mExportAccountPreference.setSummary(mGroupList.get(groupPosition).get(childPosition));

	    						if (groupPosition == 0) { // first group: no account name and type
	    							AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), "");
	    							AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), "");
	    							AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(),
	    									mGroupList.get(groupPosition).get(childPosition));
	    							AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(),
	    									mGroupIDList.get(groupPosition).get(childPosition));
	    						} else { // account data
	    							AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), mAccountNameList.get(groupPosition));
	    							AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), mAccountTypeList.get(groupPosition));
	    							AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(),
	    									mGroupList.get(groupPosition).get(childPosition));
	    							AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(),
	    									mGroupIDList.get(groupPosition).get(childPosition));
	    						}

	    						// The dialog has no OK button; closing it after the pick is the
	    						// only confirmation.
	    						dismiss();

	    						return false;
	    					}
	    				});
	    			}
	    		}
	    	}

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_export_contact_title)
					.setView(linearLayout)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// index mode dialog
	public static class IndexFragment extends DialogFragment {
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int appVersion = VersionManager.getAppVersion(getActivity());
			int indexMode = AppPreferenceManager.getInstance().getIndexMode(getActivity());
			// The stored mode is converted to a list row for the checked item, and the clicked row
			// is converted back before storing; for example stored mode 0, Hanpin, checks row 3,
			// and clicking row 3 stores 0 again.
			int indexModeOrder = transIndex2Order(appVersion, indexMode);
			String[] indexModeArray = getItemLabels(getActivity());
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_index_mode_title)
					.setSingleChoiceItems(indexModeArray, indexModeOrder,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int indexModeTmp = transOrder2Index(VersionManager.getAppVersion(getActivity()), which);
									int oldMode = AppPreferenceManager.getInstance().getIndexMode(getActivity());
									// Broadcasts with setting_update only when the mode really
									// changes, comparing against the stored mode before it is
									// overwritten.
									if (oldMode != indexModeTmp) {
										Intent intent = new Intent();
										intent.setAction("com.zenvetia.update");
										intent.putExtra("setting_update", true);
										getActivity().sendBroadcast(intent);
									}

									AppPreferenceManager.getInstance().setIndexMode(getActivity(), indexModeTmp);
									// Same summary table as in onCreate; mode 5 from the English
									// row falls through to the default English summary.
									switch (indexModeTmp) {
										case 0:
											mIndexPreference.setSummary(R.string.Menu_index_mode_hanpin_summary);
											break;
										case 1:
										    mIndexPreference.setSummary(R.string.Menu_index_mode_zhuyin_summary);
								            break;
										case 2:
											mIndexPreference.setSummary(R.string.Menu_index_mode_stroke_summary);
											break;
										case 3:
											mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
											break;
										case 4:
											mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
											break;
										case 6:
											mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
											break;
                                        case 7:
                                            mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                                            break;
										default:
											mIndexPreference.setSummary(R.string.Menu_index_mode_english_summary);
											break;
									}
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// name ordering dialog
	public static class NameOrderFragment extends DialogFragment { 
		/**
		 * Set from the tag in onCreateDialog; the click handler reads it to choose which setting
		 * it edits.
		 */
		private boolean mIsWesternName = false; // false: east-asian, true: western

		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int easternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(getActivity());
			int title = R.string.Menu_contact_east_name_order_title;
			mIsWesternName = false;
			// Any tag other than western_name_order edits the eastern setting. For the western
			// tag, easternNameOrder is reassigned to the western value and serves as the checked
			// row.
			if (getTag().equalsIgnoreCase("western_name_order")) {
				mIsWesternName = true;
				easternNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(getActivity());
				title = R.string.Menu_contact_west_name_order_title;
			}
			String[] nameOrderArray = getResources().getStringArray(R.array.NAME_ORDER_ARRAY);
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setSingleChoiceItems(nameOrderArray, easternNameOrder,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mIsWesternName) { // foreign name ordering
										if (mWesternNameOrderPreference != null) {
											int nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(getActivity());
											// The broadcast is sent only when the pick differs
											// from the stored order, checked before writing.
											if (nameOrder != which) {
												Intent intent = new Intent();
												intent.setAction("com.zenvetia.update");
												intent.putExtra("setting_update", true);
												getActivity().sendBroadcast(intent);
											}

											// Any position other than 0 is stored as 1, so the
											// stored order is always 0 or 1 however many items the
											// array has.
											if (which == 0) {
												AppPreferenceManager.getInstance().setWesternNameOrder(getActivity(), 0);
											} else {
												AppPreferenceManager.getInstance().setWesternNameOrder(getActivity(), 1);
											}

											// The summary is re-read from storage after writing,
											// so it shows what was actually stored.
											nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(getActivity());
											if (nameOrder == 0) {
												mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
											} else {
												mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
											}
										}
									} else { // East Asian name ordering
										if (mEasternNameOrderPreference != null) {
											int nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(getActivity());
											// The eastern branch follows the same steps: compare,
											// broadcast, store 0 or 1, then re-read for the
											// summary.
											if (nameOrder != which) {
												Intent intent = new Intent();
												intent.setAction("com.zenvetia.update");
												intent.putExtra("setting_update", true);
												getActivity().sendBroadcast(intent);
											}

											if (which == 0) {
												AppPreferenceManager.getInstance().setEasternNameOrder(getActivity(), 0);
											} else {
												AppPreferenceManager.getInstance().setEasternNameOrder(getActivity(), 1);
											}

											nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(getActivity());
											if (nameOrder == 0) {
												mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
											} else {
												mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
											}
										}
									}
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// language selection dialog
	public static class ExportLangFragment extends DialogFragment {
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Stored language 0, 1 or 2 is the checked row; the summary switch leaves the summary
			// unchanged for any other position.
			int exportLanguage = AppPreferenceManager.getInstance().getExportLang(getActivity());
			String[] nameOrderArray = getResources().getStringArray(R.array.EXPORT_LANGUAGE_ARRAY);
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_translate_lang_title)
					.setSingleChoiceItems(nameOrderArray, exportLanguage,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Every pick is stored, and unlike most list dialogs here no
									// broadcast is sent.
									AppPreferenceManager.getInstance().setExportLang(getActivity(), which);
									switch (which) {
										case 0: // English & CJK
											mExportLangPreference.setSummary(R.string.Menu_translate_lang_both_summary);
											break;
										case 1: // GB (Simplified Chinese)
											mExportLangPreference.setSummary(R.string.Menu_translate_lang_gb_summary);
											break;
										case 2: // Big5 (Traditional Chinese)
											mExportLangPreference.setSummary(R.string.Menu_translate_lang_big5_summary);
											break;
									}
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

	// sort field dialog
	public static class SortFieldFragment extends DialogFragment {
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // map the stored sort field to the list position
            int sortField = AppPreferenceManager.getInstance().getSortField(getActivity());
            // List rows are name 0, company 1, modification 2 and creation 3, while stored values
            // use 5 for modification and 2 to 4 for creation. For example stored 5 checks row 2,
            // stored 2, 3 or 4 all check row 3, and 0 and 1 keep their row.
            switch (sortField) {
                case 2:
                case 3:
                case 4:
                    sortField = 3;
                    break;
                case 5:
                    sortField = 2;
                    break;
                default:
                    break;
            }
			String[] sortFieldArray = new String[]{getActivity().getResources().getString(R.string.Menu_sort_field_name),
					getActivity().getResources().getString(R.string.Menu_sort_field_company),
					getActivity().getResources().getString(R.string.Menu_sort_field_modify_time),
					getActivity().getResources().getString(R.string.Menu_sort_field_create_time)};
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_sort_by_field_title)
					.setSingleChoiceItems(sortFieldArray, sortField,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									int oldMode = AppPreferenceManager.getInstance().getSortField(getActivity());
									// The inline array maps the row back to a stored value: 0 to
									// 0, 1 to 1, 2 to 5, 3 to 4. Example: stored 3 and a click on
									// row 3 compares 3 with 4, counts as a change and broadcasts,
									// then stores 4.
									if (oldMode != new int[] {0, 1, 5, 4}[which]) {
										// MainActivity's selected group card is cleared before the
										// update broadcast is sent.
										MainActivity.mSelectedGroupCardID = null;
										Intent intent = new Intent();
										intent.setAction("com.zenvetia.update");
										intent.putExtra("setting_update", true);
										getActivity().sendBroadcast(intent);
									}
									// Time-based sorts disable the index entry and name or company
									// sorts enable it again, mirroring the check after the index
									// block in onCreate.
									switch (which) {
										case 0:
											mSortFieldPreference.setSummary(R.string.Menu_sort_field_name);
                                            mIndexPreference.setEnabled(true);
											AppPreferenceManager.getInstance().setSortField(getActivity(), 0);
											break;
										case 1:
											mSortFieldPreference.setSummary(R.string.Menu_sort_field_company);
                                            mIndexPreference.setEnabled(true);
											AppPreferenceManager.getInstance().setSortField(getActivity(), 1);
											break;
										case 2:
											mSortFieldPreference.setSummary(R.string.Menu_sort_field_modify_time);
                                            mIndexPreference.setEnabled(false);
											AppPreferenceManager.getInstance().setSortField(getActivity(), 5);
											break;
										case 3:
											mSortFieldPreference.setSummary(R.string.Menu_sort_field_create_time);
                                            mIndexPreference.setEnabled(false);
											AppPreferenceManager.getInstance().setSortField(getActivity(), 4);
											break;
									}
									dialog.dismiss();
								}
							})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}

    public static class NearbyContactsDistanceUnitFragment extends DialogFragment {
        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                super.show(manager, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The stored unit is the checked row: 0 miles, 1 kilometres.
            int distanceUnit = AppPreferenceManager.getInstance()
                    .getNearbyContactsDistanceUnit(getActivity());
            String[] items = new String[] {
                    getActivity().getString(R.string.Menu_nearby_contacts_distance_unit_summary_mi),
                    getActivity().getString(R.string.Menu_nearby_contacts_distance_unit_summary_km)};
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_nearby_contacts_distance_unit_title)
                    .setSingleChoiceItems(items, distanceUnit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored without a broadcast; the summary switch covers both
                                    // rows.
                                    AppPreferenceManager.getInstance()
                                            .setNearbyContactsDistanceUnit(getActivity(), which);
                                    switch (which) {
                                        case 0: // miles
                                            mNearbyContactsDistanceUnitPreference.setSummary(
                                                    R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                                            break;
                                        case 1: // kilometres
                                            mNearbyContactsDistanceUnitPreference.setSummary(
                                                    R.string.Menu_nearby_contacts_distance_unit_summary_km);
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_SEARCH
                                    || keyCode == KeyEvent.KEYCODE_MENU) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
        }

    }

	// password dialog
	public static class PasswordFragment extends DialogFragment {
		/**
		 * True when the dialog is shown with the clear_password tag; set in onCreateDialog.
		 */
		private boolean mIsClearPassword = false;
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mIsClearPassword = false;
			int mode = R.string.Menu_app_setting_password_title;
			if (getTag().equalsIgnoreCase("clear_password")) {
				mIsClearPassword = true;
				mode = R.string.Menu_setting_app_clear_password_title;
			}

			LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.password, null);
			final EditText getStepOneEditView = (EditText) view.findViewById(R.id.password_step_one_value);
			final EditText getStepTwoEditView = (EditText) view.findViewById(R.id.password_step_two_value);
			// Clearing needs only the current password, so the second field is removed from the
			// layout; it is still read in the click handler and yields empty text there.
			if (mIsClearPassword)
				view.removeView(getStepTwoEditView);

			return new AlertDialog.Builder(getActivity())
					.setTitle(mode)
					.setView(view)
                    .setPositiveButton(R.string.Menu_password_button_change, new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int id) {
                        	String oneContent = getStepOneEditView.getText().toString();
                        	String twoContent = getStepTwoEditView.getText().toString();
                        	// Clear mode: the entry must equal the stored password, and then an
                        	// empty string is stored. A wrong or empty entry only shows a toast,
                        	// and the dialog closes in every case because the positive button
                        	// keeps AlertDialog's automatic dismiss.
                        	if (mIsClearPassword) {
                        		String originalPassword = AppPreferenceManager.getPasswordContent(getActivity());
                        		if (oneContent.equals(originalPassword)) {
                        			AppPreferenceManager.getInstance().setPasswordContent(getActivity(), "");
                        		} else {
                        			if (oneContent.length() > 0) {
                        				Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                        			} else {
                        				Toast.makeText(getActivity(), R.string.Menu_setting_password_empty, Toast.LENGTH_LONG).show();
                        			}
                        		}
                        	} else {
                        		// Set mode: both entries must be exactly four characters and
                        		// equal. For example "1234" twice stores "1234", "1234" with
                        		// "1243" shows the mismatch error, and "123" shows the length
                        		// error.
                        		if (oneContent.length() != 4 || twoContent.length() != 4) {
                        			Toast.makeText(getActivity(), R.string.Menu_setting_password_error_length, Toast.LENGTH_LONG).show();
                        		} else if (oneContent.length() > 0 && twoContent.length() > 0) {
                        			if (oneContent.equals(twoContent)) {
                        				AppPreferenceManager.getInstance().setPasswordContent(getActivity(), oneContent);
                        			} else {
                            			Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                            		}
                        		} else {
                        			if ((oneContent.length() > 0 && twoContent.length() == 0) ||
                        				(oneContent.length() == 0 && twoContent.length() > 0)) {
                        				Toast.makeText(getActivity(), R.string.Menu_setting_password_error, Toast.LENGTH_LONG).show();
                        			} else {
                        				Toast.makeText(getActivity(), R.string.Menu_setting_password_empty, Toast.LENGTH_LONG).show();
                        			}
                        		}
                        	}
					        // The entry's title is refreshed from the stored password after every
					        // outcome, by the same rule onResume uses.
					        if (mPasswordPreference != null) {
								String password = AppPreferenceManager.getPasswordContent(getActivity());
					        	if (password.length() > 0) {
					        		mPasswordPreference.setTitle(R.string.Menu_setting_app_clear_password_title);
					        	} else {
					        		mPasswordPreference.setTitle(R.string.Menu_app_setting_password_title);
					        	}
					        }
                        }
                    })
                    .setNegativeButton(R.string.Menu_password_button_cancel, new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int id) {
                			dialog.dismiss();
                		}
                    })
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();
								return true;
							} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					})
					.create();
		}
	}
	/* Translate list order (position in getItemLabels) to index mode */
	private static int transOrder2Index(int version, int index_order) {
		// Maps a row of getItemLabels to a stored index mode. Row 3 is Hanpin, mode 0; rows 1, 2,
		// 4 and 5 give 1, 2, 3 and 4; rows 6 and 7 keep their number; and row 0 or any other row
		// gives 5 for English.
		int index_mode = 0;

		switch (index_order) {
			case 1: // Zhuyin
				index_mode = 1;
				break;
			case 2: // Stroke
				index_mode = 2;
				break;
			case 3: // Hanpin
				index_mode = 0;
				break;
			case 4: // Japanese
				index_mode = 3;
				break;
			case 5: // Korean
				index_mode = 4;
				break;
			case 6: // Thai
				index_mode = 6;
				break;
			case 7: // Swedish
			    index_mode = 7;
				break;
			default: // English
				index_mode = 5;
				break;
		}
		return index_mode;
	}

    /* Translate index mode to list order (position in getItemLabels) */
    private static int transIndex2Order(int version, int index_mode) {
        int index_order = 0;
        // Reverse of transOrder2Index: mode 0 goes to row 3, modes 1 and 2 keep their number, 3
        // goes to 4, 4 to 5, 6 and 7 keep theirs, and 5 or any unknown mode goes to row 0, so an
        // unknown stored mode shows English as checked.
        switch (index_mode) {
            case 0: // Hanpin
                index_order = 3;
                break;
            case 1: // Zhuyin
                index_order = 1;
                break;
            case 2: // Stroke
                index_order = 2;
                break;
            case 3: // Japanese
                index_order = 4;
                break;
            case 4: // Korean
                index_order = 5;
                break;
            case 6: // Thai
                index_order = 6;
                break;
            case 7: // Swedish
                index_order = 7;
                break;
            default: // English
                index_order = 0;
                break;
        }
        return index_order;
    }

    // index mode labels in list order
    private static String[] getItemLabels(Context context) {
        // The row order here is what both translation functions rely on; inserting or moving a
        // label means changing both switches to match.
        String[] items = new String[] {
            context.getResources().getString(R.string.Menu_index_mode_english_summary),  // English
            context.getResources().getString(R.string.Menu_index_mode_zhuyin_summary),   // Zhuyin (Chinese)
            context.getResources().getString(R.string.Menu_index_mode_stroke_summary),   // Stroke (number of Chinese Strokes)
            context.getResources().getString(R.string.Menu_index_mode_hanpin_summary),   // Hanpin
            context.getResources().getString(R.string.Menu_setting_index_mode_japanese_summary), // Japanese
            context.getResources().getString(R.string.Menu_setting_index_mode_korean_summary),   // Korean
            context.getResources().getString(R.string.Menu_index_mode_thai_summary),     // Thai
            context.getResources().getString(R.string.Menu_index_mode_sweden_summary)    // Swedish
        };
        return items;
    }

}
