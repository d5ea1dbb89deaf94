// Stand-in for the native XLSX writer (no .so here): it hands on to the served fastexcel library
// (org.dhatim:fastexcel), so the export writes a real workbook with one sheet.
package com.zenvetia.exchange;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class JNISDK_XLSX {

	private static OutputStream mStream;
	private static Workbook mWorkbook;
	private static Worksheet mSheet;

	/**
	 * Opens the workbook at path. rootPath and password are not needed here. Returns 0, or -1 when
	 * the file can't be created.
	 */
	public static int OpenFile(byte[] path, byte[] rootPath, byte[] password) {
		try {
			mStream = new FileOutputStream(new String(path));
		} catch (IOException e) {
			return -1;
		}
		mWorkbook = new Workbook(mStream, "WorldCard", "1.0");
		mSheet = mWorkbook.newWorksheet("Sheet1");
		return 0;
	}

	/**
	 * Writes the UTF-8 text into the cell at row, col (both from 0).
	 */
	public static int WriteRecordString(int row, int col, byte[] text) {
		if (mSheet == null) {
			return -1;
		}
		mSheet.value(row, col, new String(text, StandardCharsets.UTF_8));
		return 0;
	}

	/**
	 * Sets the width (in characters) of the columns firstCol to lastCol.
	 */
	public static int SettingColumnTextFormat(int firstCol, int lastCol, int width) {
		if (mSheet == null) {
			return -1;
		}
		for (int col = firstCol; col <= lastCol; col++) {
			mSheet.width(col, width);
		}
		return 0;
	}

	/**
	 * Finishes the workbook and closes the file.
	 */
	public static int CloseFile() {
		if (mWorkbook == null) {
			return -1;
		}
		int result = 0;
		try {
			mWorkbook.finish();
			mStream.close();
		} catch (IOException e) {
			result = -1;
		}
		mWorkbook = null;
		mSheet = null;
		mStream = null;
		return result;
	}
}
