package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns the recogniser's result into card fields.
 *
 * The result is text ending at the first '\0'. It holds one field per line ('\n'); a line starts
 * with the field code that the region recogniser is given for that field (U+13BB to U+13D0, in a
 * general and an English table) and the rest of the line is the field's text. An all-'\0' buffer
 * holds no field.
 */
public class ParserUtil {

	/**
	 * What the result came from and how to read it.
	 */
	public static class PARSER_PARAM implements Serializable {
		public int mUILanguage;
		// 0 camera, 1 region recognition, 2 QR code or signature text
		public int mCardType;
		// 0 front, 1 rear
		public int mCardSide;
		public boolean mIsPhoneFormat;
		public boolean mIsAddCountryCode;
		public byte mRecogLang;
		public char[] mResult;
	}

	private static final int RESULT_OK = 0;
	private static final int RESULT_NO_FIELD = -1;
	private static final int RESULT_FIELD_LIMIT = -3;

	/**
	 * Adds the fields in result to card.mNormalizedFields. Returns 0 when fields were added, -1
	 * when result is null or holds no field, and -3 when a field was dropped because its list was
	 * full (the other fields are still added).
	 */
	public static int parseKernelResult(Context context, CardModel card, char[] result, PARSER_PARAM param) {
		if (result == null) {
			return RESULT_NO_FIELD;
		}
		int end = 0;
		while (end < result.length && result[end] != '\0') {
			end++;
		}
		int source = 0;
		if (param != null && param.mCardType != 2) {
			source = param.mCardSide == 1 ? 2 : 1;
		}
		int added = 0;
		boolean limited = false;
		for (String line : new String(result, 0, end).split("\n")) {
			if (line.length() < 2) {
				continue;
			}
			String value = line.substring(1).trim();
			if (value.length() == 0) {
				continue;
			}
			int status = addField(context, card, line.charAt(0), value, source, param);
			if (status == RESULT_OK) {
				added++;
			} else if (status == RESULT_FIELD_LIMIT) {
				limited = true;
			}
		}
		if (limited) {
			return RESULT_FIELD_LIMIT;
		}
		return added > 0 ? RESULT_OK : RESULT_NO_FIELD;
	}

	/**
	 * Returns 0 when added, -3 when the list is full, -1 for an unknown code.
	 */
	private static int addField(Context context, CardModel card, char code, String value, int source, PARSER_PARAM param) {
		switch (code) {
			case '\u13bb': // name
			case '\u13c7': {
				CardFieldModel field = newField(card, 0, source);
				if (field == null) {
					return RESULT_FIELD_LIMIT;
				}
				splitName(value, field);
				return RESULT_OK;
			}
			case '\u13bd': // company
			case '\u13c9':
				return setCompanyPart(card, 1, value, source);
			case '\u13cf': // department
			case '\u13d0':
				return setCompanyPart(card, 4, value, source);
			case '\u13bc': // job title
			case '\u13c8':
				return setCompanyPart(card, 6, value, source);
			case '\u13bf': // telephone
				return addPhone(card, 601, value, source, param);
			case '\u13c2': // mobile
				return addPhone(card, 603, value, source, param);
			case '\u13c0': // fax
				return addPhone(card, 607, value, source, param);
			case '\u13c3': // e-mail
				return addValue(card, 2, value, source);
			case '\u13c5': // web
				return addValue(card, 5, value, source);
			case '\u13cb': // instant message
				return addValue(card, 6, value, source);
			case '\u13be': // address
			case '\u13ca': {
				CardFieldModel field = newField(card, 4, source);
				if (field == null) {
					return RESULT_FIELD_LIMIT;
				}
				field.mData[0] = value;
				field.mValue = value;
				return RESULT_OK;
			}
			default:
				return RESULT_NO_FIELD;
		}
	}

	/**
	 * A new default field appended to list ordinal, or null when the list is full.
	 */
	private static CardFieldModel newField(CardModel card, int ordinal, int source) {
		ArrayList<CardFieldModel> list = card.mNormalizedFields.get(ordinal);
		if (list.size() >= CardModelManager.getMaxNumberOfCardField(CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(ordinal))) {
			return null;
		}
		CardFieldModel field = CardModelManager.createDefaultNormalizedField(ordinal);
		field.mCardID = card.mID;
		field.mSource = source;
		list.add(field);
		return field;
	}

	private static int addValue(CardModel card, int ordinal, String value, int source) {
		CardFieldModel field = newField(card, ordinal, source);
		if (field == null) {
			return RESULT_FIELD_LIMIT;
		}
		field.mValue = value;
		return RESULT_OK;
	}

	private static int addPhone(CardModel card, int subtype, String value, int source, PARSER_PARAM param) {
		CardFieldModel field = newField(card, 1, source);
		if (field == null) {
			return RESULT_FIELD_LIMIT;
		}
		field.mSubtype = subtype;
		field.mValue = formatPhone(value, param);
		return RESULT_OK;
	}

	/**
	 * With mIsAddCountryCode a local number gets the country code of the device's region
	 * ("0912 345 678" in TW gives "+886912345678"); with mIsPhoneFormat the number is then written
	 * in that region's format. Numbers that can't be read stay as recognised.
	 */
	private static String formatPhone(String value, PARSER_PARAM param) {
		if (param == null) {
			return value;
		}
		String region = Locale.getDefault().getCountry();
		String number = value;
		if (param.mIsAddCountryCode) {
			String e164 = PhoneNumberUtils.formatNumberToE164(number, region);
			if (e164 != null) {
				number = e164;
			}
		}
		if (param.mIsPhoneFormat) {
			String formatted = PhoneNumberUtils.formatNumber(number, region);
			if (formatted != null) {
				number = formatted;
			}
		}
		return number;
	}

	/**
	 * Company (slot 1), department (4) and job title (6) share one company field: the part goes
	 * into the last company field while that slot is empty, else into a new field.
	 */
	private static int setCompanyPart(CardModel card, int slot, String value, int source) {
		ArrayList<CardFieldModel> list = card.mNormalizedFields.get(3);
		CardFieldModel field = list.isEmpty() ? null : list.get(list.size() - 1);
		if (field == null || StringUtil.isValid(field.mData[slot])) {
			field = newField(card, 3, source);
			if (field == null) {
				return RESULT_FIELD_LIMIT;
			}
		}
		field.mData[slot] = value;
		return RESULT_OK;
	}

	/**
	 * A name in CJK script without blanks is family name first ("王小明": last "王", first "小明");
	 * other names end with the family name ("John Smith": first "John", last "Smith").
	 */
	private static void splitName(String name, CardFieldModel field) {
		if (CardModelManager.isCJKString(name) && name.indexOf(' ') < 0) {
			field.mData[3] = name.substring(0, 1);
			field.mData[1] = name.substring(1);
			return;
		}
		int space = name.lastIndexOf(' ');
		if (space < 0) {
			field.mData[1] = name;
		} else {
			field.mData[1] = name.substring(0, space).trim();
			field.mData[3] = name.substring(space + 1);
		}
	}
}
