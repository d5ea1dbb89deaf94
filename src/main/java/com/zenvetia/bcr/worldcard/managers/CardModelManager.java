/*
 * Static helpers for business-card data: they build and order language lists for the recognition
 * engine, join name and address parts into display strings, sort, check and clean a card's fields,
 * export cards to files, and compute phonetic index keys. A card's fields travel as sixteen lists,
 * one per field type, in the order createNormalizedFields builds them.
 * getFieldTypeByNormalizedFieldsOrdinal and createDefaultNormalizedField decode that order by
 * position, and isEmptyCard, isEmptyCardText and filterEmptyOrDuplicateFields depend on it.
 * Address formatting and phonetic lookups go through the native JNISDK_ADDR and JNISDK_PHONETIC
 * calls, with the char buffers sized here. The only shared state is the pair of static language
 * lists, which are filled lazily from resources and later cleared and refilled in place.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.os.Handler;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.exchange.CSV_IO;
import com.zenvetia.bcr.worldcard.exchange.Excel_IO;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every field and method is static, so the class is used only through its name, and the two
 * language lists below are shared by all callers in the process.
 */
public class CardModelManager {
    /**
     * Recognition kernel IDs added by getSupportLangTable, in the group order that
     * initKernelSupportLanguage calls. After a full build it reads [3, 0, 2, 15, 16, 4, 5, 6, 7,
     * 12, 19, 9, 10, 23, 24, 8, 11, 17, 18, 21, 22, 14, 20, 13, 26], which is 25 entries, without
     * 1 or 25.
     */
    private static List<Integer> mSupportRecogLangTable;
    /**
     * Display names read from the language string-array resources and appended group by group in
     * the same order as the ID table. A name lines up with an ID at the same index only if each
     * resource array holds exactly as many strings as its group adds IDs.
     */
    private static List<String> mSupportRecogLangName;

    static {
        // Created empty here so the getters see size 0 and build on first use. From then on the
        // same list objects are cleared and refilled rather than replaced, so a reference a caller
        // got earlier still shows the current contents.
        CardModelManager.mSupportRecogLangTable = new ArrayList<Integer>();
        CardModelManager.mSupportRecogLangName = new ArrayList<String>();
    }

    /**
     * Builds both lists when the ID table is missing or empty, then returns the shared list
     * itself, not a copy. A later rebuild through getSupportRecogLangName with needUpdate true
     * changes the list an earlier caller is holding.
     */
    public static List<Integer> getSupportRecogLangTable(final Context context) {
        // An empty table is the only trigger here; there is no flag to force a rebuild from this
        // getter.
        if (CardModelManager.mSupportRecogLangTable == null || CardModelManager.mSupportRecogLangTable.size() <= 0) {
            initKernelSupportLanguage(context);
        }
        return CardModelManager.mSupportRecogLangTable;
    }

    /**
     * Rebuilds when the name list is missing or empty, or whenever needUpdate is true. A rebuild
     * rereads the string arrays through context.getResources(), so the names follow the resources
     * of the context passed in. Both lists are rebuilt together, so the ID table is refreshed as
     * well.
     */
    public static List<String> getSupportRecogLangName(final Context context, final boolean needUpdate) {
        if (CardModelManager.mSupportRecogLangName == null || CardModelManager.mSupportRecogLangName.size() <= 0 || needUpdate) {
            initKernelSupportLanguage(context);
        }
        return CardModelManager.mSupportRecogLangName;
    }

    /**
     * Empties both lists in place, or creates them if null, and refills them group by group. The
     * order of the calls below fixes the position of every ID and name, so reordering them
     * reorders the lists that callers receive.
     */
    private static void initKernelSupportLanguage(final Context context) {
        if (CardModelManager.mSupportRecogLangTable == null) {
            CardModelManager.mSupportRecogLangTable = new ArrayList<Integer>();
        }
        else {
            CardModelManager.mSupportRecogLangTable.clear();
        }
        if (CardModelManager.mSupportRecogLangName == null) {
            CardModelManager.mSupportRecogLangName = new ArrayList<String>();
        }
        else {
            CardModelManager.mSupportRecogLangName.clear();
        }
        // Group 0 is added first, so after a build ID 3 is element 0 of the table and the English
        // array's names come first in the name list.
        getSupportLangTable(context, 0, R.array.ENGLISH_LANGUAGE_ARRAY);

        VersionManager.getAppVersion(context);

        // The other groups follow in this order. Group 1 adds two IDs (0 and 2), group 3 adds six,
        // groups 4 and 5 add four each, group 6 adds two, and groups 9, 10, 7, 8, 11 and 13 add
        // one each.
        getSupportLangTable(context, 1, R.array.TRADCHINESE_LANGUAGE_ARRAY);
        getSupportLangTable(context, 9, R.array.JAPAN_LANGUAGE_ARRAY);
        getSupportLangTable(context, 10, R.array.KOREAN_LANGUAGE_ARRAY);
        getSupportLangTable(context, 3, R.array.WESTEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 4, R.array.EASTEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 5, R.array.NORTHEUP_LANGUAGE_ARRAY);
        getSupportLangTable(context, 6, R.array.AME_LANGUAGE_ARRAY);
        getSupportLangTable(context, 7, R.array.RUSSIA_LANGUAGE_ARRAY);
        getSupportLangTable(context, 8, R.array.GREEK_LANGUAGE_ARRAY);
        getSupportLangTable(context, 11, R.array.TURKEY_LANGUAGE_ARRAY);
        getSupportLangTable(context, 13, R.array.THAI_LANGUAGE_ARRAY);
    }

    /**
     * Appends every string of the given resource array to the name list, then appends the fixed
     * kernel IDs of languageGroup to the ID table. An unlisted group adds names but no IDs. Both
     * lists must already exist, which initKernelSupportLanguage ensures before the first call.
     */
    private static void getSupportLangTable(final Context context, final int languageGroup, final int arrayResID) {
        // The number of names comes from the resource array and has nothing to do with the number
        // of IDs the switch adds below.
        for (final String name : context.getResources().getStringArray(arrayResID)) {
            CardModelManager.mSupportRecogLangName.add(name);
        }
        // Group numbers are not kernel IDs: group 9 adds ID 15, group 11 adds 13 and group 13 adds
        // 26. Within a group the IDs are added in the order listed.
        switch (languageGroup) {
            case 0: {
                CardModelManager.mSupportRecogLangTable.add(3);
                break;
            }
            case 1: {
                CardModelManager.mSupportRecogLangTable.add(0);
                CardModelManager.mSupportRecogLangTable.add(2);
                break;
            }
            case 3: {
                CardModelManager.mSupportRecogLangTable.add(4);
                CardModelManager.mSupportRecogLangTable.add(5);
                CardModelManager.mSupportRecogLangTable.add(6);
                CardModelManager.mSupportRecogLangTable.add(7);
                CardModelManager.mSupportRecogLangTable.add(12);
                CardModelManager.mSupportRecogLangTable.add(19);
                break;
            }
            case 4: {
                CardModelManager.mSupportRecogLangTable.add(9);
                CardModelManager.mSupportRecogLangTable.add(10);
                CardModelManager.mSupportRecogLangTable.add(23);
                CardModelManager.mSupportRecogLangTable.add(24);
                break;
            }
            case 5: {
                CardModelManager.mSupportRecogLangTable.add(8);
                CardModelManager.mSupportRecogLangTable.add(11);
                CardModelManager.mSupportRecogLangTable.add(17);
                CardModelManager.mSupportRecogLangTable.add(18);
                break;
            }
            case 6: {
                CardModelManager.mSupportRecogLangTable.add(21);
                CardModelManager.mSupportRecogLangTable.add(22);
                break;
            }
            case 7: {
                CardModelManager.mSupportRecogLangTable.add(14);
                break;
            }
            case 8: {
                CardModelManager.mSupportRecogLangTable.add(20);
                break;
            }
            case 9: {
                CardModelManager.mSupportRecogLangTable.add(15);
                break;
            }
            case 10: {
                CardModelManager.mSupportRecogLangTable.add(16);
                break;
            }
            case 11: {
                CardModelManager.mSupportRecogLangTable.add(13);
                break;
            }
            case 12: {
                CardModelManager.mSupportRecogLangTable.add(25);
                break;
            }
            case 13: {
                CardModelManager.mSupportRecogLangTable.add(26);
                break;
            }
            default: {}
        }
    }

    /**
     * Looks only at the first character, so "王 Smith" counts as CJK and "Smith 王" does not. The
     * ranges cover the Unicode CJK ideograph blocks (Extension A, the main block and the
     * compatibility ideographs), half-width katakana and Hangul, Bopomofo, hiragana and katakana
     * with their phonetic extensions, and Hangul syllables and jamo. Text rejected by
     * StringUtil.isValid returns false before any char is read.
     */
    public static boolean isCJKString(final String text) {
        if (!StringUtil.isValid(text)) {
            return false;
        }
        final char firstChar = text.charAt(0);
        return (firstChar >= '\u3400' && firstChar <= '\u4db5') || (firstChar >= '\u4e00' && firstChar <= '\u9fbb') || (firstChar >= '\uf900' && firstChar <= '\ufa2d') || (firstChar >= '\ufa30' && firstChar <= '\ufa6a') || (firstChar >= '\ufa70' && firstChar <= '\ufad9') || (firstChar >= '\uff66' && firstChar <= '\uff9d') || (firstChar >= '\uffa1' && firstChar <= '\uffdc') || (firstChar >= '\u3100' && firstChar <= '\u312f') || (firstChar >= '\u3040' && firstChar <= '\u30ff') || (firstChar >= '\u31f0' && firstChar <= '\u31ff') || (firstChar >= '\uac00' && firstChar <= '\ud7af') || (firstChar >= '\u1100' && firstChar <= '\u11ff') || (firstChar >= '\u3130' && firstChar <= '\u318f');
    }

    /**
     * Returns true only when none of the three parts begins with a CJK character. One CJK first
     * character in any part makes the whole name non-western, which drops the separating space in
     * getCombinedFullName and selects the eastern order preference in its four-argument overload.
     */
    public static boolean isWesternName(final Context context, final String firstName, final String middleName, final String lastName) {
        return !isCJKString(firstName) && !isCJKString(middleName) && !isCJKString(lastName);
    }

    /**
     * Joins a first name and a middle name. With no first name the middle name alone, or "" when
     * it is also absent, is returned. A CJK first name is prefixed by the middle name with no
     * space, so middle "小" and first "明" give "小明". Any other first name comes first, followed by
     * a space and the middle name, so "John" and "Paul" give "John Paul"; without a valid middle
     * name the first name comes back alone.
     */
    public static String getCombinedFirstName(final String firstName, String middleName) {
        if (firstName == null || firstName.length() <= 0) {
            return (middleName != null && middleName.length() > 0) ? middleName : "";
        }
        // The CJK test uses only the first name's first char; the middle name's script does not
        // affect which branch runs.
        if (isCJKString(firstName)) {
            if (!StringUtil.isValid(middleName)) {
                middleName = "";
            }
            return StringUtil.isValid(firstName) ? (middleName + firstName) : middleName;
        }
        String combined = "";
        if (StringUtil.isValid(firstName)) {
            combined += firstName;
        }
        // The space is added only when the middle name is valid, so "John" with a blank middle
        // name stays "John" with no trailing space.
        if (StringUtil.isValid(middleName)) {
            combined = combined + " " + middleName;
        }
        return combined;
    }

    /**
     * Picks the name order from the western or the eastern preference held by
     * AppPreferenceManager, according to isWesternName, and passes it on to the five-argument
     * overload.
     */
    public static String getCombinedFullName(final Context context, final String firstName, final String middleName, final String lastName) {
        return getCombinedFullName(context, firstName, middleName, lastName, isWesternName(context, firstName, middleName, lastName) ? AppPreferenceManager.getInstance().getWesternNameOrder(context) : AppPreferenceManager.getInstance().getEasternNameOrder(context));
    }

    /**
     * Order 0 puts the combined first name before the last name; any other value puts the last
     * name first. A single space separates the two only for western names. For example "John", "",
     * "Smith" gives "John Smith" with order 0 and "Smith John" with order 1, while first "明" and
     * last "王" give "王明" with order 1. Missing parts are skipped, so a lone part has no space
     * around it.
     */
    public static String getCombinedFullName(final Context context, final String firstName, final String middleName, final String lastName, final int nameOrder) {
        final boolean westernName = isWesternName(context, firstName, middleName, lastName);
        final String combinedFirstName = getCombinedFirstName(firstName, middleName);
        String fullName = "";
        if (nameOrder == 0) {
            if (StringUtil.isValid(combinedFirstName)) {
                fullName += combinedFirstName;
            }
            if (StringUtil.isValid(lastName)) {
                // The space depends on fullName already holding text, so a missing first name
                // leaves the last name without a leading space.
                if (StringUtil.isValid(fullName) && westernName) {
                    fullName += " ";
                }
                fullName += lastName;
            }
        }
        else {
            if (StringUtil.isValid(lastName)) {
                fullName += lastName;
            }
            if (StringUtil.isValid(combinedFirstName)) {
                if (StringUtil.isValid(fullName) && westernName) {
                    fullName += " ";
                }
                fullName += combinedFirstName;
            }
        }
        return fullName;
    }

