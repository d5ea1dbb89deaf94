/*
 * Checks how AccountUtil reads the accounts on the shadowed AccountManager: the buy account, the
 * Google-account check and the expandable export list. It also checks that a stored export account
 * missing from the device is cleared.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {

	@Test
	public void exportTargetsListTheDeviceAccounts() {
		Activity activity = TestApp.start().get();
		AppPreferenceManager preferences = AppPreferenceManager.getInstance();
		preferences.setTargetAccountName(activity, "old@gmail.test");
		preferences.setTargetAccountType(activity, "com.google");
		// One Google-type account and one of another type are added; neither is the stored export
		// target.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@gmail.test", "com.google"));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("sync@vendor.test", "com.vendor"));
		assertEquals("ann@gmail.test", AccountUtil.getBuyAccount(activity));
		assertTrue(AccountUtil.isExistGoogleAccount(activity));
		ArrayList<String> names = new ArrayList<>(), types = new ArrayList<>();
		ArrayList<ArrayList<String>> groups = new ArrayList<>();
		ArrayList<ArrayList<Long>> ids = new ArrayList<>();
		// The account passed last does not appear in the names, which hold the phone-contacts
		// entry and the Google account. The Google entry's only group is all contacts, with
		// LOCAL_CATEGORY_INDEX as its ID.
		assertEquals(1, AccountUtil.getAccountExpandList(activity, "ann@gmail.test", names, types, groups, ids, "sync@vendor.test"));
		assertEquals(Arrays.asList(activity.getString(R.string.Com_PhoneContacts), "ann@gmail.test"), names);
		assertEquals(Arrays.asList(activity.getString(R.string.Com_AllContacts)), groups.get(1));
		assertEquals(Long.valueOf(GroupDefs.LOCAL_CATEGORY_INDEX), ids.get(1).get(0));
		// the stored export account left the device: back to the phone's contacts
		assertTrue(AccountUtil.updateAccountData(activity));
		assertEquals("", preferences.getTargetAccountName(activity));
		// Once the stored account has been cleared, a second call returns false.
		assertFalse(AccountUtil.updateAccountData(activity));
	}
}
