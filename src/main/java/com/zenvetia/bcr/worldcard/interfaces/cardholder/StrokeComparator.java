package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards by section letter (mLetter) in the order of UIDefs.INDEX_BAR_TABLE_STROKE. A
 * stroke count is stored as the character of that code (1 to '0') and is looked up as its
 * decimal text.
 */
public class StrokeComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		return EnglishComparator.compareLetters(UIDefs.INDEX_BAR_TABLE_STROKE, toIndexLetter(lhs.mLetter), toIndexLetter(rhs.mLetter));
	}

	private static String toIndexLetter(String letter) {
		if (letter != null && letter.length() > 0) {
			char c = letter.charAt(0);
			if (c != '#' && c <= '0') {
				return String.valueOf((int) c);
			}
		}
		return letter;
	}
}
