// Stand-in for the native licence/trial library (no .so here): it answers as an unlicensed copy
// whose trial has run out. GetCount gives 0 (never a negative number, which would mean
// unlimited), payment-file and protection checks fail, and what it encodes or decodes is handed
// back as it came.
package com.zenvetia.lite;

public class JNISDK_LITE {

	/**
	 * Trial uses left (kind 1 new cards and scans, kind 2 imports): none.
	 */
	public static int GetCount(byte[] rootPath, int kind) {
		return 0;
	}

	/**
	 * The trial has already run out; nothing is left to use up.
	 */
	public static void OverTrialTimes(byte[] rootPath, char[] id, int times) {
	}

	/**
	 * 0 would mean a valid payment file; there is none.
	 */
	public static int VerifyPaymentFile(byte[] dataDir, byte[] account, int language) {
		return -1;
	}

	/**
	 * No licence file is written.
	 */
	public static void GeneratePaymentFile(byte[] dataDir, byte[] packageName, byte[] license, byte[] account) {
	}

	/**
	 * The ID comes back as it came (as far as out holds it).
	 */
	public static void EncodeID(char[] id, int length, char[] out) {
		System.arraycopy(id, 0, out, 0, Math.min(Math.min(length, id.length), out.length));
	}

	/**
	 * out[0] is the value type (0 plain) and the text comes back as it came from out[1] on.
	 */
	public static int ExportFieldEx2(byte[] rootPath, char[] account, char[] data, char[] out, int language) {
		out[0] = 0;
		System.arraycopy(data, 0, out, 1, Math.min(data.length, out.length - 1));
		return 0;
	}

	/**
	 * The protection check fails; out is left as it came.
	 */
	public static int Protection(byte[] rootPath, byte[] account, int language, char[] data, int length,
			char[] encodedID, int encodedLength, char[] out, int mode) {
		return -1;
	}

	/**
	 * The bytes come back as they came; returns how many were written.
	 */
	public static int UrlEasyEncodeEx_Bin(byte[] in, int length, byte[] out, int language) {
		int count = Math.min(Math.min(length, in.length), out.length);
		System.arraycopy(in, 0, out, 0, count);
		return count;
	}

	/**
	 * The data is left as it came, and the server reply is never read as a registration
	 * (never 1 or 3).
	 */
	public static int ServerEasyDecodeEx_Bin(byte[] licenseType, byte[] data, int length, char[] key, int language) {
		return -1;
	}
}
