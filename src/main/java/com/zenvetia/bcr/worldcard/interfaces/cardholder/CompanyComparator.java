package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders the cards of one section by company (case ignored), cards without a company last; equal
 * companies by display name.
 */
public class CompanyComparator implements Comparator<CardModel> {
	@Override
	public int compare(CardModel lhs, CardModel rhs) {
		int result = NameComparator.compareText(lhs.mDisplayCompany, rhs.mDisplayCompany);
		return result != 0 ? result : NameComparator.compareText(lhs.mDisplayName, rhs.mDisplayName);
	}
}
