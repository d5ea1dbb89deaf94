/*
 * Holds steps and fixtures shared by the import, export and share tests. These are two vCards
 * built by TestApp.vcard, helpers that start the app and open the selecting or import screen, and
 * helpers that discard started intents or wait on a condition. A ContentProvider also stands in
 * for the phone's contacts. The main activity and the import request are kept in static fields so
 * tests can read them after a helper returns. Every wait through until is bounded at forty idle
 * rounds and then fails the test.
 */
package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Steps shared by the import, export and share tests. */
final class Exchange {

	/**
	 * Ann and Carl differ in company and phone, so a test can tell which card a file or row came
	 * from.
	 */
	static final String ANN = TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100");
	static final String CARL = TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101");

	/**
	 * Set by selectAll and openImport; because it is static, it holds whichever activity was
	 * started last.
	 */
	static MainActivity main;
	static ShadowActivity.IntentForResult importRequest;

	private Exchange() {
	}

	/** Starts the app with these cards and opens the selecting screen from the list's Select button, all cards checked. */
	static SelectingActivity selectAll(String vcf) throws Exception {
		// The app is started and torn down before the import, then started again after it. That
		// second activity is the one kept in main.
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(vcf);
		main = TestApp.start().get();
		main.findViewById(R.id.frameLayout_SelectButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9018, started.requestCode);
		SelectingActivity selecting = Robolectric.buildActivity(SelectingActivity.class, started.intent).setup().get();
		TestApp.idle();
		selecting.findViewById(R.id.frameLayout_SelectAllButton).performClick();
		TestApp.idle();
		return selecting;
	}

	/** Starts the app and opens Import with the request the card holder's import button sends past its trial gate (9019). */
	static ImportActivity openImport() {
		main = TestApp.start().get();
		// The start goes through main, so the shadow records it with its request code. The
		// recorded intent then builds ImportActivity.
		main.startActivityForResult(new Intent(main, ImportActivity.class), 9019);
		importRequest = shadowOf(main).getNextStartedActivityForResult();
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, importRequest.intent).setup().get();
		drain(activity);
		return activity;
	}

	/** Lets the app settle and forgets what it started so far (the start's promotion page). */
	static void drain(Activity activity) {
		TestApp.idle();
		// Each getNext call takes one recorded intent off the shadow. The empty loop body simply
		// discards them until both kinds report none.
		while (shadowOf(activity).getNextStartedActivityForResult() != null || shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	static void until(BooleanSupplier done) {
		// Idles at most 40 rounds and stops as soon as done holds. If done is still false after
		// round 40, the assertion fails with "timed out".
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			TestApp.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The phone's contacts for ContactsContract's authority: Eve Kim to read, and every insert kept. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so tests can read it after the provider has done its work; onCreate clears it, so
		 * each provider setup starts empty.
		 */
		static final List<ContentValues> INSERTED = new ArrayList<>();

		@Override
		public boolean onCreate() {
			INSERTED.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// With no projection the cursor has only _id. Each row must have as many values as
			// there are columns, so the contacts row fits a two-column projection of ID then name.
			MatrixCursor cursor = new MatrixCursor(columns == null ? new String[] {"_id"} : columns);
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				cursor.addRow(new Object[] {7L, "Eve Kim"});
			} else if (uri.equals(ContactsContract.Data.CONTENT_URI) && "7".equals(args[0])) {
				cursor.addRow(row(columns.length, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Eve Kim", "Eve", "Kim"));
				cursor.addRow(row(columns.length, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0199", "2"));
				cursor.addRow(row(columns.length, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Kim Labs"));
			}
			return cursor;
		}

		/**
		 * Copies the values into the leading slots and leaves the rest null. values must not be
		 * longer than length, or arraycopy throws.
		 */
		private static Object[] row(int length, Object... values) {
			Object[] row = new Object[length];
			System.arraycopy(values, 0, row, 0, values.length);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Keeps every inserted set of values and returns the URI with the running count
			// appended, so the first insert gets .../1.
			INSERTED.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(INSERTED.size()));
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
}