    /**
     * Maps a field type to its localized label. Types 2 and 100 share the company label, and a
     * type with no case, such as 12, 101, 102 or 103, yields "".
     */
    public static String getCardFieldTypeString(final Context context, final int type) {
        switch (type) {
            case 1: {
                return context.getResources().getString(R.string.Com_FieldType_Name);
            }
            case 2: {
                return context.getResources().getString(R.string.Com_FieldType_Company);
            }
            case 14: {
                return context.getResources().getString(R.string.Com_FieldType_CompanyRegistrationNumber);
            }
            case 100: {
                return context.getResources().getString(R.string.Com_FieldType_Company);
            }
            case 3: {
                return context.getResources().getString(R.string.Com_FieldType_Address);
            }
            case 6: {
                return context.getResources().getString(R.string.Com_FieldType_Phone);
            }
            case 7: {
                return context.getResources().getString(R.string.Com_FieldType_Email);
            }
            case 8: {
                return context.getResources().getString(R.string.Com_FieldType_Web);
            }
            case 9: {
                return context.getResources().getString(R.string.Com_FieldType_InstantMessage);
            }
            case 10: {
                return context.getResources().getString(R.string.Com_FieldType_Date);
            }
            case 104: {
                return context.getResources().getString(R.string.Com_FieldType_Birthday);
            }
            case 105: {
                return context.getResources().getString(R.string.Com_FieldType_Nickname);
            }
            case 11: {
                return context.getResources().getString(R.string.Com_FieldType_Note);
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Subtype codes are the type times 100 plus a small number, such as 601 to 611 under type 6
     * and 1002 under type 10. A subtype is resolved only under its own type, so type 6 with
     * subtype 301 gives "". Unlisted pairs, such as 610 or 1001, and every type not handled here
     * also give "".
     */
    public static String getCardFieldSubTypeString(final Context context, final int type, final int subtype) {
        switch (type) {
            case 3: {
                switch (subtype) {
                    case 301: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Work);
                    }
                    case 302: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Home);
                    }
                    case 303: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 6: {
                switch (subtype) {
                    case 601: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Work);
                    }
                    case 602: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Home);
                    }
                    case 603: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Mobile);
                    }
                    case 604: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Main);
                    }
                    case 605: {
                        return context.getResources().getString(R.string.Com_FieldSubType_IPhone);
                    }
                    case 606: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Pager);
                    }
                    case 607: {
                        return context.getResources().getString(R.string.Com_FieldSubType_WorkFax);
                    }
                    case 608: {
                        return context.getResources().getString(R.string.Com_FieldSubType_HomeFax);
                    }
                    case 609: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    case 611: {
                        return context.getResources().getString(R.string.Com_FieldSubType_GoogleVoice);
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 9: {
                switch (subtype) {
                    case 901: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Skype);
                    }
                    case 902: {
                        return context.getResources().getString(R.string.Com_FieldSubType_MSN);
                    }
                    case 903: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Yahoo);
                    }
                    case 904: {
                        return context.getResources().getString(R.string.Com_FieldSubType_ICQ);
                    }
                    case 905: {
                        return context.getResources().getString(R.string.Com_FieldSubType_QQ);
                    }
                    case 906: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Jabber);
                    }
                    case 907: {
                        return context.getResources().getString(R.string.Com_FieldSubType_GoogleTalk);
                    }
                    case 908: {
                        return context.getResources().getString(R.string.Com_FieldSubType_AIM);
                    }
                    case 909: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 7: {
                switch (subtype) {
                    case 701: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Work);
                    }
                    case 702: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Home);
                    }
                    case 703: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    default: {
                        return "";
                    }
                }
            }
            // Web subtypes are not in label order: 804 is the Other label, while 809 and 810 are
            // Blog and Profile, and 805 to 808 have no label.
            case 8: {
                switch (subtype) {
                    case 801: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Homepage);
                    }
                    case 802: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Work);
                    }
                    case 803: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Home);
                    }
                    case 809: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Blog);
                    }
                    case 810: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Profile);
                    }
                    case 804: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 10: {
                switch (subtype) {
                    case 1002: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Anniversary);
                    }
                    case 1003: {
                        return context.getResources().getString(R.string.Com_FieldSubType_Other);
                    }
                    default: {
                        return "";
                    }
                }
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Labels one slot of a field's mData array by its index. Name fields use slots 0 to 5 and 7,
     * so slot 6 yields ""; addresses use slots 0 to 5; companies (type 100) use slots 1, 2, 4 and
     * 6. These are the same slots isEmptyField and filterEmptyOrDuplicateFields read, and
     * countryCode matters only for address slots 1 and 2.
     */
    public static String getCardFieldDataString(final Context context, final int type, final int dataIndex, final String countryCode) {
        switch (type) {
            case 1: {
                switch (dataIndex) {
                    case 0: {
                        return context.getResources().getString(R.string.Com_FieldData_PrefixName);
                    }
                    case 1: {
                        return context.getResources().getString(R.string.Com_FieldData_FirstName);
                    }
                    case 2: {
                        return context.getResources().getString(R.string.Com_FieldData_MiddleName);
                    }
                    case 3: {
                        return context.getResources().getString(R.string.Com_FieldData_LastName);
                    }
                    case 4: {
                        return context.getResources().getString(R.string.Com_FieldData_SuffixName);
                    }
                    case 5: {
                        return context.getResources().getString(R.string.Com_FieldData_FirstPhoneticName);
                    }
                    case 7: {
                        return context.getResources().getString(R.string.Com_FieldData_LastPhoneticName);
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 3: {
                switch (dataIndex) {
                    case 0: {
                        return context.getResources().getString(R.string.Com_FieldData_Street);
                    }
                    case 1: {
                        // Taiwan and Japan get their own resource for slot 1. The comparison
                        // ignores case, so "tw" and "TW" both match, and an invalid or other code
                        // falls through to the generic City label.
                        if (StringUtil.isValid(countryCode) && countryCode.equalsIgnoreCase(Locale.TAIWAN.getCountry())) {
                            return context.getResources().getString(R.string.Com_FieldData_TownshipOrDistrict_Taiwan);
                        }
                        if (StringUtil.isValid(countryCode) && countryCode.equalsIgnoreCase(Locale.JAPAN.getCountry())) {
                            return context.getResources().getString(R.string.Com_FieldData_CountyOrCity_Japan);
                        }
                        return context.getResources().getString(R.string.Com_FieldData_City);
                    }
                    case 2: {
                        // Slot 2 follows the same country test as slot 1, with a separate Taiwan
                        // resource and a separate Japan resource, and the province or state label
                        // for everything else.
                        if (StringUtil.isValid(countryCode) && countryCode.equalsIgnoreCase(Locale.TAIWAN.getCountry())) {
                            return context.getResources().getString(R.string.Com_FieldData_CountyOrCity_Taiwan);
                        }
                        if (StringUtil.isValid(countryCode) && countryCode.equalsIgnoreCase(Locale.JAPAN.getCountry())) {
                            return context.getResources().getString(R.string.Com_FieldData_Prefecture_Japan);
                        }
                        return context.getResources().getString(R.string.Com_FieldData_ProvinceOrState);
                    }
                    case 3: {
                        return context.getResources().getString(R.string.Com_FieldData_PostalCode);
                    }
                    case 4: {
                        return context.getResources().getString(R.string.Com_FieldData_Country);
                    }
                    case 5: {
                        return context.getResources().getString(R.string.Com_FieldData_CountryCode);
                    }
                    default: {
                        return "";
                    }
                }
            }
            // Company labels are keyed by type 100 only; type 2, which has a type label, has no
            // slot labels here and returns "".
            case 100: {
                switch (dataIndex) {
                    case 1: {
                        return context.getResources().getString(R.string.Com_FieldData_CompanyName);
                    }
                    case 2: {
                        return context.getResources().getString(R.string.Com_FieldData_CompanyPhoneticName);
                    }
                    case 4: {
                        return context.getResources().getString(R.string.Com_FieldData_Department);
                    }
                    case 6: {
                        return context.getResources().getString(R.string.Com_FieldData_JobTitle);
                    }
                    default: {
                        return "";
                    }
                }
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Creates an empty field for a normalized-group ordinal with the same type
     * getFieldTypeByNormalizedFieldsOrdinal returns for that ordinal, so ordinal 1 yields type 6
     * with subtype 601. Multi-slot types (name, company, address) get value type 4, birthday and
     * date get 3, and every other listed type gets 1. An ordinal outside 0 to 15 returns the model
     * exactly as its constructor left it.
     */
    public static CardFieldModel createDefaultNormalizedField(final int ordinal) {
        final CardFieldModel cardFieldModel = new CardFieldModel();
        switch (ordinal) {
            case 0: {
                cardFieldModel.mType = 1;
                cardFieldModel.mValueType = 4;
                break;
            }
            case 1: {
                cardFieldModel.mType = 6;
                // The default subtypes set here are 601, 701, 301, 802, 901 and 1002. The web
                // default is 802, the Work label, rather than 801.
                cardFieldModel.mSubtype = 601;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 2: {
                cardFieldModel.mType = 7;
                cardFieldModel.mSubtype = 701;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 3: {
                cardFieldModel.mType = 100;
                cardFieldModel.mValueType = 4;
                break;
            }
            case 4: {
                cardFieldModel.mType = 3;
                cardFieldModel.mSubtype = 301;
                cardFieldModel.mValueType = 4;
                break;
            }
            case 5: {
                cardFieldModel.mType = 8;
                cardFieldModel.mSubtype = 802;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 6: {
                cardFieldModel.mType = 9;
                cardFieldModel.mSubtype = 901;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 7: {
                cardFieldModel.mType = 104;
                cardFieldModel.mValueType = 3;
                break;
            }
            case 8: {
                cardFieldModel.mType = 10;
                cardFieldModel.mSubtype = 1002;
                cardFieldModel.mValueType = 3;
                break;
            }
            case 9: {
                cardFieldModel.mType = 105;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 10: {
                cardFieldModel.mType = 14;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 11: {
                cardFieldModel.mType = 11;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 12: {
                cardFieldModel.mType = 101;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 13: {
                cardFieldModel.mType = 103;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 14: {
                cardFieldModel.mType = 12;
                cardFieldModel.mValueType = 1;
                break;
            }
            case 15: {
                cardFieldModel.mType = 102;
                cardFieldModel.mValueType = 1;
                break;
            }
        }
        return cardFieldModel;
    }

    /**
     * Splits a flat field list into 16 lists, one per type, returned in the position order of
     * getFieldTypeByNormalizedFieldsOrdinal. Fields keep their input order, except that each main
     * field is inserted at the front of its list, so a later main field ends up ahead of an
     * earlier one: type-6 fields A (main), B, C (main) become [C, A, B]. A field whose type is not
     * one of the sixteen, such as 2, is dropped. All 16 lists are returned, empty or not.
     */
    public static ArrayList<ArrayList<CardFieldModel>> createNormalizedFields(final ArrayList<CardFieldModel> fields) {
        final ArrayList<ArrayList<CardFieldModel>> normalizedFields = new ArrayList<ArrayList<CardFieldModel>>();
        final ArrayList<CardFieldModel> nameFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> phoneFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> emailFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> companyFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> registrationNumberFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> addressFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> webFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> instantMessageFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> birthdayFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> dateFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> nicknameFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> noteFields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> type101Fields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> type103Fields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> type12Fields = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> type102Fields = new ArrayList<CardFieldModel>();
        for (final CardFieldModel cardFieldModel : fields) {
            // main fields are placed first in their group
            switch (cardFieldModel.mType) {
                case 1: {
                    // Inserting at index 0 rather than appending is what moves a main field to the
                    // front; it also reverses the relative order of several main fields in the
                    // same list.
                    if (cardFieldModel.mIsMain) {
                        nameFields.add(0, cardFieldModel);
                        continue;
                    }
                    nameFields.add(cardFieldModel);
                    continue;
                }
                case 6: {
                    if (cardFieldModel.mIsMain) {
                        phoneFields.add(0, cardFieldModel);
                        continue;
                    }
                    phoneFields.add(cardFieldModel);
                    continue;
                }
                case 7: {
                    if (cardFieldModel.mIsMain) {
                        emailFields.add(0, cardFieldModel);
                        continue;
                    }
                    emailFields.add(cardFieldModel);
                    continue;
                }
                case 100: {
                    if (cardFieldModel.mIsMain) {
                        companyFields.add(0, cardFieldModel);
                        continue;
                    }
                    companyFields.add(cardFieldModel);
                    continue;
                }
                case 14: {
                    if (cardFieldModel.mIsMain) {
                        registrationNumberFields.add(0, cardFieldModel);
                        continue;
                    }
                    registrationNumberFields.add(cardFieldModel);
                    continue;
                }
                case 3: {
                    if (cardFieldModel.mIsMain) {
                        addressFields.add(0, cardFieldModel);
                        continue;
                    }
                    addressFields.add(cardFieldModel);
                    continue;
                }
                case 8: {
                    if (cardFieldModel.mIsMain) {
                        webFields.add(0, cardFieldModel);
                        continue;
                    }
                    webFields.add(cardFieldModel);
                    continue;
                }
                case 9: {
                    if (cardFieldModel.mIsMain) {
                        instantMessageFields.add(0, cardFieldModel);
                        continue;
                    }
                    instantMessageFields.add(cardFieldModel);
                    continue;
                }
                case 104: {
                    if (cardFieldModel.mIsMain) {
                        birthdayFields.add(0, cardFieldModel);
                        continue;
                    }
                    birthdayFields.add(cardFieldModel);
                    continue;
                }
                case 10: {
                    if (cardFieldModel.mIsMain) {
                        dateFields.add(0, cardFieldModel);
                        continue;
                    }
                    dateFields.add(cardFieldModel);
                    continue;
                }
                case 105: {
                    if (cardFieldModel.mIsMain) {
                        nicknameFields.add(0, cardFieldModel);
                        continue;
                    }
                    nicknameFields.add(cardFieldModel);
                    continue;
                }
                case 11: {
                    if (cardFieldModel.mIsMain) {
                        noteFields.add(0, cardFieldModel);
                        continue;
                    }
                    noteFields.add(cardFieldModel);
                    continue;
                }
                case 101: {
                    if (cardFieldModel.mIsMain) {
                        type101Fields.add(0, cardFieldModel);
                        continue;
                    }
                    type101Fields.add(cardFieldModel);
                    continue;
                }
                case 103: {
                    if (cardFieldModel.mIsMain) {
                        type103Fields.add(0, cardFieldModel);
                        continue;
                    }
                    type103Fields.add(cardFieldModel);
                    continue;
                }
                case 12: {
                    if (cardFieldModel.mIsMain) {
                        type12Fields.add(0, cardFieldModel);
                        continue;
                    }
                    type12Fields.add(cardFieldModel);
                    continue;
                }
                case 102: {
                    if (cardFieldModel.mIsMain) {
                        type102Fields.add(0, cardFieldModel);
                        continue;
                    }
                    type102Fields.add(cardFieldModel);
                    continue;
                }
            }
        }
        // the order matches getFieldTypeByNormalizedFieldsOrdinal
        normalizedFields.add(nameFields);
        // Registration numbers (type 14) go to index 10, after nicknames, though their list is
        // declared fifth above. createDefaultNormalizedField, isEmptyCard and
        // filterEmptyOrDuplicateFields all read types by this position, so these add calls must
        // stay in step with getFieldTypeByNormalizedFieldsOrdinal.
        normalizedFields.add(phoneFields);
        normalizedFields.add(emailFields);
        normalizedFields.add(companyFields);
        normalizedFields.add(addressFields);
        normalizedFields.add(webFields);
        normalizedFields.add(instantMessageFields);
        normalizedFields.add(birthdayFields);
        normalizedFields.add(dateFields);
        normalizedFields.add(nicknameFields);
        normalizedFields.add(registrationNumberFields);
        normalizedFields.add(noteFields);
        normalizedFields.add(type101Fields);
        normalizedFields.add(type103Fields);
        normalizedFields.add(type12Fields);
        normalizedFields.add(type102Fields);
        return normalizedFields;
    }

    /**
     * Turns a value from 0 to 15 into a lower-case hex digit. 0 to 9 add 48 to reach '0' to '9',
     * and 10 to 15 map to 'a' to 'f', since 10 + 97 - 10 is 97, the code of 'a'. The only caller
     * masks its argument to four bits first.
     */
    private static char toHexChar(final int value) {
        if (value >= 0 && value <= 9) {
            return (char)(value + 48);
        }
        return (char)(value + 97 - 10);
    }

    /**
     * Produces two hex digits per byte, high nibble first. The byte is sign-extended to int before
     * the unsigned shift, but masking with 0xF keeps only bits 4 to 7, so -1 gives "ff" and 0x3C
     * gives "3c".
     */
    private static String convertByteToHex(final byte value) {
        return new StringBuffer().append(toHexChar(value >>> 4 & 0xF)).append(toHexChar(value & 0xF)).toString();
    }

    /**
     * Fills ten bytes, two from the current time, six from SecureRandom and two from a sum of the
     * first length - 2 bytes, then hex-encodes the first length bytes, so length 10 gives 20 hex
     * digits. length must not exceed 10, or the loops read past the array. For length below 10 the
     * output stops before bytes 8 and 9, so the checksum bytes do not appear in it.
     */
    public static String createUniqueID(final int length) {
        final Date date = new Date();
        final long time = date.getTime();
        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.setSeed(date.getTime());
        final byte[] bytes = new byte[10];
        // Each remainder lies between -254 and 254, and the byte cast keeps its low eight bits, so
        // 200 becomes -56, which convertByteToHex prints as "c8".
        bytes[0] = (byte)((time >> 8) % 255L);
        bytes[1] = (byte)(time % 255L);
        bytes[2] = (byte)(secureRandom.nextLong() % 255L);
        bytes[3] = (byte)(secureRandom.nextLong() % 255L);
        bytes[4] = (byte)(secureRandom.nextLong() % 255L);
        bytes[5] = (byte)(secureRandom.nextLong() % 255L);
        bytes[6] = (byte)(secureRandom.nextLong() % 255L);
        bytes[7] = (byte)(secureRandom.nextLong() % 255L);
        // the last two bytes hold a checksum of the preceding ones
        int checksum = 0;
        // Sums signed byte values, so the total can be negative; with length 10 it covers bytes 0
        // to 7.
        for (int j = 0; j < length - 2; ++j) {
            checksum += bytes[j];
        }
        // The high checksum byte comes from checksum >> 8 and the low one from checksum % 255,
        // each wrapped into a byte by the cast.
        bytes[8] = (byte)((checksum >> 8) % 255);
        bytes[9] = (byte)(checksum % 255);
        String id = "";
        for (int k = 0; k < length; ++k) {
            id += convertByteToHex(bytes[k]);
        }
        return id;
    }

    /**
     * Orders all 27 recognition kernel IDs, 0 to 26, for the locale that getLocalLanguageKernelID
     * reads from the context. The local ID comes first and the others follow a fixed preference
     * order. Local IDs without their own branch, such as 3, 14, 11 or 26, get the default list,
     * which starts with 3. Each branch lists every ID from 0 to 26 exactly once, in a different
     * order.
     */
    public static ArrayList<Byte> getRecognitionLanguageKernelIDsFromAppVersion(final Context context) {
        final ArrayList<Byte> list = new ArrayList<Byte>();
        switch (getLocalLanguageKernelID(context)) {
            case 7: {
                list.add((byte)7);
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 6: {
                list.add((byte)6);
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 5: {
                list.add((byte)5);
                list.add((byte)3);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 4: {
                list.add((byte)4);
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 19: {
                list.add((byte)19);
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 12: {
                list.add((byte)12);
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            // For local IDs 2 and 0 the IDs 0, 1 and 2 come before 3, and 15 and 16 follow
            // straight after 3, ahead of 5, 4, 6 and 7.
            case 2: {
                list.add((byte)2);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)3);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 0: {
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)3);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            // For local IDs 15 and 16, ID 3 comes second, then 0, 1 and 2, then the other of 15
            // and 16, and the rest in the shared order.
            case 15: {
                list.add((byte)15);
                list.add((byte)3);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)16);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            case 16: {
                list.add((byte)16);
                list.add((byte)3);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
            // This default list is also the tail that the other branches share from 5 or 22
            // onward, with their own leading IDs moved to the front.
            default: {
                list.add((byte)3);
                list.add((byte)5);
                list.add((byte)4);
                list.add((byte)6);
                list.add((byte)7);
                list.add((byte)22);
                list.add((byte)19);
                list.add((byte)21);
                list.add((byte)12);
                list.add((byte)0);
                list.add((byte)1);
                list.add((byte)2);
                list.add((byte)15);
                list.add((byte)16);
                list.add((byte)10);
                list.add((byte)9);
                list.add((byte)23);
                list.add((byte)24);
                list.add((byte)14);
                list.add((byte)13);
                list.add((byte)17);
                list.add((byte)18);
                list.add((byte)20);
                list.add((byte)11);
                list.add((byte)8);
                list.add((byte)25);
                list.add((byte)26);
                break;
            }
        }
        return list;
    }

    /**
     * Maps each kernel ID through getResIDFromKernelID in list order, so the result lines up index
     * for index with the input. An ID outside 0 to 26 yields 0 at its position rather than being
     * skipped.
     */
    public static ArrayList<Integer> getRecognitionLanguageResIDsFromLanguageKernelIDs(final ArrayList<Byte> list) {
        final ArrayList<Integer> resIDs = new ArrayList<Integer>();
        final Iterator<Byte> iterator = list.iterator();
        while (iterator.hasNext()) {
            resIDs.add(getResIDFromKernelID(iterator.next()));
        }
        return resIDs;
    }

    /**
     * Returns the string resource that names a kernel ID. Each of the 27 IDs from 0 to 26 has a
     * case, and any other value returns 0, which Android never assigns as a resource ID.
     */
    public static int getResIDFromKernelID(final Byte kernelID) {
        switch (kernelID) {
            case 0: {
                return R.string.Lang_B5;
            }
            case 1: {
                return R.string.Lang_HK;
            }
            case 2: {
                return R.string.Lang_GB;
            }
            case 3: {
                return R.string.Lang_EN;
            }
            case 22: {
                return R.string.Lang_MX;
            }
            case 21: {
                return R.string.Lang_BR;
            }
            case 5: {
                return R.string.Lang_FR;
            }
            case 4: {
                return R.string.Lang_DE;
            }
            case 6: {
                return R.string.Lang_IT;
            }
            case 15: {
                return R.string.Lang_JP;
            }
            case 16: {
                return R.string.Lang_KS;
            }
            case 10: {
                return R.string.Lang_PL;
            }
            case 7: {
                return R.string.Lang_ES;
            }
            case 19: {
                return R.string.Lang_PT;
            }
            case 14: {
                return R.string.Lang_RU;
            }
            case 12: {
                return R.string.Lang_NL;
            }
            case 17: {
                return R.string.Lang_DK;
            }
            case 18: {
                return R.string.Lang_FI;
            }
            case 8: {
                return R.string.Lang_NO;
            }
            case 9: {
                return R.string.Lang_HU;
            }
            case 11: {
                return R.string.Lang_SE;
            }
            case 13: {
                return R.string.Lang_TR;
            }
            case 20: {
                return R.string.Lang_GR;
            }
            case 23: {
                return R.string.Lang_CZ;
            }
            case 24: {
                return R.string.Lang_SK;
            }
            case 26: {
                return R.string.Lang_TH;
            }
            case 25: {
                return R.string.Lang_AR;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Reads language and country from the context's resource configuration, not from
     * Locale.getDefault(). Any Chinese locale returns 0 unless its country is CN, which returns 2,
     * so zh-TW and zh-HK both return 0. English, "uk", "gb" and any language not listed return 3;
     * a "ko" locale returns 16 and "hu" returns 3. All comparisons ignore case and the first match
     * wins.
     */
    public static int getLocalLanguageKernelID(final Context context) {
        final String country = context.getResources().getConfiguration().locale.getCountry();
        final String language = context.getResources().getConfiguration().locale.getLanguage();
        // Locale.CHINESE.getLanguage() is "zh" and Locale.PRC.getCountry() is "CN"; the country is
        // consulted only for Chinese.
        if (language.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0) {
            if (country.compareToIgnoreCase(Locale.PRC.getCountry()) == 0) {
                return 2;
            }
            return 0;
        }
        else {
            if (language.compareToIgnoreCase(Locale.ENGLISH.getLanguage()) == 0) {
                return 3;
            }
            if (language.compareToIgnoreCase(Locale.FRENCH.getLanguage()) == 0) {
                return 5;
            }
            if (language.compareToIgnoreCase(Locale.GERMAN.getLanguage()) == 0) {
                return 4;
            }
            if (language.compareToIgnoreCase(Locale.JAPANESE.getLanguage()) == 0) {
                return 15;
            }
            if (language.compareToIgnoreCase(Locale.KOREAN.getLanguage()) == 0) {
                return 16;
            }
            if (language.compareToIgnoreCase(Locale.ITALIAN.getLanguage()) == 0) {
                return 6;
            }
            if (language.compareToIgnoreCase("pt") == 0) {
                return 19;
            }
            if (language.compareToIgnoreCase("ru") == 0) {
                return 14;
            }
            if (language.compareToIgnoreCase("es") == 0) {
                return 7;
            }
            if (language.compareToIgnoreCase("sv") == 0) {
                return 11;
            }
            if (language.compareToIgnoreCase("nl") == 0) {
                return 12;
            }
            if (language.compareToIgnoreCase("da") == 0) {
                return 17;
            }
            if (language.compareToIgnoreCase("fi") == 0) {
                return 18;
            }
            if (language.compareToIgnoreCase("no") == 0) {
                return 8;
            }
            if (language.compareToIgnoreCase("pl") == 0) {
                return 10;
            }
            if (language.compareToIgnoreCase("tr") == 0) {
                return 13;
            }
            if (language.compareToIgnoreCase("uk") == 0 || language.compareToIgnoreCase("gb") == 0) {
                return 3;
            }
            if (language.compareToIgnoreCase("ar") == 0) {
                return 25;
            }
            if (language.compareToIgnoreCase("th") == 0) {
                return 26;
            }
            return 3;
        }
    }

    /**
     * Chooses the localized country-name array for a kernel ID. IDs 0 and 1 share one table, 2 has
     * its own, and 25 and every ID without a case use the UNITED_STATES table. The chosen list
     * must line up index for index with ADDRESS_COUNTRY_CODE_TABLE, because getCountryNameByCode
     * reads both at the same index.
     */
    private static ArrayList<String> getAllCountryNameTable(final Context context, final int kernelID) {
        ArrayList<String> list;
        switch (kernelID) {
            // Placing default first does not change matching; it runs only when no case matches,
            // which includes 3, 14 and 26.
            default: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 4: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.GERMAN_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 19: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.PORTUGUESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 12: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.DUTCH_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 7: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.SPANISH_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 6: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.ITALY_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 5: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.FRANCE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 16: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.KOREAN_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 15: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.JAPANESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 25: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 0:
            case 1: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.TRADITIONAL_CHINESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
            case 2: {
                list = new ArrayList<String>();
                Collections.addAll(list, context.getResources().getStringArray(R.array.SIMPLIFIED_CHINESE_ADDRESS_COUNTRY_STRING_TABLE));
                break;
            }
        }
        return list;
    }

    /**
     * Returns a fresh list from the resources on each call. Its entries are the country codes
     * parallel to the name tables, and getCountryNameByCode searches it with a lower-cased key.
     */
    private static ArrayList<String> getAllCountryCodeTable(final Context context) {
        final ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, context.getResources().getStringArray(R.array.ADDRESS_COUNTRY_CODE_TABLE));
        return list;
    }

    /**
     * Looks up the lower-cased code in the code table and returns the name at the same index. A
     * negative localLanguageKernelID means the context locale picks the name table. An invalid
     * code, a code not in the table, or an index past the end of the name table all give the name
     * at index 0; null comes back only when one of the tables is empty.
     */
    public static String getCountryNameByCode(final Context context, String countryCode, int localLanguageKernelID) {
        if (localLanguageKernelID < 0) {
            localLanguageKernelID = getLocalLanguageKernelID(context);
        }
        final ArrayList<String> allCountryNameTable = getAllCountryNameTable(context, localLanguageKernelID);
        final ArrayList<String> allCountryCodeTable = getAllCountryCodeTable(context);
        if (allCountryNameTable != null && allCountryNameTable.size() != 0 && allCountryCodeTable != null && allCountryCodeTable.size() != 0) {
            int indexOf = 0;
            if (StringUtil.isValid(countryCode)) {
                // For "JP" the search key is "jp", so only lower-case entries in the code table
                // can ever match.
                indexOf = allCountryCodeTable.indexOf(countryCode.toLowerCase());
                if (indexOf == -1 || indexOf >= allCountryNameTable.size()) {
                    // Index 0 is the fallback, so callers cannot tell an unknown code from one
                    // that maps to the first entry.
                    indexOf = 0;
                }
            }
            return allCountryNameTable.get(indexOf);
        }
        return null;
    }

    /**
     * Unlike getLocalLanguageKernelID, this reads Locale.getDefault() rather than the context's
     * configuration. For Chinese the country decides: CN gives 2052, TW or HK give 1028, and any
     * other country gives 4. Portuguese gives 1046 only for country BR and 2070 otherwise.
     * Unmatched languages give 1033, the same as EN.
     */
    public static short getSystemLanguageID() {
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        // Checks run in sequence and the first match wins. The comparisons ignore case, so "af"
        // and "AF" both return 1078.
        if (language.compareToIgnoreCase("AF") == 0) {
            return 1078;
        }
        if (language.compareToIgnoreCase("SQ") == 0) {
            return 1052;
        }
        if (language.compareToIgnoreCase("AR") == 0) {
            return 1025;
        }
        if (language.compareToIgnoreCase("HY") == 0) {
            return 1067;
        }
        if (language.compareToIgnoreCase("AZ") == 0) {
            return 1068;
        }
        if (language.compareToIgnoreCase("EU") == 0) {
            return 1069;
        }
        if (language.compareToIgnoreCase("BE") == 0) {
            return 1059;
        }
        if (language.compareToIgnoreCase("BG") == 0) {
            return 1026;
        }
        if (language.compareToIgnoreCase("CA") == 0) {
            return 1027;
        }
        if (language.compareToIgnoreCase("ZH") == 0) {
            if (country.compareToIgnoreCase("CN") == 0) {
                return 2052;
            }
            if (country.compareToIgnoreCase("TW") == 0 || country.compareToIgnoreCase("HK") == 0) {
                return 1028;
            }
            return 4;
        }
        else {
            if (language.compareToIgnoreCase("HR") == 0) {
                return 1050;
            }
            if (language.compareToIgnoreCase("CS") == 0) {
                return 1029;
            }
            if (language.compareToIgnoreCase("DA") == 0) {
                return 1030;
            }
            if (language.compareToIgnoreCase("NL") == 0) {
                return 1043;
            }
            if (language.compareToIgnoreCase("EN") == 0) {
                return 1033;
            }
            if (language.compareToIgnoreCase("ET") == 0) {
                return 1061;
            }
            if (language.compareToIgnoreCase("FO") == 0) {
                return 1080;
            }
            if (language.compareToIgnoreCase("FA") == 0) {
                return 1065;
            }
            if (language.compareToIgnoreCase("FI") == 0) {
                return 1035;
            }
            if (language.compareToIgnoreCase("FR") == 0) {
                return 1036;
            }
            if (language.compareToIgnoreCase("KA") == 0) {
                return 1079;
            }
            if (language.compareToIgnoreCase("DE") == 0) {
                return 1031;
            }
            if (language.compareToIgnoreCase("EL") == 0) {
                return 1032;
            }
            if (language.compareToIgnoreCase("IW") == 0) {
                return 1037;
            }
            if (language.compareToIgnoreCase("HI") == 0) {
                return 1081;
            }
            if (language.compareToIgnoreCase("HU") == 0) {
                return 1038;
            }
            if (language.compareToIgnoreCase("IS") == 0) {
                return 1039;
            }
            if (language.compareToIgnoreCase("IN") == 0) {
                return 1057;
            }
            if (language.compareToIgnoreCase("IT") == 0) {
                return 1040;
            }
            if (language.compareToIgnoreCase("JA") == 0) {
                return 1041;
            }
            if (language.compareToIgnoreCase("KK") == 0) {
                return 1087;
            }
            if (language.compareToIgnoreCase("KY") == 0) {
                return 1111;
            }
            if (language.compareToIgnoreCase("KO") == 0) {
                return 1042;
            }
            if (language.compareToIgnoreCase("LV") == 0) {
                return 1062;
            }
            if (language.compareToIgnoreCase("LT") == 0) {
                return 1063;
            }
            if (language.compareToIgnoreCase("MK") == 0) {
                return 1071;
            }
            if (language.compareToIgnoreCase("ML") == 0) {
                return 1086;
            }
            if (language.compareToIgnoreCase("MR") == 0) {
                return 1102;
            }
            if (language.compareToIgnoreCase("NO") == 0) {
                return 1044;
            }
            if (language.compareToIgnoreCase("PL") == 0) {
                return 1045;
            }
            if (language.compareToIgnoreCase("PT") == 0) {
                if (country.compareToIgnoreCase("BR") == 0) {
                    return 1046;
                }
                return 2070;
            }
            else {
                if (language.compareToIgnoreCase("RO") == 0) {
                    return 1048;
                }
                if (language.compareToIgnoreCase("RU") == 0) {
                    return 1049;
                }
                if (language.compareToIgnoreCase("SA") == 0) {
                    return 1103;
                }
                if (language.compareToIgnoreCase("SR") == 0) {
                    return 2074;
                }
                if (language.compareToIgnoreCase("SK") == 0) {
                    return 1051;
                }
                if (language.compareToIgnoreCase("SL") == 0) {
                    return 1060;
                }
                if (language.compareToIgnoreCase("ES") == 0) {
                    return 1034;
                }
                if (language.compareToIgnoreCase("SW") == 0) {
                    return 1089;
                }
                if (language.compareToIgnoreCase("SV") == 0) {
                    return 1053;
                }
                if (language.compareToIgnoreCase("TA") == 0) {
                    return 1097;
                }
                if (language.compareToIgnoreCase("TT") == 0) {
                    return 1092;
                }
                if (language.compareToIgnoreCase("TH") == 0) {
                    return 1054;
                }
                if (language.compareToIgnoreCase("TR") == 0) {
                    return 1055;
                }
                if (language.compareToIgnoreCase("UK") == 0) {
                    return 1058;
                }
                if (language.compareToIgnoreCase("UR") == 0) {
                    return 1056;
                }
                if (language.compareToIgnoreCase("UZ") == 0) {
                    return 1091;
                }
                if (language.compareToIgnoreCase("VI") == 0) {
                    return 1066;
                }
                return 1033;
            }
        }
    }

    /**
     * Asks the native address library for a format ID. Each text part is trimmed and passed as a
     * char array, or null when StringUtil.isValid rejects it. The country is the exception: it
     * becomes a 128-char array of '\0' instead of null. formatID, option and languageID go to the
     * native call unchanged.
     */
    public static int getAddressFormatID(final String street, final String city, final String state, final String postalCode, final String country, final String countryCode, final int formatID, final int option, final int languageID) {
        final char[] emptyCountry = new char[128];
        Arrays.fill(emptyCountry, '\0');
        // The country code is cut to its first two chars plus a '\0', so "USA" passes U, S, '\0';
        // a code shorter than two chars passes null.
        return JNISDK_ADDR.AddressFormatID(StringUtil.isValid(street) ? street.trim().toCharArray() : null, StringUtil.isValid(city) ? city.trim().toCharArray() : null, StringUtil.isValid(state) ? state.trim().toCharArray() : null, StringUtil.isValid(postalCode) ? postalCode.trim().toCharArray() : null, StringUtil.isValid(country) ? country.trim().toCharArray() : emptyCountry, formatID, (StringUtil.isValid(countryCode) && countryCode.length() >= 2) ? new char[] { countryCode.charAt(0), countryCode.charAt(1), '\0' } : null, option, languageID);
    }

    /**
     * Formats an address into a char buffer through JNISDK_ADDR.FullAddress. A formatID of -1
     * means derive it with getAddressFormatID, option -1 and getSystemLanguageID(); any other
     * value is used as is. With includeCountry false an empty char array is passed as the country,
     * though format detection above still saw the country.
     */
    public static String getCombinedFullAddress(final String street, final String city, final String state, final String postalCode, final String country, final String countryCode, final int formatID, final boolean includeCountry) {
        int addressFormatID;
        if (formatID == -1) {
            addressFormatID = getAddressFormatID(street, city, state, postalCode, country, countryCode, formatID, -1, getSystemLanguageID());
        }
        else {
            addressFormatID = formatID;
        }
        // The buffer holds the trimmed lengths of all valid parts plus 16 spare chars. For "1 Main
        // St", "Springfield", "IL", "62701" and "USA" that is 9 + 11 + 2 + 5 + 3 + 16 = 46 chars.
        int bufferLength = 16;
        char[] streetChars = null;
        if (StringUtil.isValid(street)) {
            bufferLength += street.trim().length();
            streetChars = street.trim().toCharArray();
        }
        char[] cityChars = null;
        if (StringUtil.isValid(city)) {
            bufferLength += city.trim().length();
            cityChars = city.trim().toCharArray();
        }
        char[] stateChars = null;
        if (StringUtil.isValid(state)) {
            bufferLength += state.trim().length();
            stateChars = state.trim().toCharArray();
        }
        char[] postalCodeChars = null;
        if (StringUtil.isValid(postalCode)) {
            bufferLength += postalCode.trim().length();
            postalCodeChars = postalCode.trim().toCharArray();
        }
        char[] countryChars = null;
        if (StringUtil.isValid(country)) {
            bufferLength += country.trim().length();
            countryChars = country.trim().toCharArray();
        }
        final char[] buffer = new char[bufferLength];
        if (includeCountry) {
            JNISDK_ADDR.FullAddress(streetChars, cityChars, stateChars, postalCodeChars, countryChars, addressFormatID, buffer);
        }
        else {
            JNISDK_ADDR.FullAddress(streetChars, cityChars, stateChars, postalCodeChars, "".toCharArray(), addressFormatID, buffer);
        }
        // Unused buffer slots stay '\0'. String.trim removes them from the ends along with spaces,
        // because trim drops every leading and trailing char up to the space character.
        return String.valueOf(buffer).trim();
    }

    /**
     * Reads an address from a field's slot array: 0 street, 1 city, 2 state, 3 postal code, 4
     * country, 5 country code, and 7 a stored format ID. Slot 6 is not read, and the array needs
     * at least eight entries. The country is included in the result.
     */
    public static String getCombinedFullAddress(final String[] array) {
        final String street = array[0];
        final String city = array[1];
        final String state = array[2];
        final String postalCode = array[3];
        final String country = array[4];
        final String countryCode = array[5];
        int addressFormatID;
        // A valid slot 7 must parse as an integer after trimming, or Integer.valueOf throws
        // NumberFormatException. An invalid slot 7 makes the format be derived from the address
        // parts and the system language, as in the string overload.
        if (StringUtil.isValid(array[7])) {
            addressFormatID = Integer.valueOf(array[7].trim());
        }
        else {
            addressFormatID = getAddressFormatID(street, city, state, postalCode, country, countryCode, -1, -1, getSystemLanguageID());
        }
        return getCombinedFullAddress(street, city, state, postalCode, country, countryCode, addressFormatID, true);
    }

    /**
     * Builds a map-search string through JNISDK_ADDR.GoogleMapAddress. Unlike
     * getCombinedFullAddress the parts are not trimmed, and null or empty parts pass as null. The
     * buffer is twice the summed length of the parts, and the trimmed buffer comes back only when
     * the native call returns zero or more; a negative result gives "".
     */
    public static String getMapSearchableAddress(final String street, final String city, final String state, final String postalCode, final String countryCode) {
        int length = 0;
        char[] streetChars = null;
        if (street != null && street.length() > 0) {
            length = street.length();
            streetChars = street.toCharArray();
        }
        char[] cityChars = null;
        if (city != null && city.length() > 0) {
            length += city.length();
            cityChars = city.toCharArray();
        }
        char[] stateChars = null;
        if (state != null && state.length() > 0) {
            length += state.length();
            stateChars = state.toCharArray();
        }
        char[] postalCodeChars = null;
        if (postalCode != null && postalCode.length() > 0) {
            String searchPostalCode = postalCode;
            // only the first three characters of a Taiwanese postal code are used
            if (countryCode != null && countryCode.equalsIgnoreCase("TW") && searchPostalCode.length() > 3) {
                searchPostalCode = searchPostalCode.substring(0, 3);
            }
            // The postal code is cut before it is counted, so "10617" with country code "TW"
            // passes "106" and adds 3 to the length, not 5.
            length += searchPostalCode.length();
            postalCodeChars = searchPostalCode.toCharArray();
        }
        // An empty, null or one-character code leaves all three slots '\0'.
        final char[] countryCodeChars = new char[3];
        if (countryCode != null && countryCode.length() >= 2) {
            countryCodeChars[0] = countryCode.charAt(0);
            countryCodeChars[1] = countryCode.charAt(1);
            countryCodeChars[2] = '\0';
        }
        // When every part is null or empty the length is 0, and the native call receives an empty
        // buffer.
        final char[] buffer = new char[length * 2];
        if (JNISDK_ADDR.GoogleMapAddress(streetChars, cityChars, stateChars, postalCodeChars, countryCodeChars, buffer) >= 0) {
            return String.valueOf(buffer).trim();
        }
        return "";
    }

    /**
     * Slot 5, the country code, is passed; slot 4, the country name, plays no part in the map
     * search.
     */
    public static String getMapSearchableAddress(final String[] array) {
        return getMapSearchableAddress(array[0], array[1], array[2], array[3], array[5]);
    }

    /**
     * Marks a card as favorite by appending a GroupModel whose mID is 2, the ID isFavorite and
     * removeFavorite look for. Nothing checks for an existing entry, so two calls leave two
     * entries and one removeFavorite then removes only one. A null list is ignored.
     */
    public static void addFavorite(final ArrayList<GroupModel> list) {
        if (list != null) {
            final GroupModel favorite = new GroupModel();
            favorite.mID = 2;
            list.add(favorite);
        }
    }

    /**
     * Finds the index of the first group with mID 2 and removes it after the loop, by index rather
     * than through the iterator. Later entries with mID 2 stay in the list, and a null list is
     * ignored.
     */
    public static void removeFavorite(final ArrayList<GroupModel> list) {
        if (list != null) {
            final Iterator<GroupModel> iterator = list.iterator();
            int index = -1;
            int position = 0;
            while (iterator.hasNext()) {
                if (iterator.next().mID == 2) {
                    index = position;
                    break;
                }
                ++position;
            }
            if (index != -1) {
                list.remove(index);
            }
        }
    }

    /**
     * True if any group in the list has mID 2; false for a null list or no match.
     */
    public static boolean isFavorite(final ArrayList<GroupModel> list) {
        if (list != null) {
            final Iterator<GroupModel> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mID == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same scan as isFavorite, looking for mID 3 instead.
     */
    public static boolean isUnverified(final ArrayList<GroupModel> list) {
        if (list != null) {
            final Iterator<GroupModel> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().mID == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the front and the rear image file for the card's ID into mImage, each from the path
     * ImageManager gives for that side. mImage must be non-null. What FileUtil.readBytesFromFile
     * returns for a missing file is what the field ends up holding. The return value is false
     * whether or not cardModel is null.
     */
    public static boolean setCardImageInfo(final CardModel cardModel) {
        if (cardModel != null) {
            cardModel.mImage.mFrontImageBytes = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(cardModel.mID, true));
            cardModel.mImage.mRearImageBytes = FileUtil.readBytesFromFile(ImageManager.getCardImagePath(cardModel.mID, false));
        }
        return false;
    }

    /**
     * A card counts as not empty when its profile image or its front card image file exists, or
     * when any field in any group is non-empty according to isEmptyField, using the type of that
     * group's position. The groups must therefore be in createNormalizedFields order.
     */
    public static boolean isEmptyCard(final String cardID, final ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        if (FileUtil.isFileExists(ImageManager.getProfileImagePath(cardID)) || FileUtil.isFileExists(ImageManager.getCardImagePath(cardID, true))) {
            return false;
        }
        // isEmptyField returns false for types 101 and 12, so any field in group 12 or 14 makes
        // the card non-empty, while fields in groups 13 and 15 never do.
        for (int i = 0; i < normalizedFields.size(); ++i) {
            final ArrayList<CardFieldModel> fields = normalizedFields.get(i);
            final int fieldTypeByNormalizedFieldsOrdinal = getFieldTypeByNormalizedFieldsOrdinal(i);
            final Iterator<CardFieldModel> iterator = fields.iterator();
            while (iterator.hasNext()) {
                if (!isEmptyField(fieldTypeByNormalizedFieldsOrdinal, iterator.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The same test as isEmptyCard, except that a profile image alone does not count; only the
     * front card image file or field content makes the card non-empty.
     */
    public static boolean isEmptyCardText(final String cardID, final ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        if (FileUtil.isFileExists(ImageManager.getCardImagePath(cardID, true))) {
            return false;
        }
        for (int i = 0; i < normalizedFields.size(); ++i) {
            final ArrayList<CardFieldModel> fields = normalizedFields.get(i);
            final int fieldTypeByNormalizedFieldsOrdinal = getFieldTypeByNormalizedFieldsOrdinal(i);
            final Iterator<CardFieldModel> iterator = fields.iterator();
            while (iterator.hasNext()) {
                if (!isEmptyField(fieldTypeByNormalizedFieldsOrdinal, iterator.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decides emptiness by type, from the mData slots or from mValue. Types 102 and 103 are empty
     * whatever they hold, while 101, 12 and any type without a case are never empty.
     */
    private static boolean isEmptyField(final int type, final CardFieldModel cardFieldModel) {
        switch (type) {
            case 1: {
                // A name is empty when slots 0 to 5 and 7 all fail StringUtil.isValid; slot 6 is
                // not read.
                return !StringUtil.isValid(cardFieldModel.mData[0]) && !StringUtil.isValid(cardFieldModel.mData[1]) && !StringUtil.isValid(cardFieldModel.mData[2]) && !StringUtil.isValid(cardFieldModel.mData[3]) && !StringUtil.isValid(cardFieldModel.mData[4]) && !StringUtil.isValid(cardFieldModel.mData[5]) && !StringUtil.isValid(cardFieldModel.mData[7]);
            }
            case 3: {
                // Address slot 5, the country code, is not read, so an address holding only a
                // country code counts as empty and is dropped by filterEmptyOrDuplicateFields.
                return !StringUtil.isValid(cardFieldModel.mData[0]) && !StringUtil.isValid(cardFieldModel.mData[1]) && !StringUtil.isValid(cardFieldModel.mData[2]) && !StringUtil.isValid(cardFieldModel.mData[4]) && !StringUtil.isValid(cardFieldModel.mData[3]);
            }
            case 14:
            case 104:
            case 105: {
                return !StringUtil.isValid(cardFieldModel.mValue);
            }
            case 100: {
                // A company is tested on slots 1, 2, 4 and 6, the slots getCardFieldDataString
                // labels for type 100.
                return !StringUtil.isValid(cardFieldModel.mData[1]) && !StringUtil.isValid(cardFieldModel.mData[2]) && !StringUtil.isValid(cardFieldModel.mData[4]) && !StringUtil.isValid(cardFieldModel.mData[6]);
            }
            case 102:
            case 103: {
                return true;
            }
            case 11: {
                // Notes are tested with StringUtil.isNotEmpty, while the other single-value types
                // use StringUtil.isValid.
                return !StringUtil.isNotEmpty(cardFieldModel.mValue);
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                return !StringUtil.isValid(cardFieldModel.mValue);
            }
            case 101: {
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Rewrites each group in place: it takes a shallow copy, clears the group, and re-adds each
     * non-empty field that does not duplicate one already kept. The first field of each duplicate
     * set survives and the order is kept. Each group's type comes from its position, so the outer
     * list must be in createNormalizedFields order. Phones [work "123", mobile "123", work "123"]
     * become [work "123", mobile "123"], since phones compare subtype and value.
     */
    public static void filterEmptyOrDuplicateFields(final ArrayList<ArrayList<CardFieldModel>> normalizedFields) {
        for (int i = 0; i < normalizedFields.size(); ++i) {
            final ArrayList<CardFieldModel> fields = normalizedFields.get(i);
            final int fieldTypeByNormalizedFieldsOrdinal = getFieldTypeByNormalizedFieldsOrdinal(i);
            // ArrayList.clone copies the list but not the fields, so the kept entries are the same
            // CardFieldModel objects the caller passed in.
            final ArrayList<CardFieldModel> originalFields = (ArrayList<CardFieldModel>)fields.clone();
            fields.clear();
            for (final CardFieldModel cardFieldModel : originalFields) {
                if (!isEmptyField(fieldTypeByNormalizedFieldsOrdinal, cardFieldModel)) {
                    boolean duplicate = false;
                    final Iterator<CardFieldModel> iterator2 = fields.iterator();
                    while (iterator2.hasNext()) {
                        final CardFieldModel existingField = iterator2.next();
                        // duplicate is set to true before the type test so each branch only has to
                        // clear it on a difference. When nothing has been kept yet the loop body
                        // does not run and duplicate stays false, so the first non-empty field is
                        // always kept.
                        duplicate = true;
                        switch (fieldTypeByNormalizedFieldsOrdinal) {
                            case 1: {
                                // Names match only when every slot isEmptyField reads is equal, by
                                // StringUtil.isEqualString.
                                if (!StringUtil.isEqualString(cardFieldModel.mData[0], existingField.mData[0]) || !StringUtil.isEqualString(cardFieldModel.mData[1], existingField.mData[1]) || !StringUtil.isEqualString(cardFieldModel.mData[2], existingField.mData[2]) || !StringUtil.isEqualString(cardFieldModel.mData[3], existingField.mData[3]) || !StringUtil.isEqualString(cardFieldModel.mData[4], existingField.mData[4]) || !StringUtil.isEqualString(cardFieldModel.mData[5], existingField.mData[5]) || !StringUtil.isEqualString(cardFieldModel.mData[7], existingField.mData[7])) {
                                    duplicate = false;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                // Addresses must also share a subtype, so the same text under work
                                // and under home is kept twice; slot 5 is not compared.
                                if (cardFieldModel.mSubtype != existingField.mSubtype || !StringUtil.isEqualString(cardFieldModel.mData[0], existingField.mData[0]) || !StringUtil.isEqualString(cardFieldModel.mData[1], existingField.mData[1]) || !StringUtil.isEqualString(cardFieldModel.mData[2], existingField.mData[2]) || !StringUtil.isEqualString(cardFieldModel.mData[4], existingField.mData[4]) || !StringUtil.isEqualString(cardFieldModel.mData[3], existingField.mData[3])) {
                                    duplicate = false;
                                    break;
                                }
                                break;
                            }
                            case 14:
                            case 104:
                            case 105: {
                                // Registration number, birthday and nickname compare mValue alone,
                                // without the subtype.
                                duplicate = StringUtil.isEqualString(cardFieldModel.mValue, existingField.mValue);
                                break;
                            }
                            case 11: {
                                duplicate = StringUtil.isEqualString(cardFieldModel.mValue, existingField.mValue);
                                break;
                            }
                            case 100: {
                                // Companies compare slots 1, 2, 4 and 6, but not the subtype.
                                if (!StringUtil.isEqualString(cardFieldModel.mData[1], existingField.mData[1]) || !StringUtil.isEqualString(cardFieldModel.mData[2], existingField.mData[2]) || !StringUtil.isEqualString(cardFieldModel.mData[4], existingField.mData[4]) || !StringUtil.isEqualString(cardFieldModel.mData[6], existingField.mData[6])) {
                                    duplicate = false;
                                    break;
                                }
                                break;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10: {
                                // Phone, email, web, instant-message and date fields must share
                                // both subtype and value to count as duplicates.
                                if (cardFieldModel.mSubtype != existingField.mSubtype || !StringUtil.isEqualString(cardFieldModel.mValue, existingField.mValue)) {
                                    duplicate = false;
                                    break;
                                }
                                break;
                            }
                            default: {
                                // Types 101 and 12 fall here, so every non-empty one of them is
                                // kept, even when identical.
                                duplicate = false;
                                break;
                            }
                        }
                        // Stops scanning at the first match; a later kept field cannot change the
                        // outcome.
                        if (duplicate) {
                            break;
                        }
                    }
                    if (!duplicate) {
                        fields.add(cardFieldModel);
                    }
                }
            }
        }
    }

    /**
     * Loads the stored card with Card.queryCompletedCard. For the front side it deletes the batch
     * rows of fields whose mSource is 1, and for the rear side those whose mSource is 2. Each row
     * is keyed by the field's card ID and the first element of mSyncData, plus the first elements
     * of mDepartmentSyncData and mJobTitleSyncData when those are non-empty. The loaded model is
     * neither changed nor written back.
     */
    public static void removeRectFields(final Context context, final String cardID, final boolean isFront) {
        final Card card = DBManager.mCard;
        final CardModel queryCompletedCard = Card.queryCompletedCard(context, cardID);
        for (int i = 0; i < queryCompletedCard.mNormalizedFields.size(); ++i) {
            final Iterator<CardFieldModel> iterator = queryCompletedCard.mNormalizedFields.get(i).iterator();
            while (iterator.hasNext()) {
                final CardFieldModel cardFieldModel = iterator.next();
                if (isFront && cardFieldModel.mSource == 1) {
                    final Batch batch = DBManager.mBatch;
                    // A matching field must have a non-empty mSyncData, or reading element 0
                    // throws before anything else of that field is deleted.
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mSyncData[0]);
                    if (cardFieldModel.mDepartmentSyncData != null && cardFieldModel.mDepartmentSyncData.length > 0) {
                        final Batch batch2 = DBManager.mBatch;
                        Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mDepartmentSyncData[0]);
                    }
                    // The job-title delete is skipped when that array is null or empty; continue
                    // moves straight to the next field.
                    if (cardFieldModel.mJobTitleSyncData == null || cardFieldModel.mJobTitleSyncData.length <= 0) {
                        continue;
                    }
                    final Batch batch3 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mJobTitleSyncData[0]);
                }
                else {
                    // Reached for front fields whose source is not 1 and for every rear field;
                    // only rear fields with source 2 go past this test.
                    if (isFront || cardFieldModel.mSource != 2) {
                        continue;
                    }
                    final Batch batch4 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mSyncData[0]);
                    if (cardFieldModel.mDepartmentSyncData != null && cardFieldModel.mDepartmentSyncData.length > 0) {
                        final Batch batch5 = DBManager.mBatch;
                        Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mDepartmentSyncData[0]);
                    }
                    if (cardFieldModel.mJobTitleSyncData == null || cardFieldModel.mJobTitleSyncData.length <= 0) {
                        continue;
                    }
                    final Batch batch6 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mJobTitleSyncData[0]);
                }
            }
        }
    }

    /**
     * Does the same deletions as the overload above, but on fields the caller already holds. It
     * also sets the three rect fields of each matched field to null, so the caller's models no
     * longer carry rects for the chosen side.
     */
    public static void removeRectFields(final ArrayList<ArrayList<CardFieldModel>> normalizedFields, final boolean isFront) {
        for (int i = 0; i < normalizedFields.size(); ++i) {
            final Iterator<CardFieldModel> iterator = normalizedFields.get(i).iterator();
            while (iterator.hasNext()) {
                final CardFieldModel cardFieldModel = iterator.next();
                if (isFront && cardFieldModel.mSource == 1) {
                    cardFieldModel.mRect = null;
                    cardFieldModel.mDepartmentRect = null;
                    cardFieldModel.mJobTitleRect = null;
                    final Batch batch = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mSyncData[0]);
                    if (cardFieldModel.mDepartmentSyncData != null && cardFieldModel.mDepartmentSyncData.length > 0) {
                        final Batch batch2 = DBManager.mBatch;
                        Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mDepartmentSyncData[0]);
                    }
                    if (cardFieldModel.mJobTitleSyncData == null || cardFieldModel.mJobTitleSyncData.length <= 0) {
                        continue;
                    }
                    final Batch batch3 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mJobTitleSyncData[0]);
                }
                else {
                    if (isFront || cardFieldModel.mSource != 2) {
                        continue;
                    }
                    cardFieldModel.mRect = null;
                    cardFieldModel.mDepartmentRect = null;
                    cardFieldModel.mJobTitleRect = null;
                    final Batch batch4 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mSyncData[0]);
                    if (cardFieldModel.mDepartmentSyncData != null && cardFieldModel.mDepartmentSyncData.length > 0) {
                        final Batch batch5 = DBManager.mBatch;
                        Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mDepartmentSyncData[0]);
                    }
                    if (cardFieldModel.mJobTitleSyncData == null || cardFieldModel.mJobTitleSyncData.length <= 0) {
                        continue;
                    }
                    final Batch batch6 = DBManager.mBatch;
                    Batch.deleteBatchCardField(cardFieldModel.mCardID, cardFieldModel.mJobTitleSyncData[0]);
                }
            }
        }
    }

    public static String exportWCXFAndGetPath(final Context context, final ArrayList<String> cardIDs, final Handler handler) {
        // The name is "android_" plus the current time in yyyyMMdd_HHmmss form in the default time
        // zone plus ".wcxf", so two exports in the same second produce the same path.
        final String fileName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".wcxf";
        final String path = FileManager.WCXF_PATH + fileName;
        // The path is returned after the export call without checking its outcome, so callers get
        // it whether or not the file was written.
        WCXF_IO.exportWCXF(context, cardIDs, false, handler, path);
        return path;
    }

    /**
     * Wraps a single card ID in a list and delegates to the list overload.
     */
    public static String exportWCXFAndGetPath(final Context context, final String cardID, final Handler handler) {
        final ArrayList<String> cardIDs = new ArrayList<String>();
        cardIDs.add(cardID);
        return exportWCXFAndGetPath(context, cardIDs, handler);
    }

    /**
     * The .xlsx file is written under FileManager.CSV_PATH, the same folder as CSV exports, named
     * like the other exports.
     */
    public static String exportXLSXAndGetPath(final Context context, final ArrayList<String> cardIDs, final Handler handler) {
        final String fileName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".xlsx";
        final String path = FileManager.CSV_PATH + fileName;
        Excel_IO.exportExcel(context, cardIDs, 0, handler, path);
        return path;
    }

    public static String exportXLSXAndGetPath(final Context context, final String cardID, final Handler handler) {
        final ArrayList<String> cardIDs = new ArrayList<String>();
        cardIDs.add(cardID);
        return exportXLSXAndGetPath(context, cardIDs, handler);
    }

    /**
     * Format 0 adds "_Gmail" and format 4 adds "_Outlook" before ".csv"; any other format gets no
     * suffix. The format is also passed on to CSV_IO.exportCSV, which uses it for the export
     * itself.
     */
    public static String exportCSVAndGetPath(final Context context, final ArrayList<String> cardIDs, final int format, final Handler handler) {
        String baseName = "android_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault());
        switch (format) {
            case 0: {
                baseName += "_Gmail";
                break;
            }
            case 4: {
                baseName += "_Outlook";
                break;
            }
        }
        final String fileName = baseName + ".csv";
        final String path = FileManager.CSV_PATH + fileName;
        CSV_IO.exportCSV(context, cardIDs, format, handler, path);
        return path;
    }

    /**
     * Wraps a single card ID in a list and delegates to the list overload with the same format.
     */
    public static String exportCSVAndGetPath(final Context context, final String cardID, final int format, final Handler handler) {
        final ArrayList<String> cardIDs = new ArrayList<String>();
        cardIDs.add(cardID);
        return exportCSVAndGetPath(context, cardIDs, format, handler);
    }

    /**
     * Returns "" when queryCardExist reports no card. The file name is the time, the display name
     * (or the no-name string) with spaces and "/" turned into underscores, and index + 1 in at least two
     * digits. For "John Smith", index 0 ends "_John_Smith_01.vcf" and index 99 ends "_100.vcf".
     */
    public static String exportVCardAndGetPath(final Context context, final String cardID, final int index) {
        final Card card = DBManager.mCard;
        // The export happens only when Card.queryCardExist(cardID, 1) is true; only then is the
        // simple card read to get its display name for the file name.
        if (Card.queryCardExist(cardID, 1)) {
            final Card card2 = DBManager.mCard;
            final CardModel querySimpleCard = Card.querySimpleCard(context, cardID);
            final String fileName = DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + "_" + (StringUtil.isValid(querySimpleCard.mDisplayName) ? querySimpleCard.mDisplayName : context.getResources().getString(R.string.Com_NoName)).replace(" ", "_").replace(File.separator, "_") + String.format("_%02d", index + 1) + ".vcf";
            final String path = FileManager.V_CARD_PATH + fileName;
            VCard_IO.exportVCard(context, cardID, path);
            return path;
        }
        return "";
    }

    /**
     * Folds a kana into the plain hiragana at the head of its row, so hiragana, katakana,
     * half-width katakana, small kana and voiced or semi-voiced forms all index together: 'ガ', 'が'
     * and 'ｶ' give 'か', and 'ッ' gives 'つ'. The groups are tested in order and the first string
     * containing the char decides. A char in no group, such as a kanji or 'A', comes back
     * unchanged.
     */
    public static char getHiraganaIndex(final char c) {
        final String value = String.valueOf(c);
        if ("ぁ|あ|ァ|ア|ｧ|ｱ".contains(value)) {
            return 'あ';
        }
        if ("ぃ|い|ィ|イ|ｨ|ｲ".contains(value)) {
            return 'い';
        }
        if ("ぅ|う|ゔ|ゥ|ウ|ｩ|ｳ".contains(value)) {
            return 'う';
        }
        if ("ぇ|え|ェ|エ|ｪ|ｴ".contains(value)) {
            return 'え';
        }
        if ("ぉ|お|ォ|オ|ｫ|ｵ".contains(value)) {
            return 'お';
        }
        if ("か|が|カ|ガ|ｶ".contains(value)) {
            return 'か';
        }
        if ("き|ぎ|キ|ギ|ｷ".contains(value)) {
            return 'き';
        }
        if ("く|ぐ|ク|グ|ｸ".contains(value)) {
            return 'く';
        }
        if ("け|げ|ケ|ゲ|ｹ".contains(value)) {
            return 'け';
        }
        if ("こ|ご|コ|ゴ|ｺ".contains(value)) {
            return 'こ';
        }
        if ("さ|ざ|サ|ザ|ｻ".contains(value)) {
            return 'さ';
        }
        if ("し|じ|シ|ジ|ｼ".contains(value)) {
            return 'し';
        }
        if ("す|ず|ス|ズ|ｽ".contains(value)) {
            return 'す';
        }
        if ("せ|ぜ|セ|ゼ|ｾ".contains(value)) {
            return 'せ';
        }
        if ("そ|ぞ|ソ|ゾ|ｿ".contains(value)) {
            return 'そ';
        }
        if ("た|だ|タ|ダ|ﾀ".contains(value)) {
            return 'た';
        }
        if ("ち|ぢ|チ|ヂ|ﾁ".contains(value)) {
            return 'ち';
        }
        if ("っ|つ|づ|ッ|ツ|ヅ|ｯ|ﾂ".contains(value)) {
            return 'つ';
        }
        if ("て|で|テ|デ|ﾃ".contains(value)) {
            return 'て';
        }
        if ("と|ど|ト|ド|ﾄ".contains(value)) {
            return 'と';
        }
        if ("な|ナ|ﾅ".contains(value)) {
            return 'な';
        }
        if ("に|ニ|ﾆ".contains(value)) {
            return 'に';
        }
        if ("ぬ|ヌ|ﾇ".contains(value)) {
            return 'ぬ';
        }
        if ("ね|ネ|ﾈ".contains(value)) {
            return 'ね';
        }
        if ("の|ノ|ﾉ".contains(value)) {
            return 'の';
        }
        if ("は|ば|ぱ|ハ|バ|パ|ﾊ".contains(value)) {
            return 'は';
        }
        if ("ひ|び|ぴ|ヒ|ビ|ピ|ﾋ".contains(value)) {
            return 'ひ';
        }
        if ("ふ|ぶ|ぷ|フ|ブ|プ|ﾌ".contains(value)) {
            return 'ふ';
        }
        if ("へ|べ|ぺ|ヘ|ベ|ペ|ﾍ".contains(value)) {
            return 'へ';
        }
        if ("ほ|ぼ|ぽ|ホ|ボ|ポ|ﾎ".contains(value)) {
            return 'ほ';
        }
        if ("ま|マ|ﾏ".contains(value)) {
            return 'ま';
        }
        if ("み|ミ|ﾐ".contains(value)) {
            return 'み';
        }
        if ("む|ム|ﾑ".contains(value)) {
            return 'む';
        }
        if ("め|メ|ﾒ".contains(value)) {
            return 'め';
        }
        if ("も|モ|ﾓ".contains(value)) {
            return 'も';
        }
        if ("ゃ|や|ャ|ヤ|ﾔ".contains(value)) {
            return 'や';
        }
        if ("ゅ|ゆ|ュ|ユ|ｭ".contains(value)) {
            return 'ゆ';
        }
        if ("ょ|よ|ョ|ヨ|ｮ".contains(value)) {
            return 'よ';
        }
        if ("ら|ラ|ﾗ".contains(value)) {
            return 'ら';
        }
        if ("り|リ|ﾘ".contains(value)) {
            return 'り';
        }
        if ("る|ル|ﾙ".contains(value)) {
            return 'る';
        }
        if ("れ|レ|ﾚ".contains(value)) {
            return 'れ';
        }
        if ("ろ|ロ|ﾛ".contains(value)) {
            return 'ろ';
        }
        if ("ゎ|わ|ヮ|ワ|ﾜ".contains(value)) {
            return 'わ';
        }
        if ("ゐ|ヰ".contains(value)) {
            return 'ゐ';
        }
        if ("ゑ|ヱ".contains(value)) {
            return 'ゑ';
        }
        if ("を|ヲ|ｦ".contains(value)) {
            return 'を';
        }
        if ("ん|ン|ﾝ".contains(value)) {
            return 'ん';
        }
        return c;
    }

    /**
     * Builds an index key from the text's first character with one part per index scheme, appended
     * in a fixed order: the base letter (upper-cased if a to z), a Korean part, a Japanese part,
     * three Chinese parts, a Thai part and a Latin part. phonetic is a caller-supplied char, with
     * U+FFFF meaning none is given; the native lookups also return U+FFFF when they find nothing.
     * Empty or null text gives "".
     */
    public static String getPhoneticSection(final Context context, final char[] text, final char phonetic) {
        if (text != null && text.length > 0) {
            final char firstChar = text[0];
            String section;
            if (firstChar >= 'a' && firstChar <= 'z') {
                section = "" + Character.toUpperCase(firstChar);
            }
            else {
                section = "" + firstChar;
            }
            // With no phonetic the Korean part is KSFindVoice of the first char, or the char
            // itself when that lookup fails. A phonetic from ㄱ to ㅎ is used directly, and any
            // other phonetic is used only after KSFindVoice fails.
            if (phonetic == '\uffff') {
                final char koreanVoice = JNISDK_PHONETIC.KSFindVoice(firstChar, 0);
                if (koreanVoice != '\uffff') {
                    section = section + koreanVoice;
                }
                else {
                    section = section + firstChar;
                }
            }
            else if (isKoreanPhonetic(phonetic)) {
                section = section + phonetic;
            }
            else {
                final char koreanVoice2 = JNISDK_PHONETIC.KSFindVoice(firstChar, 0);
                if (koreanVoice2 != '\uffff') {
                    section = section + koreanVoice2;
                }
                else {
                    section = section + phonetic;
                }
            }
            // Room for 1025 chars from JPFindVoice. The app's data directory is passed with a
            // trailing separator, encoded as bytes in the platform's default charset.
            final char[] voiceBuffer = new char[1025];
            final String dataDir = context.getApplicationInfo().dataDir + File.separator;
            String japaneseSection;
            // Without a phonetic, the Japanese part is the row hiragana of the first char of the
            // whole text's reading, or the first char when JPFindVoice does not return 1 or the
            // reading is blank.
            if (phonetic == '\uffff') {
                if (JNISDK_PHONETIC.JPFindVoice(text, voiceBuffer, dataDir.getBytes(), (byte)0) == 1) {
                    final String voice = String.valueOf(voiceBuffer).trim();
                    if (voice.length() > 0) {
                        japaneseSection = section + getHiraganaIndex(voice.charAt(0));
                    }
                    else {
                        japaneseSection = section + firstChar;
                    }
                }
                else {
                    japaneseSection = section + firstChar;
                }
            }
            else {
                final char hiraganaIndex = getHiraganaIndex(phonetic);
                // With a phonetic, it is used when getHiraganaIndex folds it into ぁ to ん;
                // otherwise the reading lookup runs and the phonetic itself is the fallback.
                if (hiraganaIndex >= '\u3041' && hiraganaIndex <= '\u3093') {
                    japaneseSection = section + hiraganaIndex;
                }
                else if (JNISDK_PHONETIC.JPFindVoice(text, voiceBuffer, dataDir.getBytes(), (byte)0) == 1) {
                    final String voice2 = String.valueOf(voiceBuffer).trim();
                    if (voice2.length() > 0) {
                        japaneseSection = section + getHiraganaIndex(voice2.charAt(0));
                    }
                    else {
                        japaneseSection = section + phonetic;
                    }
                }
                else {
                    japaneseSection = section + phonetic;
                }
            }
            // Three Chinese parts come from CHFindVoice in modes 1, 2 and 3, each falling back to
            // the first char when the lookup returns U+FFFF.
            final char chineseVoice1 = JNISDK_PHONETIC.CHFindVoice(firstChar, 1);
            String chineseSection1;
            if (chineseVoice1 != '\uffff') {
                chineseSection1 = japaneseSection + chineseVoice1;
            }
            else {
                chineseSection1 = japaneseSection + firstChar;
            }
            final char chineseVoice2 = JNISDK_PHONETIC.CHFindVoice(firstChar, 2);
            String chineseSection2;
            if (chineseVoice2 != '\uffff') {
                chineseSection2 = chineseSection1 + chineseVoice2;
            }
            else {
                chineseSection2 = chineseSection1 + firstChar;
            }
            final char chineseVoice3 = JNISDK_PHONETIC.CHFindVoice(firstChar, 3);
            String chineseSection3;
            if (chineseVoice3 != '\uffff') {
                chineseSection3 = chineseSection2 + chineseVoice3;
            }
            else {
                chineseSection3 = chineseSection2 + firstChar;
            }
            String thaiSection;
            // A Latin letter gives its capital as the Thai part. Anything else goes through
            // Thai2index on the whole text, and an index outside UIDefs.THAI_TABLE, negative or
            // too large, gives "#".
            if ((firstChar >= 'A' && firstChar <= 'Z') || (firstChar >= 'a' && firstChar <= 'z')) {
                thaiSection = chineseSection3 + Character.toUpperCase(firstChar);
            }
            else {
                final byte thaiIndex = JNISDK_PHONETIC.Thai2index(text);
                if (thaiIndex >= 0 && thaiIndex < UIDefs.THAI_TABLE.length) {
                    thaiSection = chineseSection3 + UIDefs.THAI_TABLE[thaiIndex];
                }
                else {
                    thaiSection = chineseSection3 + "#";
                }
            }
            String result;
            // For "apple" the base, Thai and Latin parts are all 'A'; the native lookups decide
            // the Korean, Japanese and Chinese parts in between.
            if ((firstChar >= 'A' && firstChar <= 'Z') || (firstChar >= 'a' && firstChar <= 'z')) {
                result = thaiSection + Character.toUpperCase(firstChar);
            }
            else if (firstChar == '\u00c0' || firstChar == '\u00e0') {
                // Accented first letters fold into a plain or accented capital. À/à become A; É,
                // È, Ë, Ê, é, è, ë and ê become E; Ü/ü become U. Å, Ä and Ö keep their accents in the
                // upper-case form. Characters not listed are appended unchanged.
                result = thaiSection + "A";
            }
            else if (firstChar == '\u00c9' || firstChar == '\u00c8' || firstChar == '\u00cb' || firstChar == '\u00ca' || firstChar == '\u00e9' || firstChar == '\u00e8' || firstChar == '\u00eb' || firstChar == '\u00ea') {
                result = thaiSection + "E";
            }
            else if (firstChar == '\u00dc' || firstChar == '\u00fc') {
                result = thaiSection + "U";
            }
            else if (firstChar == '\u00c5' || firstChar == '\u00e5') {
                result = thaiSection + "Å";
            }
            else if (firstChar == '\u00c4' || firstChar == '\u00e4') {
                result = thaiSection + "Ä";
            }
            else if (firstChar == '\u00d6' || firstChar == '\u00f6') {
                result = thaiSection + "Ö";
            }
            else {
                result = thaiSection + firstChar;
            }
            return result;
        }
        return "";
    }

    /**
     * Finds c in UIDefs.JAPAN_KATAKANA and returns the entry at the same index in
     * UIDefs.JAPAN_HIRAGANA, so the two arrays must be parallel. The first match wins, and a char
     * that is not found comes back unchanged.
     */
    public static char getHiragana(char c) {
        int index = -1;
        for (int i = 0; i < UIDefs.JAPAN_KATAKANA.length; ++i) {
            if (c == UIDefs.JAPAN_KATAKANA[i]) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            c = UIDefs.JAPAN_HIRAGANA[index];
        }
        return c;
    }

    /**
     * Maps the stored index mode to a sort-language number: modes 0 to 4 give 4, 3, 5, 2 and 1,
     * modes 6 and 7 keep their value, and mode 5 or any unlisted mode gives 0.
     */
    public static int getSortLangFromIndexMode(final Context context) {
        switch (AppPreferenceManager.getIndexMode(context)) {
            default: {
                return 0;
            }
            case 0: {
                return 4;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 5;
            }
            case 4: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 6: {
                return 6;
            }
            case 7: {
                return 7;
            }
        }
    }

    /**
     * Returns a reading only for UI language 3, through kernel 16 and trimmed, or UI language 2,
     * through kernel 15; any other UI language gives null, as do empty text and a failed lookup.
     * text must not be null, since getDoPhonetic calls length() on it.
     */
    public static String getPhonetic(final Context context, final String text) {
        final int uiLanguage = VersionManager.getUILanguage(context);
        if (uiLanguage == 3) {
            final String doPhonetic = getDoPhonetic(text, 16, 1, context.getApplicationInfo().dataDir + File.separator);
            if (doPhonetic != null) {
                return doPhonetic.trim();
            }
            return doPhonetic;
        }
        else {
            if (uiLanguage == 2) {
                final String doPhonetic2 = getDoPhonetic(text, 15, 1, context.getApplicationInfo().dataDir + File.separator);
                if (doPhonetic2 == null) {
                    return doPhonetic2;
                }
                final String trimmed = doPhonetic2.trim();
                // only the first reading, up to the '|' separator, is returned
                String firstReading = "";
                // Copies chars up to the first '|', so "かわ|がわ" gives "かわ", and a reading with no
                // '|' comes back whole after the trim.
                for (int i = 0; i < trimmed.length(); ++i) {
                    final char ch = trimmed.charAt(i);
                    if (ch == '|') {
                        break;
                    }
                    firstReading += ch;
                }
                return firstReading;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Dispatches like getPhonetic, but for UI language 2 the whole reading list comes back with
     * its '|' separators and without trimming, so the '\0' padding of the 1025-char buffer stays
     * in the string.
     */
    public static String getPhoneticList(final Context context, final String text) {
        final int uiLanguage = VersionManager.getUILanguage(context);
        if (uiLanguage == 3) {
            final String doPhonetic = getDoPhonetic(text, 16, 1, context.getApplicationInfo().dataDir + File.separator);
            if (doPhonetic != null) {
                return doPhonetic.trim();
            }
            return doPhonetic;
        }
        else if (uiLanguage == 2) {
            return getDoPhonetic(text, 15, 1, context.getApplicationInfo().dataDir + File.separator);
        }
        else {
            return null;
        }
    }

    /**
     * Fills a 1025-char buffer from the native phonetic library; empty text, or a kernel other
     * than 16 and 15, gives null. For kernel 15 the whole JPFindVoice buffer is returned untrimmed
     * when the call returns 1, and null otherwise; mode is used only by the kernel 16 branch.
     */
    private static String getDoPhonetic(final String text, final int kernelID, final int mode, final String dataDir) {
        final int length = text.length();
        if (length <= 0) {
            return null;
        }
        final char[] buffer = new char[1025];
        if (kernelID == 16) {
            for (int i = 0; i < length; ++i) {
                // Kernel 16 replaces each ideograph from 一 to 龥 with KSFindVoice at the same
                // index, and returns null as soon as one has no voice. Other chars leave '\0' at
                // their index, and trim removes these only at the ends, so "金A李" keeps a '\0'
                // between the two voices. Ideographs must sit within the first 1025 chars to fit
                // the buffer.
                if (text.charAt(i) >= '一' && text.charAt(i) <= '\u9fa5') {
                    final char koreanVoice = JNISDK_PHONETIC.KSFindVoice(text.charAt(i), mode);
                    if (koreanVoice == '\uffff') {
                        return null;
                    }
                    buffer[i] = koreanVoice;
                }
            }
            return String.valueOf(buffer).trim();
        }
        if (kernelID == 15) {
            if (JNISDK_PHONETIC.JPFindVoice(text.toCharArray(), buffer, dataDir.getBytes(), (byte)0) == 1) {
                return String.valueOf(buffer);
            }
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Strips Japanese corporate designations, checked in list order against the name as it stands
     * after earlier removals. When the name starts or ends with a designation, String.replace
     * removes every occurrence of it, not only the one at the edge. Null or empty input is
     * returned unchanged.
     */
    public static String getTrimCompany(final String company) {
        String trimmed = company;
        if (trimmed != null && trimmed.length() > 0) {
            // Japanese corporate designations stripped from the start or end of the name
            final String[] designations = { "株式会社", "有限会社", "財団法人", "社団法人", "学校法人", "宗教法人", "合資会社", "合名会社", "相互会社", "医療法人", "独立行政法人", "社団法人", "農業協同組合", "農事組合法人", "(株)", "(有)", "(財)", "(資)", "(名)", "(社)", "(協)", "(農)", "（株）", "（有）", "（財）", "（資）", "（名）", "（社）", "（協）", "（農）", "㈱", "㈲", "㈶", "㈾", "㈴", "㈳", "㈿" };
            for (int i = 0; i < designations.length; ++i) {
                final String designation = designations[i];
                // For example "株式会社ABC(株)" loses 株式会社 here and then (株) at the end, giving "ABC",
                // and "ABC株式会社DEF株式会社" ends with 株式会社 and becomes "ABCDEF".
                if (trimmed.startsWith(designation)) {
                    trimmed = trimmed.replace(designation, "");
                }
                if (trimmed.endsWith(designation)) {
                    trimmed = trimmed.replace(designation, "");
                }
            }
        }
        return trimmed;
    }

    /**
     * True when any char is katakana ァ to ヶ or hiragana ぁ to ゖ. Kanji, the long-vowel mark ー and
     * half-width katakana do not count, so "東京" and "ｶﾅ" both give false, as does invalid text.
     */
    public static boolean containsJapaneseWord(final String text) {
        if (StringUtil.isValid(text)) {
            for (int length = text.toCharArray().length, i = 0; i < length; ++i) {
                final char c = text.toCharArray()[i];
                if ('ァ' <= c && c <= 'ヶ') {
                    return true;
                }
                if ('ぁ' <= c && c <= 'ゖ') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shifts each char from 12353 to 12438, the code points of ぁ to ゖ, up by 96 into ァ to ヶ, and
     * copies every other char unchanged: か (12363) becomes カ (12459). Invalid text gives "".
     */
    public static String covertHiragana2Katakana(final String text) {
        String result = "";
        if (StringUtil.isValid(text)) {
            final char[] charArray = text.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                int code = charArray[i];
                if (12353 <= code && code <= 12438) {
                    code += 96;
                    result += (char)code;
                }
                else {
                    result += (char)code;
                }
            }
        }
        return result;
    }

    /**
     * The reverse shift: chars from 12449 to 12534, ァ to ヶ, move down by 96, so カ gives か. Chars
     * outside that range, such as ー or half-width kana, pass through unchanged, and invalid text
     * gives "".
     */
    public static String covertKatakana2Hiragana(final String text) {
        String result = "";
        if (StringUtil.isValid(text)) {
            final char[] charArray = text.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                int code = charArray[i];
                if (12449 <= code && code <= 12534) {
                    code -= 96;
                    result += (char)code;
                }
                else {
                    result += (char)code;
                }
            }
        }
        return result;
    }

    /**
     * 排序優先順序：手機 > 公司 > 住家 > 一般 > iphone > 傳真(公司) > 傳真(住家) > 呼叫器 > 其他 > Google Voice
     */
    public static void addPhoneFieldsInOrder(final ArrayList<CardFieldModel> fields, final ArrayList<CardFieldModel> sortFields) {
        // Buckets phone fields by subtype, keeping input order within each bucket, then appends
        // the buckets to sortFields in the order given above. sortFields is not cleared first, so
        // its existing entries stay ahead. A field whose subtype is outside 601 to 609 and 611,
        // such as 610, is not copied at all.
        final ArrayList<CardFieldModel> mobilePhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> workPhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> homePhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> mainPhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> iPhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> workFaxArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> homeFaxArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> pagerArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> otherPhoneArray = new ArrayList<CardFieldModel>();
        final ArrayList<CardFieldModel> googleVoiceArray = new ArrayList<CardFieldModel>();
        for (final CardFieldModel field : fields) {
            switch (field.mSubtype) {
                case 601: {
                    workPhoneArray.add(field);
                    break;
                }
                case 602: {
                    homePhoneArray.add(field);
                    break;
                }
                case 603: {
                    mobilePhoneArray.add(field);
                    break;
                }
                case 604: {
                    mainPhoneArray.add(field);
                    break;
                }
                case 605: {
                    iPhoneArray.add(field);
                    break;
                }
                case 606: {
                    pagerArray.add(field);
                    break;
                }
                case 607: {
                    workFaxArray.add(field);
                    break;
                }
                case 608: {
                    homeFaxArray.add(field);
                    break;
                }
                case 609: {
                    otherPhoneArray.add(field);
                    break;
                }
                case 611: {
                    googleVoiceArray.add(field);
                    break;
                }
            }
        }
        sortFields.addAll(mobilePhoneArray);
        sortFields.addAll(workPhoneArray);
        sortFields.addAll(homePhoneArray);
        sortFields.addAll(mainPhoneArray);
        sortFields.addAll(iPhoneArray);
        sortFields.addAll(workFaxArray);
        sortFields.addAll(homeFaxArray);
        sortFields.addAll(pagerArray);
        sortFields.addAll(otherPhoneArray);
        sortFields.addAll(googleVoiceArray);
    }

    /**
     * Maps a field to an action number: phone 1, email 3, address 4, web 5, and an instant-message
     * field with subtype 901 gives 8. Case 9 has no break, so any other instant-message subtype
     * falls through to default and gives 0, as does every unlisted type.
     */
    public static int getActionByFieldType(final int type, final int subtype) {
        switch (type) {
            case 6: {
                return 1;
            }
            case 7: {
                return 3;
            }
            case 8: {
                return 5;
            }
            case 3: {
                return 4;
            }
            case 9: {
                if (subtype == 901) {
                    return 8;
                }
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Selects the drawable for an action. default comes first in the source but applies only when
     * no case matches, so actions 0, 1, 5 and any other unlisted value get selector_action_phone,
     * while 2, 3, 4, 6, 7 and 8 have their own drawables.
     */
    public static int getActionResourceID(final int action) {
        switch (action) {
            default: {
                return R.drawable.selector_action_phone;
            }
            case 2: {
                return R.drawable.selector_action_sms;
            }
            case 3: {
                return R.drawable.selector_action_email;
            }
            case 4: {
                return R.drawable.selector_action_map;
            }
            case 7: {
                return R.drawable.selector_action_hangouts;
            }
            case 6: {
                return R.drawable.selector_action_facetime;
            }
            case 8: {
                return R.drawable.selector_action_skype;
            }
        }
    }

    /**
     * Gives the field type of each of the 16 normalized groups by position, matching the add order
     * in createNormalizedFields. An ordinal outside 0 to 15 gives 0, which isEmptyField treats as
     * never empty.
     */
    public static int getFieldTypeByNormalizedFieldsOrdinal(final int ordinal) {
        switch (ordinal) {
            case 0: {
                return 1;
            }
            case 1: {
                return 6;
            }
            case 2: {
                return 7;
            }
            case 3: {
                return 100;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 9;
            }
            case 7: {
                return 104;
            }
            case 8: {
                return 10;
            }
            case 9: {
                return 105;
            }
            case 10: {
                return 14;
            }
            case 11: {
                return 11;
            }
            case 12: {
                return 101;
            }
            case 13: {
                return 103;
            }
            case 14: {
                return 12;
            }
            case 15: {
                return 102;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Returns the per-type field count limit: 1 for types 11, 12, 14, 104 and 105; 4 for 1 and 10;
     * 6 for 2 to 5, 7, 8 and 100; 10 for 9; and 16 for 6 and 101. Types 102 and 103, like any
     * unlisted type, get 0.
     */
    public static int getMaxNumberOfCardField(final int type) {
        switch (type) {
            case 11:
            case 12: {
                return 1;
            }
            case 14: {
                return 1;
            }
            case 100: {
                return 6;
            }
            case 104:
            case 105: {
                return 1;
            }
            case 101: {
                return 16;
            }
            case 6: {
                return 16;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 6;
            }
            case 9: {
                return 10;
            }
            case 10: {
                return 4;
            }
            case 1: {
                return 4;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * True for the Hangul compatibility consonants ㄱ to ㅎ, U+3131 to U+314E; getPhoneticSection
     * uses it to take a supplied phonetic directly as the Korean part.
     */
    private static boolean isKoreanPhonetic(final char c) {
        return c >= '\u3131' && c <= '\u314e';
    }
}
