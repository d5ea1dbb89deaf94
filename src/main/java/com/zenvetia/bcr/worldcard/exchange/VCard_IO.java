/*
 * Converts between cards and vCard text in both directions. Export builds one vCard 3.0 string in
 * buildVCard, escaping values with escape and folding each line in appendLine, then writes it in
 * one call. Import turns the whole file into text, joins folded lines in unfold and splits each
 * into a Property in parseLine. parse then opens and closes cards on BEGIN and END, while
 * addProperty maps each property to card fields through addField and addValue. Photos travel in a
 * list parallel to the cards, so importVCard can store each under its card's new ID before saving.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes vCard files (.vcf). Cards are written as vCard 3.0 in UTF-8; vCard 2.1, 3.0
 * and 4.0 are read, including quoted-printable and base64 values.
 */
public class VCard_IO {

	/**
	 * "what" of the progress messages; arg1 is the percent done.
	 */
	private static final int MESSAGE_PROGRESS = 1000;

	/**
	 * Counted in UTF-8 octets, not chars, by appendLine.
	 */
	private static final int MAX_LINE_OCTETS = 75;

	/**
	 * The hyphens are optional, so both "yyyy-MM-dd" and the basic "yyyyMMdd" form match; only the
	 * leading eight digits are read and any time part is ignored.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("^(\\d{4})-?(\\d{2})-?(\\d{2})");

	/**
	 * IM subtypes and their vCard properties.
	 */
	private static final int[] IM_SUBTYPES = {901, 902, 903, 904, 905, 906, 907, 908};
	/**
	 * Index-aligned with IM_SUBTYPES and with the URI schemes in addProperty; all three must keep
	 * the same length and order.
	 */
	private static final String[] IM_PROPERTIES = {"X-SKYPE", "X-MSN", "X-YAHOO", "X-ICQ", "X-QQ", "X-JABBER", "X-GOOGLE-TALK", "X-AIM"};

