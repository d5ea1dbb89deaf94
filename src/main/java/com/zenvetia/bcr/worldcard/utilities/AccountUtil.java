package com.zenvetia.bcr.worldcard.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;

import java.util.ArrayList;

/**
 * The device's accounts: the buyer's account, Google accounts and the accounts (with their
 * contact groups) that cards can be exported to.
 */
public class AccountUtil {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Page where an activation code is obtained (placeholder host).
	 */
	private static final String ACTIVE_CODE_URL = "https://license.vendor.example/ActiveCode/";

	/**
	 * The first Google account, else the Wi-Fi MAC address; never null.
	 */
	public static String getBuyAccount(Context context) {
		return StringUtil.filterNull(VersionManager.getBuyAccount(context));
	}

	public static boolean isExistGoogleAccount(Activity activity) {
		return AccountManager.get(activity).getAccountsByType(GOOGLE_ACCOUNT_TYPE).length > 0;
	}

	/**
	 * Adds the names of the device's Google accounts to names.
	 */
	public static void getGoogleAccounts(Activity activity, ArrayList<String> names) {
		for (Account account : AccountManager.get(activity).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			names.add(account.name);
		}
	}

	public static String getActiveCodeUrl(Activity activity) {
		return ACTIVE_CODE_URL;
	}

	/**
	 * When the stored export account is no longer on the device, the export target goes back to
	 * the phone's own contacts (all contacts). Returns true when the stored target was changed.
	 */
	public static boolean updateAccountData(Activity activity) {
		AppPreferenceManager preferences = AppPreferenceManager.getInstance();
		String name = preferences.getTargetAccountName(activity);
		if (name.length() == 0) {
			return false;
		}
		for (Account account : AccountManager.get(activity).getAccountsByType(preferences.getTargetAccountType(activity))) {
			if (account.name.equals(name)) {
				return false;
			}
		}
		preferences.setTargetAccountName(activity, "");
		preferences.setTargetAccountType(activity, "");
		preferences.setTargetAccountCategory(activity, activity.getString(R.string.Com_AllContacts));
		preferences.setTargetAccountCategoryID(activity, GroupDefs.LOCAL_CATEGORY_INDEX);
		return true;
	}

	/**
	 * Fills four aligned lists for the export-target picker. Entry 0 is the phone's own contacts
	 * (name Com_PhoneContacts, type "", one group Com_AllContacts with ID LOCAL_CATEGORY_INDEX);
	 * then each device account except excludedAccount, with its contact groups (or, when it has
	 * none, all contacts). Returns the index to expand: the account named selected, else the
	 * stored export account, else 0.
	 */
	public static int getAccountExpandList(Activity activity, String selected, ArrayList<String> names,
			ArrayList<String> types, ArrayList<ArrayList<String>> groups, ArrayList<ArrayList<Long>> groupIDs,
			String excludedAccount) {
		String allContacts = activity.getString(R.string.Com_AllContacts);
		names.add(activity.getString(R.string.Com_PhoneContacts));
		types.add("");
		groups.add(singleList(allContacts));
		groupIDs.add(singleList(GroupDefs.LOCAL_CATEGORY_INDEX));

		for (Account account : AccountManager.get(activity).getAccounts()) {
			if (account.name.equals(excludedAccount)) {
				continue;
			}
			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<Long> ids = new ArrayList<Long>();
			Cursor cursor = null;
			try {
				cursor = activity.getContentResolver().query(Groups.CONTENT_URI,
						new String[]{Groups.TITLE, Groups._ID},
						Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0",
						new String[]{account.name, account.type}, Groups.TITLE);
			} catch (SecurityException e) {
				// without the contacts permission the account is offered with all contacts only
				e.printStackTrace();
			}
			if (cursor != null) {
				while (cursor.moveToNext()) {
					titles.add(StringUtil.filterNull(cursor.getString(0)));
					ids.add(cursor.getLong(1));
				}
				cursor.close();
			}
			if (titles.isEmpty()) {
				titles.add(allContacts);
				ids.add(GroupDefs.LOCAL_CATEGORY_INDEX);
			}
			names.add(account.name);
			types.add(account.type);
			groups.add(titles);
			groupIDs.add(ids);
		}

		String expand = StringUtil.isValid(selected) ? selected
				: AppPreferenceManager.getInstance().getTargetAccountName(activity);
		for (int i = 1; i < names.size(); i++) {
			if (names.get(i).equals(expand)) {
				return i;
			}
		}
		return 0;
	}

	private static <T> ArrayList<T> singleList(T item) {
		ArrayList<T> list = new ArrayList<T>();
		list.add(item);
		return list;
	}
}
