/*
 * Turns a list of card IDs into one CSV file for import into Google Contacts or Outlook. exportCSV
 * loads each existing card and hands the list to gmailRows or outlookRows. Each of these returns
 * the title row followed by one String array per card, and exportCSV then writes every cell
 * through quote. The Gmail layout widens to fit the largest card, while the Outlook layout has
 * fixed columns and drops values that find no free cell. Both read mNormalizedFields by ordinal,
 * take only the first name, nickname, company and birthday field, and share the note, category and
 * date helpers at the end.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes cards to CSV files in the layouts that Gmail (Google Contacts) and Outlook import: UTF-8
 * with a byte order mark, a title row, one row per card, fields quoted where needed (RFC 4180).
 */
public class CSV_IO {

	private static final int FORMAT_GMAIL = 0;
	private static final int FORMAT_OUTLOOK = 4;

	private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})");

	private static final String[] GMAIL_TITLES = {"First Name", "Middle Name", "Last Name", "Phonetic First Name",
			"Phonetic Middle Name", "Phonetic Last Name", "Name Prefix", "Name Suffix", "Nickname", "File As",
			"Organization Name", "Organization Title", "Organization Department", "Birthday", "Notes", "Photo", "Labels"};

	private static final String[] OUTLOOK_TITLES = {"First Name", "Middle Name", "Last Name", "Title", "Suffix",
			"Nickname", "Given Yomi", "Surname Yomi", "E-mail Address", "E-mail 2 Address", "E-mail 3 Address",
			"Home Phone", "Home Phone 2", "Business Phone", "Business Phone 2", "Mobile Phone", "Other Phone",
			"Primary Phone", "Pager", "Business Fax", "Home Fax", "Company", "Company Yomi", "Department", "Job Title",
			"Business Street", "Business City", "Business State", "Business Postal Code", "Business Country/Region",
			"Home Street", "Home City", "Home State", "Home Postal Code", "Home Country/Region",
			"Other Street", "Other City", "Other State", "Other Postal Code", "Other Country/Region",
			"Web Page", "Personal Web Page", "Birthday", "Anniversary", "Notes", "Categories"};

	/**
	 * Writes the existing cards of cardIDs to path in format 0 (Gmail) or 4 (Outlook). handler
	 * (may be null) gets what = Excel_IO.MESSAGE_CSV_STEP_COUNT with arg1 = percent of the cards
	 * read. When no card is written the file is removed. Returns true when the file was written.
	 */
	public static boolean exportCSV(Context context, ArrayList<String> cardIDs, int format, Handler handler, String path) {
		// Checked before any file work, so an unknown format leaves whatever is at path untouched.
		if (format != FORMAT_GMAIL && format != FORMAT_OUTLOOK) {
			return false;
		}
		ArrayList<CardModel> cards = new ArrayList<CardModel>();
		for (int i = 0; i < cardIDs.size(); i++) {
			// IDs whose card no longer exists are skipped but still count toward progress, so the
			// percent reaches 100 either way.
			if (Card.queryCardExist(cardIDs.get(i), 1)) {
				cards.add(Card.queryCompletedCard(context, cardIDs.get(i)));
			}
			if (handler != null) {
				// Integer percent of IDs handled: with 3 IDs the messages carry 33, 66 and 100.
				handler.obtainMessage(Excel_IO.MESSAGE_CSV_STEP_COUNT, (i + 1) * 100 / cardIDs.size(), 0).sendToTarget();
			}
		}
		if (cards.isEmpty()) {
			// Also covers an empty ID list; the result of delete is ignored.
			new File(path).delete();
			return false;
		}
		// All rows are built in memory before the file is opened, so the file is only created once
		// there is something to write.
		ArrayList<String[]> rows = format == FORMAT_GMAIL ? gmailRows(cards) : outlookRows(cards);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			// The byte order mark goes first so readers that check for it take the file as UTF-8.
			writer.write('\ufeff');
			for (String[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					if (i > 0) {
						writer.write(',');
					}
					writer.write(quote(row[i]));
				}
				// Rows end in CRLF, as RFC 4180 sets out.
				writer.write("\r\n");
			}
			// The writer is closed after this return; an IOException from closing still lands in
			// the catch, which deletes the file and returns false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			new File(path).delete();
			return false;
		}
	}

	/**
	 * Quotes a value holding a comma, quote or line break, doubling its quotes.
	 */
	private static String quote(String value) {
		value = StringUtil.filterNull(value);
		// A value is quoted only when it holds a separator, quote or line break; for example a"b,c
		// becomes "a""b,c".
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/* ---------------------------------------------------------------- Gmail */

	/**
	 * Google Contacts layout: fixed name, company and note columns, then as many numbered e-mail,
	 * phone, address, website, IM and event columns as the card with the most of each needs.
	 */
	private static ArrayList<String[]> gmailRows(ArrayList<CardModel> cards) {
		// Ordinals used here: 1 phones, 2 e-mails, 4 addresses, 5 websites, 6 IM, 8 events. Each
		// count is the largest among the cards, so every row has the same width; cards with 1 and
		// 3 e-mails give three e-mail pairs.
		int emails = 0, phones = 0, addresses = 0, webs = 0, ims = 0, events = 0;
		for (CardModel card : cards) {
			emails = Math.max(emails, card.mNormalizedFields.get(2).size());
			phones = Math.max(phones, card.mNormalizedFields.get(1).size());
			addresses = Math.max(addresses, card.mNormalizedFields.get(4).size());
			webs = Math.max(webs, card.mNormalizedFields.get(5).size());
			ims = Math.max(ims, card.mNormalizedFields.get(6).size());
			events = Math.max(events, card.mNormalizedFields.get(8).size());
		}
		// The repeating groups follow the fixed titles in the order e-mail, phone, address,
		// website, IM, event, with widths 2, 2, 9, 2, 3 and 2; the fill loops below must walk the
		// same order and widths.
		ArrayList<String> titles = new ArrayList<String>(Arrays.asList(GMAIL_TITLES));
		for (int i = 1; i <= emails; i++) {
			titles.addAll(Arrays.asList("E-mail " + i + " - Label", "E-mail " + i + " - Value"));
		}
		for (int i = 1; i <= phones; i++) {
			titles.addAll(Arrays.asList("Phone " + i + " - Label", "Phone " + i + " - Value"));
		}
		for (int i = 1; i <= addresses; i++) {
			String prefix = "Address " + i + " - ";
			titles.addAll(Arrays.asList(prefix + "Label", prefix + "Formatted", prefix + "Street", prefix + "City",
					prefix + "PO Box", prefix + "Region", prefix + "Postal Code", prefix + "Country", prefix + "Extended Address"));
		}
		for (int i = 1; i <= webs; i++) {
			titles.addAll(Arrays.asList("Website " + i + " - Label", "Website " + i + " - Value"));
		}
		for (int i = 1; i <= ims; i++) {
			titles.addAll(Arrays.asList("IM " + i + " - Label", "IM " + i + " - Service", "IM " + i + " - Value"));
		}
		for (int i = 1; i <= events; i++) {
			titles.addAll(Arrays.asList("Event " + i + " - Label", "Event " + i + " - Value"));
		}

		ArrayList<String[]> rows = new ArrayList<String[]>();
		rows.add(titles.toArray(new String[0]));
		for (CardModel card : cards) {
			String[] row = new String[titles.size()];
			// Cells start as "" so a card lacking a value leaves an empty cell rather than null.
			Arrays.fill(row, "");
			CardFieldModel name = first(card, 0);
			if (name != null) {
				// Name parts go by mData index: 1 first, 2 middle, 3 last, 5 and 7 phonetic first
				// and last, 0 prefix, 4 suffix; Phonetic Middle Name (4), File As (9) and Photo
				// (15) stay empty.
				row[0] = name.mData[1];
				row[1] = name.mData[2];
				row[2] = name.mData[3];
				row[3] = name.mData[5];
				row[5] = name.mData[7];
				row[6] = name.mData[0];
				row[7] = name.mData[4];
			}
			CardFieldModel nickname = first(card, 9);
			row[8] = nickname == null ? "" : nickname.mValue;
			CardFieldModel company = first(card, 3);
			if (company != null) {
				row[10] = company.mData[1];
				row[11] = company.mData[6];
				row[12] = company.mData[4];
			}
			CardFieldModel birthday = first(card, 7);
			row[13] = birthday == null ? "" : isoDate(birthday.mValue);
			row[14] = notes(card);
			// Every card is labelled myContacts; group 2 adds "* starred" and each own category
			// follows, all joined by " ::: ", for example "* myContacts ::: * starred :::
			// Clients".
			StringBuilder labels = new StringBuilder("* myContacts");
			for (GroupModel group : card.mGroups) {
				if (group.mID == 2) {
					labels.append(" ::: * starred");
				}
			}
			for (String category : categories(card)) {
				labels.append(" ::: ").append(category);
			}
			row[16] = labels.toString();

			// The cursor starts at 17, after the fixed columns, and advances by the group width
			// for every slot even when this card has no value there, keeping cells under their
			// titles: with 2 e-mails and 1 phone, the phone sits at 21 and 22.
			int column = GMAIL_TITLES.length;
			for (int i = 0; i < emails; i++, column += 2) {
				CardFieldModel field = get(card, 2, i);
				if (field != null) {
					// Subtype 702 is Home, 703 Other, anything else Work.
					row[column] = field.mSubtype == 702 ? "Home" : field.mSubtype == 703 ? "Other" : "Work";
					row[column + 1] = field.mValue;
				}
			}
			for (int i = 0; i < phones; i++, column += 2) {
				CardFieldModel field = get(card, 1, i);
				if (field != null) {
					row[column] = phoneLabel(field.mSubtype);
					row[column + 1] = field.mValue;
				}
			}
			for (int i = 0; i < addresses; i++, column += 9) {
				CardFieldModel field = get(card, 4, i);
				if (field != null) {
					// Slots +4 (PO Box) and +8 (Extended Address) stay empty; mData 0 to 4 go to
					// street, city, region, postal code and country.
					row[column] = field.mSubtype == 302 ? "Home" : field.mSubtype == 303 ? "Other" : "Work";
					row[column + 1] = CardModelManager.getCombinedFullAddress(field.mData);
					row[column + 2] = field.mData[0];
					row[column + 3] = field.mData[1];
					row[column + 5] = field.mData[2];
					row[column + 6] = field.mData[3];
					row[column + 7] = field.mData[4];
				}
			}
			for (int i = 0; i < webs; i++, column += 2) {
				CardFieldModel field = get(card, 5, i);
				if (field != null) {
					row[column] = webLabel(field.mSubtype);
					row[column + 1] = field.mValue;
				}
			}
			for (int i = 0; i < ims; i++, column += 3) {
				CardFieldModel field = get(card, 6, i);
				if (field != null) {
					// Every IM is labelled Other; the service comes from the subtype.
					row[column] = "Other";
					row[column + 1] = imService(field.mSubtype);
					row[column + 2] = field.mValue;
				}
			}
			for (int i = 0; i < events; i++, column += 2) {
				CardFieldModel field = get(card, 8, i);
				if (field != null) {
					// Only subtype 1002 is an anniversary; values that do not match the stored
					// date form become "".
					row[column] = field.mSubtype == 1002 ? "Anniversary" : "Other";
					row[column + 1] = isoDate(field.mValue);
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Any subtype not listed, 601 among them, maps to Work.
	 */
	private static String phoneLabel(int subtype) {
		switch (subtype) {
			case 602: return "Home";
			case 603: return "Mobile";
			case 604: return "Main";
			case 605: return "iPhone";
			case 606: return "Pager";
			case 607: return "Work Fax";
			case 608: return "Home Fax";
			case 609: return "Other";
			case 611: return "Google Voice";
			default: return "Work";
		}
	}

	/**
	 * Any subtype not listed, 802 among them, maps to Work.
	 */
	private static String webLabel(int subtype) {
		switch (subtype) {
			case 801: return "Homepage";
			case 803: return "Home";
			case 804: return "Other";
			case 809: return "Blog";
			case 810: return "Profile";
			default: return "Work";
		}
	}

	/**
	 * 909 and any other unlisted subtype map to Other.
	 */
	private static String imService(int subtype) {
		switch (subtype) {
			case 901: return "Skype";
			case 902: return "MSN";
			case 903: return "Yahoo";
			case 904: return "ICQ";
			case 905: return "QQ";
			case 906: return "Jabber";
			case 907: return "Google Talk";
			case 908: return "AIM";
			default: return "Other";
		}
	}

	/* ---------------------------------------------------------------- Outlook */

	/**
	 * Outlook layout: fixed columns, so only the first values of each kind that Outlook has a
	 * column for are written (three e-mails, two home and two business phones, one address of
	 * each kind...).
	 */
	private static ArrayList<String[]> outlookRows(ArrayList<CardModel> cards) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// The static title array itself is the first row; it is only read afterwards.
		rows.add(OUTLOOK_TITLES);
		for (CardModel card : cards) {
			String[] row = new String[OUTLOOK_TITLES.length];
			Arrays.fill(row, "");
			CardFieldModel name = first(card, 0);
			if (name != null) {
				// Title (3) takes the prefix mData[0], Suffix (4) takes mData[4], and the Yomi
				// columns 6 and 7 take the phonetic first and last names.
				row[0] = name.mData[1];
				row[1] = name.mData[2];
				row[2] = name.mData[3];
				row[3] = name.mData[0];
				row[4] = name.mData[4];
				row[6] = name.mData[5];
				row[7] = name.mData[7];
			}
			CardFieldModel nickname = first(card, 9);
			row[5] = nickname == null ? "" : nickname.mValue;
			// E-mails fill columns 8 to 10 in order; a fourth and any later e-mail are skipped.
			int email = 8;
			for (CardFieldModel field : card.mNormalizedFields.get(2)) {
				if (email <= 10) {
					row[email++] = field.mValue;
				}
			}
			// Each phone goes to the first free column of its kind: home 602 to 11 then 12,
			// business 601 to 13 then 14, mobile to 15, main to Primary Phone 17, pager 18, work
			// fax 19, home fax 20, every other subtype to Other Phone 16. A third home number or a
			// second mobile is dropped.
			for (CardFieldModel field : card.mNormalizedFields.get(1)) {
				switch (field.mSubtype) {
					case 602: put(row, field.mValue, 11, 12); break;
					case 601: put(row, field.mValue, 13, 14); break;
					case 603: put(row, field.mValue, 15); break;
					case 604: put(row, field.mValue, 17); break;
					case 606: put(row, field.mValue, 18); break;
					case 607: put(row, field.mValue, 19); break;
					case 608: put(row, field.mValue, 20); break;
					default: put(row, field.mValue, 16); break;
				}
			}
			CardFieldModel company = first(card, 3);
			if (company != null) {
				row[21] = company.mData[1];
				row[22] = company.mData[2];
				row[23] = company.mData[4];
				row[24] = company.mData[6];
			}
			for (CardFieldModel field : card.mNormalizedFields.get(4)) {
				// Home (302) uses columns 30 to 34, other (303) 35 to 39, anything else the
				// business block 25 to 29.
				int column = field.mSubtype == 302 ? 30 : field.mSubtype == 303 ? 35 : 25;
				// A block is taken only while its street and city are empty, so the first address
				// of each kind is kept.
				if (row[column].length() == 0 && row[column + 1].length() == 0) {
					for (int i = 0; i < 5; i++) {
						row[column + i] = field.mData[i];
					}
				}
			}
			for (CardFieldModel field : card.mNormalizedFields.get(5)) {
				// Subtypes 801 and 803 go to Personal Web Page, the rest to Web Page; only the
				// first of each is kept.
				put(row, field.mValue, field.mSubtype == 801 || field.mSubtype == 803 ? 41 : 40);
			}
			CardFieldModel birthday = first(card, 7);
			// Outlook dates are M/d/yyyy, built by usDate.
			row[42] = birthday == null ? "" : usDate(birthday.mValue);
			for (CardFieldModel field : card.mNormalizedFields.get(8)) {
				// Only anniversaries are written, and only the first one fits column 43.
				if (field.mSubtype == 1002) {
					put(row, usDate(field.mValue), 43);
				}
			}
			row[44] = notes(card);
			// Categories are joined with ";" into one cell.
			row[45] = String.join(";", categories(card));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Puts the value into the first empty one of the columns; dropped when all are taken.
	 */
	private static void put(String[] row, String value, int... columns) {
		for (int column : columns) {
			// Relies on every cell having been filled with "" first; a null cell would throw here.
			if (row[column].length() == 0) {
				row[column] = StringUtil.filterNull(value);
				return;
			}
		}
	}

	/* ---------------------------------------------------------------- common */

	private static CardFieldModel first(CardModel card, int ordinal) {
		return get(card, ordinal, 0);
	}

	private static CardFieldModel get(CardModel card, int ordinal, int index) {
		ArrayList<CardFieldModel> list = card.mNormalizedFields.get(ordinal);
		// Null when the card has fewer fields of that ordinal than index + 1.
		return index < list.size() ? list.get(index) : null;
	}

	private static String notes(CardModel card) {
		StringBuilder notes = new StringBuilder();
		// Ordinal 11 holds notes; those failing StringUtil.isValid are skipped and the rest joined
		// with '\n', which makes quote wrap the cell.
		for (CardFieldModel field : card.mNormalizedFields.get(11)) {
			if (StringUtil.isValid(field.mValue)) {
				if (notes.length() > 0) {
					notes.append('\n');
				}
				notes.append(field.mValue);
			}
		}
		return notes.toString();
	}

	/**
	 * The names of the card's own categories (not the fixed all, favorites, unverified and
	 * unfiled ones).
	 */
	private static ArrayList<String> categories(CardModel card) {
		ArrayList<String> names = new ArrayList<String>();
		for (GroupModel group : card.mGroups) {
			// Group IDs 1, 2, 3 and 100 are left out, as are groups whose mNameExt fails
			// StringUtil.isValid.
			if (group.mID != 1 && group.mID != 2 && group.mID != 3 && group.mID != 100 && StringUtil.isValid(group.mNameExt)) {
				names.add(group.mNameExt);
			}
		}
		return names;
	}

	/**
	 * The stored day ("yyyy-MM-ddT00:00:00Z") as "yyyy-MM-dd"; "" when it is not a date.
	 */
	private static String isoDate(String value) {
		Matcher matcher = DATE_PATTERN.matcher(StringUtil.filterNull(value));
		// The ^ anchor makes find match only at the start, and whatever follows the day is
		// ignored.
		return matcher.find() ? matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3) : "";
	}

	/**
	 * The stored day as Outlook writes it, "M/d/yyyy"; "" when it is not a date.
	 */
	private static String usDate(String value) {
		Matcher matcher = DATE_PATTERN.matcher(StringUtil.filterNull(value));
		// parseInt drops leading zeros: month "03" and day "05" give "3/5/" followed by the year.
		return matcher.find() ? Integer.parseInt(matcher.group(2)) + "/" + Integer.parseInt(matcher.group(3)) + "/" + matcher.group(1) : "";
	}
}
