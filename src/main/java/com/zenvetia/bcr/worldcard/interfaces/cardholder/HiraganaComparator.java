package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards by section letter (mLetter, hiragana) in the order of UIDefs.INDEX_BAR_TABLE_JAPANESE.
 */
public class HiraganaComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		return EnglishComparator.compareLetters(UIDefs.INDEX_BAR_TABLE_JAPANESE, lhs.mLetter, rhs.mLetter);
	}
}
