/*
 * Covers the Card database helper from saving to querying. Cards are built in memory or imported
 * from vCard text, then read back as full cards and as sorted, recent, unverified, searched and
 * duplicate lists. They are also edited through notes, GPS and deletion. The @Before step starts
 * the app and keeps its Application context for the queries that take one. The card helper is also
 * used by DatabaseTest.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
	private Context context;

	@Before
	public void start() {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a card with one name, one organisation and one phone field, stored at list indexes 0,
	 * 3 and 1 to match the type given to createDefaultNormalizedField. The name goes in mData
	 * slots 1 and 3, and the company plus two fixed values go in slots 1, 4 and 6. Each extra int
	 * becomes a GroupModel with only its mID set.
	 */
	static CardModel card(String first, String last, String company, String phone, int... groups) {
		CardModel card = new CardModel();
		card.mID = CardModelManager.createUniqueID(10);
		CardFieldModel name = CardModelManager.createDefaultNormalizedField(0);
		name.mData[1] = first;
		name.mData[3] = last;
		card.mNormalizedFields.get(0).add(name);
		CardFieldModel org = CardModelManager.createDefaultNormalizedField(3);
		org.mData[1] = company;
		org.mData[4] = "Sales";
		org.mData[6] = "Manager";
		card.mNormalizedFields.get(3).add(org);
		CardFieldModel tel = CardModelManager.createDefaultNormalizedField(1);
		tel.mValue = phone;
		card.mNormalizedFields.get(1).add(tel);
		for (int id : groups) {
			GroupModel group = new GroupModel();
			group.mID = id;
			card.mGroups.add(group);
		}
		return card;
	}

	/**
	 * Joins each card's display name and, when set, a slash and its section letter, ending every
	 * entry with a comma. This lets a whole list's order be compared as one string.
	 */
	private static String ids(java.util.List<CardModel> cards) {
		StringBuilder out = new StringBuilder();
		for (CardModel card : cards) {
			out.append(card.mDisplayName).append(card.mLetter == null ? "" : "/" + card.mLetter).append(',');
		}
		return out.toString();
	}

	@Test
	public void savedCardLoadsWithItsFieldsGroupsAndFavorite() {
		CardModel saved = card("Ann", "Baker", "Acme", "+1 555 0100", 100, 2);
		assertTrue(Card.insertCompletedCard(context, saved, false, true, false));
		CardModel card = Card.queryCompletedCard(context, saved.mID);
		assertEquals("Ann Baker", card.mDisplayName);
		assertEquals("Acme", card.mDisplayCompany);
		CardFieldModel org = card.mNormalizedFields.get(3).get(0);
		assertEquals("Acme|Sales|Manager", org.mData[1] + "|" + org.mData[4] + "|" + org.mData[6]);
		assertEquals("+1 555 0100", card.mNormalizedFields.get(1).get(0).mValue);
		assertTrue(CardModelManager.isFavorite(card.mGroups));
		assertEquals(saved.mID, Card.queryFavoritesInOrder(context).get(0).mID);
		// unlicensed, force-ready save keeps the plain ID
		assertEquals(saved.mID, saved.mEncodedID);
	}

	@Test
	public void listsAreSortedWithSectionLetters() throws Exception {
		TestApp.importVCard(TestApp.vcard("Carl", "Dent", "Brix", "1") + TestApp.vcard("Ann", "Baker", "Acme", "2")
				+ TestApp.vcard("Bob", "Cole", "Acme", "3"));
		// Three cards imported out of order come back alphabetically, each with its first letter
		// as the section.
		assertEquals("Ann Baker/A,Bob Cole/B,Carl Dent/C,", ids(Card.querySimpleCardList(context, 1, true)));
		TestApp.importVCard(TestApp.vcard("Åsa", "Berg", "Brix", "4") + TestApp.vcard("7even", "", "Brix", "5")
				+ TestApp.vcard("Zoe", "Ek", "Brix", "6"));
		// With index mode 7 the expected order puts Latin initials first, then Å after Z, then a
		// name that starts with a digit under '#'.
		AppPreferenceManager.setIndexMode(context, 7);
		assertEquals("Ann Baker/A,Bob Cole/B,Carl Dent/C,Zoe Ek/Z,Åsa Berg/Å,7even/#,", ids(Card.querySimpleCardList(context, 1, true)));
		TestApp.importVCard(TestApp.vcard("민수", "김", "Brix", "7"));
		AppPreferenceManager.setIndexMode(context, 4);
		// Under index mode 4 the Hangul card must head the list with ㄱ as its section. The actual
		// list is passed as the assertion message, so a failure shows the order that was returned.
		assertTrue(ids(Card.querySimpleCardList(context, 1, true)), ids(Card.querySimpleCardList(context, 1, true)).startsWith("김민수/ㄱ,"));
		// a sort field outside 0-5 must not break the query (was " ORDER BY " with no column)
		AppPreferenceManager.setSortField(context, 6);
		assertEquals(7, Card.querySimpleCardList(context, 1, true).size());
	}

	@Test
	public void recentAndUnverifiedLists() throws Exception {
		Card.insertCompletedCard(context, card("Ann", "Baker", "Acme", "1", 100), false, true, false);
		CardModel unverified = card("Bob", "Cole", "Brix", "2", 3);
		Card.insertCompletedCard(context, unverified, false, true, false);
		// A fresh save leaves the recent list empty. Calling updateLastAction on the second card
		// then makes it the single recent entry.
		assertEquals(0, Card.queryRecentContacts(context).size());
		assertTrue(Card.updateLastAction(unverified.mID, 1));
		assertEquals("Bob Cole,", ids(Card.queryRecentContacts(context)).replace("/B", ""));
		assertEquals(unverified.mID, Card.queryUnverifiedCardList(context).get(0).mID);
	}

	@Test
	public void searchMatchesQuotesAsTyped() throws Exception {
		TestApp.importVCard(TestApp.vcard("Kate", "O'Neil", "Acme", "1") + TestApp.vcard("Ann", "Baker", "Brix", "2"));
		LinkedList<CardModel> all = Card.querySimpleCardList(context, 1, true);
		// A surname containing an apostrophe must match as typed in both in-memory overloads and
		// in the context-based lowercase search. The single letter 'a' is expected to match both
		// cards.
		assertEquals(1, Card.querySearchedCardList("O'Neil", "O'Neil", all).size());
		assertEquals(1, Card.querySearchedCardList("O'Neil", all).size());
		assertEquals(1, Card.querySearchedCardList(context, "o'neil", "o'neil").size());
		assertEquals(2, Card.querySearchedCardList("a", all).size());
	}

	@Test
	public void noteGpsAndDeleteEditTheRows() throws Exception {
		CardModel card = card("Ann", "Baker", "Acme", "1", 100);
		Card.insertCompletedCard(context, card, false, true, false);
		// A card without a note reads back as an empty string. After deletion the card is gone,
		// and updateLastAction on it reports false.
		assertEquals("", Card.queryCardNote(card.mID));
		assertTrue(Card.insertCardNote(card.mID, "met at fair"));
		assertEquals("met at fair", Card.queryCardNote(card.mID));
		assertTrue(Card.deleteCardNote(card.mID));
		assertEquals("", Card.queryCardNote(card.mID));
		assertTrue(Card.updateGPSOfCard(card.mID, 1, "25.03,121.56"));
		assertEquals("25.03,121.56", Card.querySimpleCard(context, card.mID).mDisplayGPS);
		assertTrue(Card.deleteCompletedCard(card.mID));
		assertFalse(Card.queryCardExist(card.mID, 1));
		assertFalse(Card.updateLastAction(card.mID, 1));
	}

	@Test
	public void duplicateFinderGroupsSameNameAndCompany() {
		Card.insertCompletedCard(context, card("Ann", "Baker", "Acme", "1", 100), false, true, false);
		Card.insertCompletedCard(context, card("Ann", "Baker", "ACME", "2", 100), false, true, false);
		Card.insertCompletedCard(context, card("Ann", "Baker", "Brix", "3", 100), false, true, false);
		Card.insertCompletedCard(context, card("Bob", "Cole", "Acme", "4", 100), false, true, false);
		// Three cards share a name, but only two of them also share the company when case is
		// ignored, so one group of two is expected. The name-only finder is expected to return a
		// single entry.
		ArrayList<ArrayList<CardModel>> groups = Card.queryDuplicatedCardList(context);
		assertEquals(1, groups.size());
		assertEquals(2, groups.get(0).size());
		assertEquals(1, Card.queryDuplicatedNameCardList(context).size());
	}
}
