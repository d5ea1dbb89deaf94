package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards by section letter (mLetter) in the order of UIDefs.INDEX_BAR_TABLE_ENGLISH.
 */
public class EnglishComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		return compareLetters(UIDefs.INDEX_BAR_TABLE_ENGLISH, lhs.mLetter, rhs.mLetter);
	}

	/**
	 * Compares two section letters (case ignored) by their position in table, whose last entry is
	 * "#". A null or empty letter counts as "#". Letters missing from the table sort just before
	 * "#", among themselves by text, so equal letters always stay together.
	 */
	static int compareLetters(String[] table, String lhs, String rhs) {
		String left = (lhs == null || lhs.length() == 0) ? "#" : lhs.toUpperCase();
		String right = (rhs == null || rhs.length() == 0) ? "#" : rhs.toUpperCase();
		int result = Integer.compare(indexOf(table, left), indexOf(table, right));
		return result != 0 ? result : left.compareTo(right);
	}

	private static int indexOf(String[] table, String letter) {
		for (int i = 0; i < table.length; i++) {
			if (table[i].equals(letter)) {
				return 2 * i;
			}
		}
		// between the last letter and "#"
		return 2 * table.length - 3;
	}
}
