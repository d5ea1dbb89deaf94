// Stand-in for the native phonetic library (no .so here): a Hangul syllable gives its initial
// consonant and kana text gives its hiragana reading, both by plain arithmetic; Chinese readings,
// Hanja readings and Thai indexes are not found.
package com.zenvetia.phonetic;

public class JNISDK_PHONETIC {

	private static final String HANGUL_INITIALS = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e";

	/**
	 * A Hangul syllable gives its initial consonant as a compatibility jamo (each initial covers
	 * 21 × 28 = 588 syllables); anything else gives 0xFFFF (none).
	 */
	public static char KSFindVoice(char c, int mode) {
		if (c >= '\uac00' && c <= '\ud7a3') {
			return HANGUL_INITIALS.charAt((c - '\uac00') / 588);
		}
		return '\uffff';
	}

	/**
	 * Text made only of kana gives its hiragana reading in out and 1; any other text gives 0.
	 */
	public static int JPFindVoice(char[] text, char[] out, byte[] dataDir, byte mode) {
		int length = 0;
		while (length < text.length && text[length] != '\0') {
			char c = text[length];
			if (c >= '\u30a1' && c <= '\u30f6') {
				c = (char) (c - 0x60);
			} else if (c < '\u3041' || c > '\u3096') {
				return 0;
			}
			if (length >= out.length) {
				return 0;
			}
			out[length] = c;
			length++;
		}
		return length > 0 ? 1 : 0;
	}

	/**
	 * No zhuyin (mode 1), pinyin (2) or stroke (3) reading: 0xFFFF.
	 */
	public static char CHFindVoice(char c, int mode) {
		return '\uffff';
	}

	/**
	 * No Thai index: -1.
	 */
	public static byte Thai2index(char[] text) {
		return -1;
	}
}
