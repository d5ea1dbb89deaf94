package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards by section letter (mLetter, pinyin initials (A-Z)) in the order of UIDefs.INDEX_BAR_TABLE_ENGLISH.
 */
public class PinyinComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		return EnglishComparator.compareLetters(UIDefs.INDEX_BAR_TABLE_ENGLISH, lhs.mLetter, rhs.mLetter);
	}
}
