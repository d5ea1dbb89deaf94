// Stand-in for the native address library (no .so here): no address format is detected, and full
// and map-searchable addresses are the non-empty parts joined with ", ", as far as the caller's
// buffer holds them.
package com.zenvetia.addrconvert;

public class JNISDK_ADDR {

	/**
	 * No format is detected: 0. userDefine is left as it came.
	 */
	public static int AddressFormatID(char[] street, char[] city, char[] state, char[] postalCode, char[] country,
			int formatID, char[] userDefine, int option, int language) {
		return 0;
	}

	/**
	 * The five parts in the order given, joined into out.
	 */
	public static int FullAddress(char[] street, char[] city, char[] state, char[] postalCode, char[] country,
			int formatID, char[] out) {
		return join(out, street, city, state, postalCode, country);
	}

	/**
	 * The four address parts in the order given, joined into out. The last part is a two-letter
	 * country or language code that picks the format, so it is not written.
	 */
	public static int GoogleMapAddress(char[] part1, char[] part2, char[] part3, char[] part4, char[] code,
			char[] out) {
		return join(out, part1, part2, part3, part4);
	}

	/**
	 * Returns the number of chars written; the rest of out stays '\0'.
	 */
	private static int join(char[] out, char[]... parts) {
		StringBuilder builder = new StringBuilder();
		for (char[] part : parts) {
			if (part == null) {
				continue;
			}
			String text = new String(part).replace("\0", "").trim();
			if (text.length() == 0) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(", ");
			}
			builder.append(text);
		}
		int count = Math.min(builder.length(), out.length);
		builder.getChars(0, count, out, 0);
		return count;
	}
}
