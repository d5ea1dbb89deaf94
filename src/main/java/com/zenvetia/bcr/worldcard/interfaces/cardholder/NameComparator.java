package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders the cards of one section by display name (case ignored), cards without a name last.
 */
public class NameComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		return compareText(lhs.mDisplayName, rhs.mDisplayName);
	}

	static int compareText(String lhs, String rhs) {
		boolean leftEmpty = lhs == null || lhs.trim().length() == 0;
		boolean rightEmpty = rhs == null || rhs.trim().length() == 0;
		if (leftEmpty || rightEmpty) {
			return Boolean.compare(leftEmpty, rightEmpty);
		}
		return lhs.trim().compareToIgnoreCase(rhs.trim());
	}
}
