/*
 * Robolectric tests for the settings screen, opened from the main drawer as a user would. Each
 * test drives a preference by its key through the screen's own item-click dispatch, then checks
 * the value stored through AppPreferenceManager, the summary or enabled state shown, the update
 * broadcasts sent and any activity started. open() must run first: it fills settings and screen,
 * and it clears the broadcasts and started activities left from startup, so that updates() and
 * later checks see only what the preference did. The Groups provider answers contact-group queries
 * with one fixed row. refuseOutsideHosts() makes network-bound dialogs fail on this machine, and
 * the @After method removes its proxy settings again.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.testing.TestApp;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the app under test, so values read here are the ones the settings screen wrote.
	 */
	private final AppPreferenceManager prefs = AppPreferenceManager.getInstance();
	private ActivityController<MainActivity> main;
	private SettingActivity settings;
	private PreferenceScreen screen;

	/** Outside hosts (licence, ad and store servers) are reached only through a proxy port on this machine that nobody answers. */
	static void refuseOutsideHosts() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket closes at the end of the
		// try, so nothing listens on that port when HTTPS traffic is sent to it.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(free.getLocalPort()));
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
	}

	@After
	public void reachHostsAgain() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** Starts the app and opens Settings from the right drawer, as the user does. */
	private void open() {
		main = TestApp.start();
		TestApp.clickDrawer(main.get().getString(R.string.Com_Settings));
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		// Settings has to be started for a result with this request code, which is why the
		// back-button tests later read a result code.
		assertEquals(9009, started.requestCode);
		settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
		TestApp.idle();
		// The preference screen comes from the fragment held in the settings frame; pref() and
		// click() both work on it.
		screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment)).getPreferenceScreen();
		shadowOf(app).clearBroadcastIntents();
		// Drains every activity start recorded so far, so later getNextStartedActivity calls
		// return only what a preference click started.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// started before the settings screen
		}
	}

	private Preference pref(String key) {
		return screen.findPreference(key);
	}

	private void click(String key) {
		// Preferences are located by position in the root adapter, and the screen's onItemClick is
		// called with that position, which is the same path a tap takes. A key not listed there
		// throws an AssertionError that names the key.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, 0);
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Opens a choice dialog by its preference and picks the item at this position. */
	private void choose(String key, int position) {
		click(key);
		shadowOf(dialog()).clickOnItem(position);
		TestApp.idle();
	}

	/**
	 * Collects the extra keys of every update broadcast, such as "setting_update" or
	 * "notify_update", then clears the list, so each call reports only broadcasts sent since the
	 * previous call.
	 */
	private List<String> updates() {
		List<String> extras = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.zenvetia.update".equals(intent.getAction())) {
				extras.addAll(intent.getExtras().keySet());
			}
		}
		shadowOf(app).clearBroadcastIntents();
		return extras;
	}

	@Test
	public void nameOrderSettingReordersTheCardList() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
		open();
		// Dialog position 1 stores name order 1, and the list is expected to show family name
		// first, as in "Baker Ann".
		choose("operating_index_name_key", 1);
		assertEquals(1, prefs.getWesternNameOrder(app));
		assertEquals(settings.getString(R.string.Menu_contact_name_order_east_summary), pref("operating_index_name_key").getSummary());
		assertEquals(List.of("setting_update"), updates());
		settings.findViewById(R.id.frameLayout_BackButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Pausing and resuming main is what this test relies on to redraw the list in the new
		// order.
		main.pause().resume();
		TestApp.idle();
		String shown = TestApp.texts(main.get().findViewById(R.id.recyclerView_CardList));
		assertTrue(shown, shown.contains("Baker Ann") && shown.contains("Dent Carl"));
	}

	@Test
	public void sortFieldDialogStoresTheOrderOfTheChosenLine() throws Exception {
		open();
		// Dialog positions do not map directly to stored values: position 2 stores 5, position 3
		// stores 4 and position 0 stores 0.
		choose("operating_sortby_key", 2);
		assertEquals(5, prefs.getSortField(app));
		assertEquals(settings.getString(R.string.Menu_sort_field_modify_time), pref("operating_sortby_key").getSummary());
		// The index preference is disabled after choosing position 2 and enabled again after
		// position 0.
		assertFalse(pref("operating_index_key").isEnabled());
		assertEquals(List.of("setting_update"), updates());
		click("operating_sortby_key");
		// Reopening the dialog shows the stored choice as checked, and picking that same line
		// again sends no broadcast.
		assertEquals(2, dialog().getListView().getCheckedItemPosition());
		shadowOf(dialog()).clickOnItem(2);
		TestApp.idle();
		assertEquals(List.of(), updates());
		choose("operating_sortby_key", 3);
		assertEquals(4, prefs.getSortField(app));
		assertEquals(List.of("setting_update"), updates());
		choose("operating_sortby_key", 0);
		assertEquals(0, prefs.getSortField(app));
		assertTrue(pref("operating_index_key").isEnabled());
	}

	@Test
	public void indexExportLanguageAndDistanceUnitDialogsStoreTheChoice() throws Exception {
		open();
		// Position 3 of the index dialog stores index mode 0.
		choose("operating_index_key", 3);
		assertEquals(0, AppPreferenceManager.getIndexMode(app));
		assertEquals(settings.getString(R.string.Menu_index_mode_hanpin_summary), pref("operating_index_key").getSummary());
		assertEquals(List.of("setting_update"), updates());
		choose("export_chinese_as_key", 1);
		assertEquals(1, prefs.getExportLang(app));
		assertEquals(settings.getString(R.string.Menu_translate_lang_gb_summary), pref("export_chinese_as_key").getSummary());
		choose("nearby_contacts_distance_unit", 0);
		assertEquals(0, prefs.getNearbyContactsDistanceUnit(app));
		assertEquals(settings.getString(R.string.Menu_nearby_contacts_distance_unit_summary_mi), pref("nearby_contacts_distance_unit").getSummary());
	}

	@Test
	public void remindersStoreTheirModeAndScheduleTheWorker() throws Exception {
		open();
		WorkManager work = WorkManager.getInstance(app);
		// Earlier reminder work is cancelled, and getResult().get() waits for that to finish;
		// cancelled work stays listed under the tag, so only the last entry is checked for
		// ENQUEUED.
		work.cancelAllWorkByTag("worker_notify").getResult().get();
		choose("operating_backup_notify_key", 0);
		assertEquals(0, prefs.getBackupNotifyMode(app));
		// The backup reminder sends only "notify_update", while the contact reminder sends both
		// keys.
		assertEquals(List.of("notify_update"), updates());
		choose("operating_contact_notify_key", 1);
		assertEquals(1, prefs.getContactNotifyMode(app));
		assertEquals(settings.getString(R.string.Menu_notify_contact_one_day_summary), pref("operating_contact_notify_key").getSummary());
		assertTrue(updates().containsAll(List.of("setting_update", "notify_update")));
		List<WorkInfo> scheduled = work.getWorkInfosByTag("worker_notify").get();
		assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(scheduled.size() - 1).getState());
	}

	/**
	 * The second field is absent once a password is set, which is why a null second entry is
	 * allowed.
	 */
	private void password(String first, String second) {
		click("app_password_key");
		((EditText) dialog().findViewById(R.id.password_step_one_value)).setText(first);
		EditText two = dialog().findViewById(R.id.password_step_two_value);
		if (two != null) {
			two.setText(second);
		}
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	@Test
	public void passwordNeedsFourCharactersTwiceAndIsAskedAtTheNextStart() throws Exception {
		open();
		// "12" is under four characters, so the length error is shown. The mismatched pair then
		// gives the other error and leaves nothing stored.
		password("12", "12");
		assertEquals(settings.getString(R.string.Menu_setting_password_error_length), ShadowToast.getTextOfLatestToast());
		password("1234", "4321");
		assertEquals(settings.getString(R.string.Menu_setting_password_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPreferenceManager.getPasswordContent(app));
		password("1234", "1234");
		assertEquals("1234", AppPreferenceManager.getPasswordContent(app));
		assertEquals(settings.getString(R.string.Menu_setting_app_clear_password_title), pref("app_password_key").getTitle());
		// With a password set, one entry of "9999" leaves the stored "1234" in place.
		password("9999", null);
		assertEquals("1234", AppPreferenceManager.getPasswordContent(app));
		main.pause().stop().destroy();
		TestApp.start();
		String shown = "";
		// The texts of every dialog shown since the restart are joined, so the password prompt is
		// found even if it is not the latest dialog.
		for (android.app.Dialog asked : ShadowDialog.getShownDialogs()) {
			shown += TestApp.texts(asked.getWindow().getDecorView());
		}
		assertTrue(shown, shown.contains(app.getString(R.string.Tip_InputPassword)));
	}

	@Test
	public void phoneFormatOffTakesTheCountryCodeOff() {
		open();
		CheckBoxPreference countryCode = (CheckBoxPreference) pref("phone_country_code_key");
		// The first click turns phone formatting on, which enables the country-code box. Turning
		// formatting off again unchecks and disables that box and clears its stored value.
		click("phone_format_key");
		assertTrue(AppPreferenceManager.getAutoPhoneFormatValue(app) && countryCode.isEnabled());
		click("phone_country_code_key");
		assertTrue(AppPreferenceManager.getAutoPhoneCountryCodeValue(app));
		click("phone_format_key");
		assertFalse(AppPreferenceManager.getAutoPhoneFormatValue(app) || countryCode.isEnabled() || countryCode.isChecked());
		assertFalse(AppPreferenceManager.getAutoPhoneCountryCodeValue(app));
	}

	/** The phone's contact groups: Coworkers (id 7) in every account. */
	public static class Groups extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {"Coworkers", 7L});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void saveToContactsWarnsWithoutLicenceAndTargetsAGroupOfAnAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
		// Registering under the ContactsContract authority sends the app's contact-group queries
		// to Groups.
		Robolectric.setupContentProvider(Groups.class, ContactsContract.AUTHORITY);
		open();
		// The first click turns saving to contacts off and disables the category; the second turns
		// it back on and shows the lite warning toast.
		click("export_contact_check_key");
		assertFalse(AppPreferenceManager.getExportToContact(app) || pref("export_contact_category_key").isEnabled());
		click("export_contact_check_key");
		assertTrue(AppPreferenceManager.getExportToContact(app) && pref("export_contact_category_key").isEnabled());
		assertEquals(settings.getString(R.string.Prot_lite_warning_detail), ShadowToast.getTextOfLatestToast());
		click("export_contact_category_key");
		ExpandableListView accounts = dialog().findViewById(R.id.accountexpand);
		accounts.expandGroup(1);
		// Child 0 of group 1 is clicked through its flat list position, which
		// getPackedPositionForChild and getFlatListPosition work out. The account name, category
		// and id 7 are then expected to be stored.
		accounts.performItemClick(null, accounts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		TestApp.idle();
		assertEquals("buyer@example.com", prefs.getTargetAccountName(app));
		assertEquals("Coworkers", prefs.getTargetAccountCategory(app));
		assertEquals(7L, (long) prefs.getTargetAccountCategoryID(app));
		assertEquals("Coworkers", pref("export_contact_category_key").getSummary());
	}

	@Test
	public void activationCodeIsRefusedWithoutTheLicenceServer() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("buyer@example.com", "com.google"));
		refuseOutsideHosts();
		open();
		click("main_setting_accode_key");
		AlertDialog register = dialog();
		TextView error = register.findViewById(R.id.active_code_error_message);
		// Confirming with all four serial fields empty gives the no-serial error without any
		// network use.
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.Menu_active_code_error_no_sn), error.getText().toString());
		int[] serial = {R.id.product_sn1, R.id.product_sn2, R.id.product_sn3, R.id.product_sn4};
		for (int id : serial) {
			((EditText) register.findViewById(id)).setText("AB12");
		}
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles up to 20 times until the error text changes, because the check with the filled
		// serial does not finish within one idle. With the proxy refused, it ends in the unknown
		// error.
		for (int i = 0; i < 20 && error.getText().toString().equals(settings.getString(R.string.Menu_active_code_error_no_sn)); i++) {
			TestApp.idle();
		}
		assertEquals(settings.getString(R.string.Menu_active_code_error_unknow), error.getText().toString());
		// After the refusal the dialog stays open, the preference stays enabled, and neither the
		// purchase flag nor the activation mode changes.
		assertTrue(register.isShowing() && pref("main_setting_accode_key").isEnabled());
		assertFalse(MainActivity.mIsLitePurchased);
		assertEquals(0, prefs.getActivationMode(app));
	}

	@Test
	public void aboutRatesTheAppInTheStoreAndThreeTapsResetTheAdDate() throws Exception {
		open();
		AppPreferenceManager.setPromotionAdDate(app, "20260101");
		click("app_about_key");
		// Three taps on the version text reset the stored promotion date to the fixed value
		// asserted below.
		for (int i = 0; i < 3; i++) {
			dialog().findViewById(R.id.about_version).performClick();
		}
		assertEquals("19700101", prefs.getPromotionAdDate(app));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent rate = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The positive button opens the store page built from the app's own package name.
		assertEquals("https://market.android.com/details?id=" + app.getPackageName(), rate.getDataString());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void helpShowsTheManualOfTheLanguageAndKeepsLinksInside() throws Exception {
		open();
		click("app_help_key");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(1, started.getIntExtra(WebActivity.USE_TYPE, 0));
		WebActivity help = Robolectric.buildActivity(WebActivity.class, started).setup().get();
		WebView page = (WebView) ((ViewGroup) help.findViewById(R.id.web_container)).getChildAt(0);
		assertEquals("https://downloads.example/public/Download/manual//WCM/WCM_CHT_v530a.htm", shadowOf(page).getLastLoadedUrl());
		// shouldOverrideUrlLoading returning true, and the URL then being the last one loaded,
		// shows that the link opened inside the help view.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://downloads.example/next.htm"));
		assertEquals("https://downloads.example/next.htm", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void privacyPolicyShowsThePageOfTheCountryAndCloses() throws Exception {
		open();
		click("app_privacy_key");
		PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		WebView page = privacy.findViewById(R.id.ime_help_view);
		// Under the default locale the English policy page is loaded, and the close button
		// finishes the activity.
		assertEquals("https://docs.vendor.example/manual/Privacy_Policy/Privacy_ENG.htm", shadowOf(page).getLastLoadedUrl());
		privacy.findViewById(R.id.help_close_button).performClick();
		assertTrue(privacy.isFinishing());
	}
}
