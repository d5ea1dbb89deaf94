/*
 * Holds fixed lookup tables that the card list and the kana and Thai handling read; nothing here
 * computes, so each table must be kept consistent with its partner by hand. Every INTERVALS array
 * starts at 0, rises, and ends at the index of "#" in its table, so each mark it names lies inside
 * that table. Any table edit that adds or removes an entry shifts the positions after it, and the
 * matching INTERVALS array has to be renumbered. The two kana arrays at the end pair their
 * characters by index.
 */
package com.zenvetia.bcr.worldcard.defs;

/**
 * Tables of the card list's index bar, one per sort language. Each INDEX_BAR_TABLE_* lists, in
 * sort order, every section letter the card queries give for that language (stroke counts as
 * decimal text, as the adapters show them), with "#" last; the matching INDEX_BAR_TABLE_INTERVALS_*
 * holds the ascending positions of the letters drawn on the bar.
 */
public class UIDefs {
	/**
	 * 27 entries: A to Z at 0–25 and "#" at 26.
	 */
	public static final String[] INDEX_BAR_TABLE_ENGLISH = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
		"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Every position from 0 to 26 is listed, so each entry of the English table gets its own mark.
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_ENGLISH = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};

	/**
	 * 75 entries: 48 kana at 0–47, A to Z at 48–73, "#" at 74.
	 */
	public static final String[] INDEX_BAR_TABLE_JAPANESE = {
		"\u3042", "\u3044", "\u3046", "\u3048", "\u304a", "\u304b", "\u304d", "\u304f", "\u3051", "\u3053", "\u3055", "\u3057", "\u3059", "\u305b", "\u305d", "\u305f",
		"\u3061", "\u3064", "\u3066", "\u3068", "\u306a", "\u306b", "\u306c", "\u306d", "\u306e", "\u306f", "\u3072", "\u3075", "\u3078", "\u307b", "\u307e", "\u307f",
		"\u3080", "\u3081", "\u3082", "\u3084", "\u3086", "\u3088", "\u3089", "\u308a", "\u308b", "\u308c", "\u308d", "\u308f", "\u3090", "\u3091", "\u3092", "\u3093",
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
		"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Ten kana marks, mostly five apart, then 48 (the first Latin letter, "A") and 74 ("#"); B to
	 * Z get no mark of their own.
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_JAPANESE = {0, 5, 10, 15, 20, 25, 30, 35, 38, 43, 48, 74};

	/**
	 * 46 entries: 19 jamo at 0–18, A to Z at 19–44, "#" at 45.
	 */
	public static final String[] INDEX_BAR_TABLE_KOREAN = {
		"\u3131", "\u3132", "\u3134", "\u3137", "\u3138", "\u3139", "\u3141", "\u3142", "\u3143", "\u3145", "\u3146", "\u3147", "\u3148", "\u3149", "\u314a", "\u314b",
		"\u314c", "\u314d", "\u314e", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Fourteen jamo marks that skip five of the 19 jamo, then 19 ("A") and 45 ("#").
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_KOREAN = {0, 2, 3, 5, 6, 7, 9, 11, 12, 14, 15, 16, 17, 18, 19, 45};

	/**
	 * 64 entries: 37 Zhuyin symbols at 0–36, A to Z at 37–62, "#" at 63.
	 */
	public static final String[] INDEX_BAR_TABLE_ZHUYIN = {
		"\u3105", "\u3106", "\u3107", "\u3108", "\u3109", "\u310a", "\u310b", "\u310c", "\u310d", "\u310e", "\u310f", "\u3110", "\u3111", "\u3112", "\u3113", "\u3114",
		"\u3115", "\u3116", "\u3117", "\u3118", "\u3119", "\u311a", "\u311b", "\u311c", "\u311d", "\u311e", "\u311f", "\u3120", "\u3121", "\u3122", "\u3123", "\u3124",
		"\u3125", "\u3126", "\u3127", "\u3128", "\u3129", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
		"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Uneven steps among the symbols (21 then 34, for example), then 37 ("A") and 63 ("#").
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_ZHUYIN = {0, 4, 8, 11, 14, 18, 21, 34, 37, 63};

	/**
	 * 75 entries: stroke counts "1" to "48" at 0–47, so a count is its position plus one, then A
	 * to Z at 48–73 and "#" at 74.
	 */
	public static final String[] INDEX_BAR_TABLE_STROKE = {
		"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
		"17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32",
		"33", "34", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45", "46", "47", "48",
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
		"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Every other count from "1" (position 0) to "29" (position 28), then 48 ("A") and 74 ("#");
	 * counts above 29 get no mark.
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_STROKE = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 48, 74};

	/**
	 * 71 entries: the same 44 consonants as THAI_TABLE at 0–43, A to Z at 44–69, "#" at 70.
	 */
	public static final String[] INDEX_BAR_TABLE_THAI = {
		"\u0e01", "\u0e02", "\u0e03", "\u0e04", "\u0e05", "\u0e06", "\u0e07", "\u0e08", "\u0e09", "\u0e0a", "\u0e0b", "\u0e0c", "\u0e0d", "\u0e0e", "\u0e0f", "\u0e10",
		"\u0e11", "\u0e12", "\u0e13", "\u0e14", "\u0e15", "\u0e16", "\u0e17", "\u0e18", "\u0e19", "\u0e1a", "\u0e1b", "\u0e1c", "\u0e1d", "\u0e1e", "\u0e1f", "\u0e20",
		"\u0e21", "\u0e22", "\u0e23", "\u0e25", "\u0e27", "\u0e28", "\u0e29", "\u0e2a", "\u0e2b", "\u0e2c", "\u0e2d", "\u0e2e", "A", "B", "C", "D",
		"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
		"U", "V", "W", "X", "Y", "Z", "#"
	};
	/**
	 * Every second consonant from 0 to 42, then 44 ("A") and 70 ("#").
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_THAI = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 70};

	/**
	 * 30 entries: A to Z, three further letters at 26–28, "#" at 29.
	 */
	public static final String[] INDEX_BAR_TABLE_SWEDEN = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
		"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "\u00c5", "\u00c4", "\u00d6", "#"
	};
	/**
	 * Every position from 0 to 29 is drawn.
	 */
	public static final int[] INDEX_BAR_TABLE_INTERVALS_SWEDEN = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

	/** Thai consonants in the order of the phonetic library's Thai index. */
	public static final String[] THAI_TABLE = {
		"\u0e01", "\u0e02", "\u0e03", "\u0e04", "\u0e05", "\u0e06", "\u0e07", "\u0e08", "\u0e09", "\u0e0a", "\u0e0b", "\u0e0c", "\u0e0d", "\u0e0e", "\u0e0f", "\u0e10",
		"\u0e11", "\u0e12", "\u0e13", "\u0e14", "\u0e15", "\u0e16", "\u0e17", "\u0e18", "\u0e19", "\u0e1a", "\u0e1b", "\u0e1c", "\u0e1d", "\u0e1e", "\u0e1f", "\u0e20",
		"\u0e21", "\u0e22", "\u0e23", "\u0e25", "\u0e27", "\u0e28", "\u0e29", "\u0e2a", "\u0e2b", "\u0e2c", "\u0e2d", "\u0e2e"
	};

	/** Katakana and the hiragana at the same position. */
	public static final char[] JAPAN_KATAKANA = "\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6".toCharArray();
	/**
	 * Same length (86) as JAPAN_KATAKANA; an edit to one must be matched in the other, or every
	 * pair after the edit shifts.
	 */
	public static final char[] JAPAN_HIRAGANA = "\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096".toCharArray();
}
