package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.content.Context;

import com.zenvetia.bcr.worldcard.interfaces.listcontacts.ListContactsAdapter;

/**
 * Rows of the unverified cards, one per card in the order of the list given to putItems. Empty
 * until putItems is called.
 */
public class UnverifiedContactsAdapter extends ListContactsAdapter {

	public UnverifiedContactsAdapter(Context context) {
		super(context);
	}
}
