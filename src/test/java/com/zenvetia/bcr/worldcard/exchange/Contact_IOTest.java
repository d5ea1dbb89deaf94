/*
 * Exports a card into the phone's contacts through a fake provider registered under the contacts
 * authority, then inspects the raw-contact and data rows that provider received. Contacts keeps
 * its rows in static lists that onCreate clears, so each test's provider starts empty. data()
 * reads one column from the data rows of one MIME type. The tests cover an export with a null
 * account, including a re-export and unknown IDs, and an export to an account that is stored as
 * the synced one.
 */
package com.zenvetia.bcr.worldcard.exchange;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Mapping;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Contact_IOTest {
	private Activity activity;
	private ArrayList<String> ids;

	/** The phone's contacts: raw contacts, data rows and the starred group of a Google account. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so the tests can read what the provider received; a row's position in its list
		 * plus one is the ID that insert returned for it.
		 */
		static final ArrayList<ContentValues> RAW = new ArrayList<>(), DATA = new ArrayList<>();

		@Override
		public boolean onCreate() {
			RAW.clear();
			DATA.clear();
			return true;
		}

		/**
		 * Answers only two kinds of query. A four-column query on groups returns one row with ID 6
		 * for the test account and the starred-group value. A raw_contacts query echoes the ID
		 * when it is not above the number of raw contacts inserted, so an ID from an earlier
		 * export counts as still present. Every other query gets an empty cursor with the
		 * requested columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().equals("/groups") && projection.length == 4) {
				cursor.addRow(new Object[]{"com.google", "ann@gmail.test", GroupDefs.STARRED_IN_ANDROID, 6L});
			} else if (uri.getPath().equals("/raw_contacts") && Integer.parseInt(args[0]) <= RAW.size()) {
				cursor.addRow(new Object[]{args[0]});
			}
			return cursor;
		}

		/**
		 * Raw contacts go to RAW and everything else goes to DATA. The returned URI ends with the
		 * table's new size, so IDs start at 1 in each table.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ArrayList<ContentValues> table = uri.getPath().equals("/raw_contacts") ? RAW : DATA;
			table.add(values);
			return ContentUris.withAppendedId(uri, table.size());
		}

		/**
		 * Removes every data row whose raw_contact_id equals the first argument and always reports
		 * one deletion. The re-export checks below rely on this to end with a single set of rows.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			DATA.removeIf(row -> row.getAsString("raw_contact_id").equals(args[0]));
			return 1;
		}

		/**
		 * Updates change nothing and report zero rows.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void start() throws Exception {
		activity = TestApp.start().get();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The card has two phones, an email and an address, so the null-account test can show
		// which of these are left out.
		TestApp.importVCard("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Baker;Ann;;;\r\nORG:Acme\r\nTEL;TYPE=WORK:+1 555 0100\r\n"
				+ "TEL;TYPE=CELL:+1 555 0199\r\nEMAIL:ann@acme.test\r\nADR:;;Main St 1;Springfield;;;\r\nEND:VCARD\r\n", 2);
		ids = new ArrayList<>(Arrays.asList(VCard_IOTest.only(activity)));
	}

	/**
	 * Appends the column of each data row of the given MIME type followed by ';'. An empty result
	 * means no such row, and two rows show as two entries.
	 */
	private static String data(String mimeType, String column) {
		StringBuilder out = new StringBuilder();
		for (ContentValues row : Contacts.DATA) {
			if (mimeType.equals(row.getAsString("mimetype"))) {
				out.append(row.getAsString(column)).append(';');
			}
		}
		return out.toString();
	}

	@Test
	public void unlicensedExportWritesNameCompanyAndOnePhoneOnce() {
		// With a null account the export writes one raw contact holding the given name, the
		// company and only the first phone; email and address stay out.
		assertEquals(0, Contact_IO.exportContact(activity, ids, null, true));
		assertEquals(1, Contacts.RAW.size());
		assertEquals(null, Contacts.RAW.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
		assertEquals("Ann;", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
		assertEquals("Acme;", data(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
		assertEquals("+1 555 0100;", data(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		assertEquals("", data(Email.CONTENT_ITEM_TYPE, Email.ADDRESS) + data(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET));
		// The mapping from card to raw contact records raw ID 1, which is what the second export
		// uses to find and rewrite the same contact.
		assertEquals("1", Mapping.queryRawId(ids.get(0), "", activity)[0]);
		// a second export rewrites the same contact
		assertEquals(0, Contact_IO.exportContact(activity, ids, null, true));
		assertEquals(1, Contacts.RAW.size());
		assertEquals("Ann;", data(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));
		assertEquals(-2, Contact_IO.exportContact(activity, new ArrayList<>(Arrays.asList("nosuchcard")), null, true));
		// a card deleted since it was picked doesn't hold back the cards before it
		assertEquals(0, Contact_IO.exportContact(activity, new ArrayList<>(Arrays.asList(ids.get(0), "nosuchcard")), null, true));
	}

	@Test
	public void exportToTheSyncedGoogleAccountRemembersTheContactAndStarsIt() {
		// Storing the same account name as the synced account comes before the export below.
		MySetting.updateData(MySetting.GOOGLE_ACCOUNT, "ann@gmail.test");
		assertEquals(0, Contact_IO.exportContactAPI(activity, ids, "ann@gmail.test", "com.google", -1L, null, false, false));
		// The export stores the new raw contact ID, 1, on the card itself.
		assertEquals("1", Card.queryCompletedCard(activity, ids.get(0)).mRawId);
		// Entries of -1 are stripped, so what is checked is that group 6, returned by the fake
		// groups query, was written as a membership.
		assertEquals("6;", data(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID).replace("-1;", ""));
		// A second export to the account reuses the stored raw ID and still leaves one raw
		// contact.
		assertEquals(0, Contact_IO.exportContactAPI(activity, ids, "ann@gmail.test", "com.google", -1L, null, false, false));
		assertEquals(1, Contacts.RAW.size());
	}
}