	/**
	 * Writes the card as one vCard to path. Returns false when the card is missing or the file
	 * can't be written.
	 */
	public static boolean exportVCard(Context context, String cardID, String path) {
		// Returns before the file is opened, so nothing is created for a missing card.
		if (!Card.queryCardExist(cardID, 1)) {
			return false;
		}
		CardModel card = Card.queryCompletedCard(context, cardID);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			// The whole vCard, photo included, is built in memory and written in one call.
			writer.write(buildVCard(context, card));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed.
			FileUtil.deleteFile(path);
			return false;
		}
	}

	/**
	 * Adds every vCard in the file as a new card in the category groupID (100 unfiled when it is
	 * below 2). With isImportPhoto a PHOTO becomes the card's profile picture. Returns true when
	 * the file held cards and all were saved.
	 */
	public static boolean importVCard(Context context, Handler handler, String path, int groupID, boolean isImportPhoto) {
		// A null from readBytesFromFile ends the import with false.
		byte[] bytes = FileUtil.readBytesFromFile(path);
		if (bytes == null) {
			return false;
		}
		ArrayList<CardModel> cards = new ArrayList<CardModel>();
		ArrayList<byte[]> photos = new ArrayList<byte[]>();
		// The file is decoded as UTF-8 up front; a CHARSET parameter is applied later only to
		// quoted-printable values.
		String text = new String(bytes, StandardCharsets.UTF_8);
		// A leading byte order mark is dropped so the first line's name reads as BEGIN.
		parse(context, text.startsWith("\uFEFF") ? text.substring(1) : text, cards, photos);
		boolean result = cards.size() > 0;
		for (int i = 0; i < cards.size(); i++) {
			CardModel card = cards.get(i);
			GroupModel group = new GroupModel();
			// A groupID of 1 or less files the card under 100; 5 stays 5.
			group.mID = groupID > 1 ? groupID : 100;
			card.mGroups.add(group);
			CardModelManager.filterEmptyOrDuplicateFields(card.mNormalizedFields);
			// photos has exactly one entry per card, null when there was none, so index i is
			// always in range.
			if (isImportPhoto && photos.get(i) != null) {
				writeBytes(ImageManager.getProfileImagePath(card.mID), photos.get(i));
			}
			// A failed insert marks the result false, but the remaining cards are still saved.
			if (!Card.insertCompletedCard(context, card, false, true, false)) {
				result = false;
			}
			if (handler != null) {
				// Percent of cards handled; with 4 cards the messages carry 25, 50, 75 and 100.
				handler.obtainMessage(MESSAGE_PROGRESS, (i + 1) * 100 / cards.size(), 0).sendToTarget();
			}
		}
		return result;
	}

	/**
	 * The cards of the vCards in text (each with a new ID and no category); empty when the text
	 * holds none.
	 */
	public static ArrayList<CardModel> parserVCard(Context context, String text) {
		ArrayList<CardModel> cards = new ArrayList<CardModel>();
		if (text != null) {
			// Photos go into a list that is thrown away; a null text gives an empty list.
			parse(context, text, cards, new ArrayList<byte[]>());
		}
		return cards;
	}

	/* ---------------------------------------------------------------- writing */

	private static String buildVCard(Context context, CardModel card) {
		StringBuilder out = new StringBuilder();
		appendLine(out, "BEGIN:VCARD");
		appendLine(out, "VERSION:3.0");

		ArrayList<CardFieldModel> names = card.mNormalizedFields.get(0);
		// Without a name field the N line stays empty and FN falls back to the display company, so
		// both lines are always written.
		if (names.isEmpty()) {
			appendLine(out, "N:;;;;");
			appendLine(out, "FN:" + escape(card.mDisplayCompany));
		} else {
			CardFieldModel name = names.get(0);
			// N order is family;given;additional;prefix;suffix, from mData 3, 1, 2, 0 and 4;
			// addProperty's "N" case reverses the same mapping.
			appendLine(out, "N:" + structured(name.mData[3], name.mData[1], name.mData[2], name.mData[0], name.mData[4]));
			appendLine(out, "FN:" + escape(CardModelManager.getCombinedFullName(context, name.mData[1], name.mData[2], name.mData[3])));
			if (StringUtil.isValid(name.mData[5])) {
				appendLine(out, "X-PHONETIC-FIRST-NAME:" + escape(name.mData[5]));
			}
			if (StringUtil.isValid(name.mData[7])) {
				appendLine(out, "X-PHONETIC-LAST-NAME:" + escape(name.mData[7]));
			}
		}
		for (CardFieldModel field : card.mNormalizedFields.get(9)) {
			appendLine(out, "NICKNAME:" + escape(field.mValue));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(3)) {
			// Each company gives ORG as name;unit followed by its own TITLE, which lets parse pair
			// the n-th TITLE with the n-th company.
			appendLine(out, "ORG:" + structured(field.mData[1], field.mData[4]));
			if (StringUtil.isValid(field.mData[6])) {
				appendLine(out, "TITLE:" + escape(field.mData[6]));
			}
		}
		for (CardFieldModel field : card.mNormalizedFields.get(1)) {
			appendLine(out, "TEL;TYPE=" + phoneType(field.mSubtype) + ":" + escape(field.mValue));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(2)) {
			String type = field.mSubtype == 702 ? "HOME" : field.mSubtype == 703 ? "OTHER" : "WORK";
			appendLine(out, "EMAIL;TYPE=INTERNET," + type + ":" + escape(field.mValue));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(4)) {
			String type = field.mSubtype == 302 ? "HOME" : field.mSubtype == 303 ? "OTHER" : "WORK";
			// The first two ADR parts (PO box and extended address) are written empty; mData 0 to
			// 4 fill street, locality, region, postal code and country.
			appendLine(out, "ADR;TYPE=" + type + ":" + structured("", "", field.mData[0], field.mData[1], field.mData[2], field.mData[3], field.mData[4]));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(5)) {
			appendLine(out, "URL;TYPE=" + urlType(field.mSubtype) + ":" + escape(field.mValue));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(6)) {
			String property = "IMPP";
			// An unlisted subtype keeps the generic IMPP property with the bare value; read back,
			// an IMPP without a scheme gets subtype 909.
			for (int i = 0; i < IM_SUBTYPES.length; i++) {
				if (IM_SUBTYPES[i] == field.mSubtype) {
					property = IM_PROPERTIES[i];
				}
			}
			appendLine(out, property + ":" + escape(field.mValue));
		}
		for (CardFieldModel field : card.mNormalizedFields.get(7)) {
			// Each birthday field gives its own BDAY; values that are not dates write nothing.
			String date = toVCardDate(field.mValue);
			if (date != null) {
				appendLine(out, "BDAY:" + date);
			}
		}
		for (CardFieldModel field : card.mNormalizedFields.get(8)) {
			String date = toVCardDate(field.mValue);
			// Only anniversaries (1002) are exported; other events are left out.
			if (date != null && field.mSubtype == 1002) {
				appendLine(out, "X-ANNIVERSARY:" + date);
			}
		}
		for (CardFieldModel field : card.mNormalizedFields.get(11)) {
			appendLine(out, "NOTE:" + escape(field.mValue));
		}
		byte[] photo = FileUtil.readBytesFromFile(ImageManager.getProfileImagePath(card.mID));
		if (photo != null) {
			// NO_WRAP keeps the base64 on one logical line, since appendLine does the folding;
			// TYPE is JPEG whatever the stored bytes are.
			appendLine(out, "PHOTO;ENCODING=b;TYPE=JPEG:" + Base64.encodeToString(photo, Base64.NO_WRAP));
		}
		appendLine(out, "END:VCARD");
		return out.toString();
	}

	private static String phoneType(int subtype) {
		switch (subtype) {
			case 602: return "HOME,VOICE";
			case 603: return "CELL";
			case 604: return "MAIN";
			case 605: return "IPHONE";
			case 606: return "PAGER";
			case 607: return "WORK,FAX";
			case 608: return "HOME,FAX";
			case 609: return "OTHER";
			case 611: return "X-GOOGLE-VOICE";
			default: return "WORK,VOICE";
		}
	}

	private static String urlType(int subtype) {
		switch (subtype) {
			case 801: return "HOMEPAGE";
			case 803: return "HOME";
			case 804: return "OTHER";
			case 809: return "BLOG";
			case 810: return "PROFILE";
			default: return "WORK";
		}
	}

	/**
	 * The stored date ("yyyy-MM-ddT00:00:00Z", a local day) as "yyyy-MM-dd"; null when it is not
	 * a date.
	 */
	private static String toVCardDate(String value) {
		Matcher matcher = DATE_PATTERN.matcher(StringUtil.filterNull(value));
		return matcher.find() ? matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3) : null;
	}

	private static String structured(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(';');
			}
			builder.append(escape(parts[i]));
		}
		return builder.toString();
	}

	private static String escape(String text) {
		// The backslash is escaped first, otherwise the backslashes added for ';' and ',' would be
		// doubled; CRLF is replaced before a lone LF so it becomes a single \n. For example a;b
		// becomes a\;b.
		return StringUtil.filterNull(text).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
				.replace("\r\n", "\\n").replace("\n", "\\n");
	}

	/**
	 * Appends the line folded at 75 octets (a fold is CRLF and a space), never inside a character.
	 */
	private static void appendLine(StringBuilder out, String line) {
		int octets = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// ASCII counts 1 octet, chars up to U+07FF count 2 and other BMP chars 3; a surrogate
			// pair counts 4 on its high half and 0 on its low half, so a fold never falls between
			// the two halves.
			int size = c < 0x80 ? 1 : c < 0x800 ? 2
					: Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(line.charAt(i - 1)) ? 0
					: Character.isSurrogate(c) ? 4 : 3;
			if (octets + size > MAX_LINE_OCTETS) {
				out.append("\r\n ");
				// The new line starts at 1 octet for its leading space: 80 ASCII chars give 75 on
				// the first line, then a space and 5 chars.
				octets = 1;
			}
			out.append(c);
			octets += size;
		}
		out.append("\r\n");
	}

	/* ---------------------------------------------------------------- reading */

	/**
	 * One content line: "group.NAME;PARAM=a,b;FLAG:value".
	 */
	private static class Property {
		String mName;
		ArrayList<String> mTypes = new ArrayList<String>();
		/**
		 * Empty means no encoding.
		 */
		String mEncoding = "";
		/**
		 * Used only by decode, and only for quoted-printable values.
		 */
		String mCharset = "UTF-8";
		String mValue;
	}

	/**
	 * Adds the card of each vCard in text to cards, and its photo (or null) to photos.
	 */
	private static void parse(Context context, String text, ArrayList<CardModel> cards, ArrayList<byte[]> photos) {
		// card is null outside BEGIN…END, and lines there are skipped; a vCard with no END is
		// dropped when the next BEGIN replaces it or the text runs out.
		CardModel card = null;
		byte[] photo = null;
		// Counts TITLE lines in the current vCard so the n-th one lands in the n-th company field.
		int titles = 0;
		for (String line : unfold(text)) {
			Property property = parseLine(line);
			if (property == null) {
				continue;
			}
			if (property.mName.equals("BEGIN") && property.mValue.trim().equalsIgnoreCase("VCARD")) {
				card = new CardModel();
				// Every imported card gets a fresh ID; any ID in the file is not read.
				card.mID = CardModelManager.createUniqueID(10);
				photo = null;
				titles = 0;
			} else if (card == null) {
				continue;
			} else if (property.mName.equals("END") && property.mValue.trim().equalsIgnoreCase("VCARD")) {
				cards.add(card);
				// Added together with the card so photos stays parallel to cards.
				photos.add(photo);
				card = null;
			} else if (property.mName.equals("PHOTO")) {
				photo = decodePhoto(property);
			} else if (property.mName.equals("TITLE")) {
				String value = unescape(decode(property));
				ArrayList<CardFieldModel> companies = card.mNormalizedFields.get(3);
				// A TITLE that comes before its ORG creates the company field. If the list is
				// full, addField gives null and the title is dropped, though the count still
				// advances.
				CardFieldModel field = titles < companies.size() ? companies.get(titles) : addField(card, 3);
				if (field != null) {
					field.mData[6] = value;
				}
				titles++;
			} else {
				addProperty(context, card, property.mName, property.mTypes, decode(property));
			}
		}
	}

	/**
	 * Splits text into content lines, joining folded lines (a line starting with a blank, and
	 * quoted-printable soft breaks ending in '=').
	 */
	private static ArrayList<String> unfold(String text) {
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder current = null;
		boolean softBreak = false;
		// Any of CRLF, CR or LF ends a line.
		for (String raw : text.split("\r\n|\r|\n")) {
			// A line continues the previous one when that one ended in a quoted-printable soft
			// break (appended whole), or when it starts with a space or tab (that first char is
			// dropped).
			if (current != null && (softBreak || (raw.length() > 0 && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t')))) {
				current.append(softBreak ? raw : raw.substring(1));
			} else {
				if (current != null) {
					lines.add(current.toString());
				}
				current = new StringBuilder(raw);
			}
			String upper = current.toString().toUpperCase(Locale.US);
			// Quoted-printable is looked for only before the first colon, among the name and
			// parameters; with no colon that prefix is empty and no soft break is seen.
			softBreak = current.length() > 0 && current.charAt(current.length() - 1) == '='
					&& upper.substring(0, Math.max(upper.indexOf(':'), 0)).contains("QUOTED-PRINTABLE");
			if (softBreak) {
				// The trailing '=' is removed so the next line joins right after it:
				// "NOTE;QUOTED-PRINTABLE:ab=" then "cd" gives "NOTE;QUOTED-PRINTABLE:abcd".
				current.setLength(current.length() - 1);
			}
		}
		if (current != null) {
			lines.add(current.toString());
		}
		return lines;
	}

	private static Property parseLine(String line) {
		int colon = line.indexOf(':');
		// A line without a colon, or starting with one, has no name and is skipped.
		if (colon <= 0) {
			return null;
		}
		Property property = new Property();
		property.mValue = line.substring(colon + 1);
		String[] parts = line.substring(0, colon).split(";");
		String name = parts[0].toUpperCase(Locale.US);
		// A group prefix is stripped: "ITEM1.TEL" becomes "TEL".
		property.mName = name.substring(name.lastIndexOf('.') + 1).trim();
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int equals = part.indexOf('=');
			// A bare parameter, as in vCard 2.1 "TEL;CELL:", is read as a TYPE.
			String key = equals < 0 ? "TYPE" : part.substring(0, equals).toUpperCase(Locale.US);
			String value = (equals < 0 ? part : part.substring(equals + 1)).replace("\"", "");
			// Any ENCODING value, or a bare QUOTED-PRINTABLE or BASE64, becomes the encoding,
			// stored upper-case ("b" becomes "B").
			if (key.equals("ENCODING") || (equals < 0 && (value.equalsIgnoreCase("QUOTED-PRINTABLE") || value.equalsIgnoreCase("BASE64")))) {
				property.mEncoding = value.toUpperCase(Locale.US);
			} else if (key.equals("CHARSET")) {
				property.mCharset = value;
			} else if (key.equals("TYPE")) {
				// A list such as TYPE=work,voice adds WORK and VOICE.
				for (String type : value.split(",")) {
					property.mTypes.add(type.trim().toUpperCase(Locale.US));
				}
			}
		}
		return property;
	}

	/**
	 * The value with a quoted-printable encoding undone (in the property's charset).
	 */
	private static String decode(Property property) {
		// Only quoted-printable is undone here; base64 is handled for PHOTO alone, in decodePhoto.
		if (!property.mEncoding.equals("QUOTED-PRINTABLE") && !property.mEncoding.equals("QP")) {
			return property.mValue;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String value = property.mValue;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// "=" followed by two hex digits becomes one byte, so a multi-byte character written
			// as =C3=A9 is rebuilt from its bytes; any other char, a lone "=" included, is written
			// as its UTF-8 bytes.
			if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				bytes.write(encoded, 0, encoded.length);
			}
		}
		try {
			// An unsupported charset name falls back to UTF-8.
			return bytes.toString(property.mCharset);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * Base64 PHOTO data (vCard 2.1/3.0, or a 4.0 "data:" URI); null for a link or bad data.
	 */
	private static byte[] decodePhoto(Property property) {
		String value = property.mValue.trim();
		if (value.startsWith("data:")) {
			// For a data URI, everything after the first comma is taken as base64.
			value = value.substring(value.indexOf(',') + 1);
		} else if (!property.mEncoding.equals("B") && !property.mEncoding.equals("BASE64")) {
			return null;
		}
		try {
			// Malformed base64 throws IllegalArgumentException, caught below.
			return Base64.decode(value, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Splits a structured value at unescaped ';' and unescapes each part.
	 */
	private static String[] split(String value, int count) {
		String[] result = new String[count];
		ArrayList<String> parts = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// An escaped char is kept with its backslash so an escaped ';' does not split;
			// unescape removes the backslash afterwards.
			if (c == '\\' && i + 1 < value.length()) {
				current.append(c).append(value.charAt(++i));
			} else if (c == ';') {
				parts.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		parts.add(current.toString());
		for (int i = 0; i < count; i++) {
			// Missing parts are padded with "" and extra parts are ignored: "a;b" with count 5
			// gives a, b and three empty strings.
			result[i] = i < parts.size() ? unescape(parts.get(i)).trim() : "";
		}
		return result;
	}

	private static String unescape(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				// \n or \N becomes a line break and any other escaped char stands for itself; a
				// trailing lone backslash is kept.
				builder.append(next == 'n' || next == 'N' ? '\n' : next);
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * A new field appended to list ordinal, or null when the list is full.
	 */
	private static CardFieldModel addField(CardModel card, int ordinal) {
		ArrayList<CardFieldModel> list = card.mNormalizedFields.get(ordinal);
		// The cap comes from CardModelManager for this ordinal's field type; null once it is
		// reached.
		if (list.size() >= CardModelManager.getMaxNumberOfCardField(CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(ordinal))) {
			return null;
		}
		CardFieldModel field = CardModelManager.createDefaultNormalizedField(ordinal);
		// Ties the field to the card's new ID.
		field.mCardID = card.mID;
		list.add(field);
		return field;
	}

	private static void addValue(CardModel card, int ordinal, int subtype, String value) {
		value = value.trim();
		// Blank values add no field.
		if (value.length() == 0) {
			return;
		}
		CardFieldModel field = addField(card, ordinal);
		if (field != null) {
			// Subtype 0 keeps the default set by createDefaultNormalizedField.
			if (subtype != 0) {
				field.mSubtype = subtype;
			}
			field.mValue = value;
		}
	}

	private static void addProperty(Context context, CardModel card, String name, ArrayList<String> types, String value) {
		CardFieldModel field;
		switch (name) {
			case "N": {
				String[] parts = split(value, 5);
				// Reuses the first name field, so an N after FN overwrites what FN set.
				field = card.mNormalizedFields.get(0).isEmpty() ? addField(card, 0) : card.mNormalizedFields.get(0).get(0);
				field.mData[3] = parts[0];
				field.mData[1] = parts[1];
				field.mData[2] = parts[2];
				field.mData[0] = parts[3];
				field.mData[4] = parts[4];
				break;
			}
			case "FN": {
				// used only when the vCard has no N
				if (card.mNormalizedFields.get(0).isEmpty() && StringUtil.isValid(value)) {
					// The whole FN, unescaped, goes into the given-name slot.
					addField(card, 0).mData[1] = unescape(value).trim();
				}
				break;
			}
			case "X-PHONETIC-FIRST-NAME":
			case "X-PHONETIC-LAST-NAME": {
				field = card.mNormalizedFields.get(0).isEmpty() ? addField(card, 0) : card.mNormalizedFields.get(0).get(0);
				// Phonetic first goes to mData[5] and last to mData[7], the slots buildVCard
				// reads.
				field.mData[name.equals("X-PHONETIC-FIRST-NAME") ? 5 : 7] = unescape(value).trim();
				break;
			}
			case "NICKNAME":
				addValue(card, 9, 0, unescape(value));
				break;
			case "ORG": {
				String[] parts = split(value, 2);
				// a company field made by an earlier TITLE is filled first
				field = null;
				for (CardFieldModel company : card.mNormalizedFields.get(3)) {
					if (field == null && company.mData[1].length() == 0 && company.mData[4].length() == 0) {
						field = company;
					}
				}
				if (field == null) {
					field = addField(card, 3);
				}
				if (field != null) {
					field.mData[1] = parts[0];
					field.mData[4] = parts[1];
				}
				break;
			}
			case "TEL":
				// vCard 4.0 may give the number as a "tel:" URI
				addValue(card, 1, phoneSubtype(types), unescape(value).replaceFirst("^tel:", ""));
				break;
			case "EMAIL":
				// HOME gives 702, OTHER 703, any other type 701.
				addValue(card, 2, types.contains("HOME") ? 702 : types.contains("OTHER") ? 703 : 701, unescape(value));
				break;
			case "ADR": {
				String[] parts = split(value, 7);
				// An ADR with all seven parts empty adds nothing.
				if ((parts[0] + parts[1] + parts[2] + parts[3] + parts[4] + parts[5] + parts[6]).length() == 0) {
					break;
				}
				field = addField(card, 4);
				if (field != null) {
					field.mSubtype = types.contains("HOME") ? 302 : types.contains("OTHER") ? 303 : 301;
					// post office box and extended address go in front of the street
					String street = (parts[0] + " " + parts[1] + " " + parts[2]).trim().replaceAll(" +", " ");
					field.mData[0] = street;
					field.mData[1] = parts[3];
					field.mData[2] = parts[4];
					field.mData[3] = parts[5];
					field.mData[4] = parts[6];
				}
				break;
			}
			case "URL":
				addValue(card, 5, urlSubtype(types), unescape(value));
				break;
			case "IMPP": {
				String handle = unescape(value);
				int subtype = 909;
				int colon = handle.indexOf(':');
				if (colon > 0) {
					String scheme = handle.substring(0, colon).toLowerCase(Locale.US);
					handle = handle.substring(colon + 1);
					// Aligned with IM_SUBTYPES, so "ymsgr" maps to 903 and "xmpp" to 906; an
					// unknown scheme is still stripped but keeps 909.
					String[] schemes = {"skype", "msn", "ymsgr", "icq", "qq", "xmpp", "gtalk", "aim"};
					for (int i = 0; i < schemes.length; i++) {
						if (schemes[i].equals(scheme)) {
							subtype = IM_SUBTYPES[i];
						}
					}
				}
				addValue(card, 6, subtype, handle);
				break;
			}
			case "X-SKYPE-USERNAME":
				addValue(card, 6, 901, unescape(value));
				break;
			case "BDAY":
			case "X-ANNIVERSARY":
			case "ANNIVERSARY": {
				Matcher matcher = DATE_PATTERN.matcher(value.trim());
				if (matcher.find()) {
					// Stored as the day plus "T00:00:00Z", the form toVCardDate parses on export;
					// a "yyyyMMdd" input is rewritten with hyphens.
					String date = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3) + "T00:00:00Z";
					if (name.equals("BDAY")) {
						addValue(card, 7, 0, date);
					} else {
						// ANNIVERSARY and X-ANNIVERSARY both become an event of subtype 1002.
						addValue(card, 8, 1002, date);
					}
				}
				break;
			}
			case "NOTE": {
				String note = unescape(value);
				ArrayList<CardFieldModel> notes = card.mNormalizedFields.get(11);
				// All NOTE lines merge into the first note field, joined by a line break; later
				// notes failing StringUtil.isValid are skipped.
				if (notes.isEmpty()) {
					addValue(card, 11, 0, note);
				} else if (StringUtil.isValid(note)) {
					notes.get(0).mValue += "\n" + note;
				}
				break;
			}
			default:
				// Covers X-SKYPE, X-MSN and the other IM_PROPERTIES names; any other property is
				// ignored.
				for (int i = 0; i < IM_PROPERTIES.length; i++) {
					if (IM_PROPERTIES[i].equals(name)) {
						addValue(card, 6, IM_SUBTYPES[i], unescape(value));
					}
				}
				break;
		}
	}

	private static int phoneSubtype(ArrayList<String> types) {
		// The checks run in a fixed order, so TYPE=HOME,CELL gives 603, not 602; FAX comes first
		// and splits on HOME into 608 or 607. The phoneType values map back to their own codes,
		// e.g. HOME,VOICE to 602 and WORK,VOICE to 601.
		boolean home = types.contains("HOME");
		if (types.contains("FAX")) {
			return home ? 608 : 607;
		}
		if (types.contains("CELL")) {
			return 603;
		}
		if (types.contains("PAGER")) {
			return 606;
		}
		if (types.contains("IPHONE")) {
			return 605;
		}
		if (types.contains("MAIN")) {
			return 604;
		}
		if (types.contains("X-GOOGLE-VOICE")) {
			return 611;
		}
		if (home) {
			return 602;
		}
		if (types.contains("OTHER")) {
			return 609;
		}
		return 601;
	}

	private static int urlSubtype(ArrayList<String> types) {
		// WORK and any type not listed fall through to 802.
		if (types.contains("HOMEPAGE")) {
			return 801;
		}
		if (types.contains("HOME")) {
			return 803;
		}
		if (types.contains("BLOG")) {
			return 809;
		}
		if (types.contains("PROFILE")) {
			return 810;
		}
		if (types.contains("OTHER")) {
			return 804;
		}
		return 802;
	}

	private static void writeBytes(String path, byte[] bytes) {
		// Parent folders are made first; a write failure is only printed and the import goes on.
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
