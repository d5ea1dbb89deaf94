/*
 * Sorts card ID strings with String.compareTo, character by character, so "10" comes before "9".
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import java.util.Comparator;

/**
 * Orders card IDs ascending.
 */
public class IDComparator implements Comparator<String> {
	@Override
	public int compare(String lhs, String rhs) {
		return lhs.compareTo(rhs);
	}
}
