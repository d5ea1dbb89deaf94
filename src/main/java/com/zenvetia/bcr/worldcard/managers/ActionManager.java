/*
 * Turns card fields into intents for other apps: dial, text, mail, browse or map search, plus bulk
 * text and mail to several recipients. The single-target actions start the intent at once and
 * swallow the failure when no app can take it. The bulk methods only return the intent for the
 * caller to start.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Intents for the actions on a card's fields: dial, text, mail, browse, show on a map.
 */
public class ActionManager {
	/** Marks that start a phone extension: "ext", "x", "#", a pause ',' or wait ';', "轉"/"分機". */
	private static final String[] PHONE_EXTENSION_MARKS = {"ext", "x", "#", ",", ";", "\u8f49", "\u8f6c", "\u5206\u6a5f", "\u5206\u673a"};

	/**
	 * Returns true if any mark appears anywhere in the number; null gives false.
	 */
	public static boolean hasPhoneExtension(String phone) {
		if (phone == null) {
			return false;
		}
		// Lower-cased in Locale.US so that "EXT" and "X" match too; a bare "x" anywhere counts.
		String value = phone.toLowerCase(Locale.US);
		for (String mark : PHONE_EXTENSION_MARKS) {
			if (value.contains(mark)) {
				return true;
			}
		}
		return false;
	}

	public static void doActionIntentPhone(Activity activity, String phone) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
	}

	public static void doActionIntentSMS(Activity activity, String phone) {
		start(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)));
	}

	public static void doActionIntentEmail(Activity activity, String email) {
		start(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
	}

	public static void doActionIntentWebsite(Activity activity, String url) {
		String address = url.trim();
		if (!address.contains("://")) {
			address = "http://" + address;
		}
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}

	public static void doActionIntentAddress(Activity activity, String address) {
		// Coordinates 0,0 with a query make the map app search for the encoded address text.
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	/** One message to all the numbers. */
	public static Intent getActionIntentSMS(ArrayList<String> phones) {
		// The numbers are joined with ';', e.g. two numbers become "a;b" in one smsto URI.
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", TextUtils.join(";", phones), null));
	}

	/** One mail to all the addresses. */
	public static Intent getActionIntentEmail(ArrayList<String> emails) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// The recipients go in EXTRA_EMAIL, since the mailto URI carries none.
		intent.putExtra(Intent.EXTRA_EMAIL, emails.toArray(new String[emails.size()]));
		return intent;
	}

	private static void start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
