/*
 * Reports byte counts for the internal data directory and the external storage directory by
 * multiplying StatFs block counts by the block size, totals file sizes under a directory by
 * recursion, and turns byte counts into short readable text. The external-storage methods first
 * check that the storage is mounted and return -1 otherwise.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class DeviceMemoryUtil {

    /**
    * Returns true if external storage is mounted
    */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		// Available blocks are the ones this app may use, so the product can be less than the raw
		// free space.
		return availableBlocks * blockSize;
	}
	
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}
	
	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			return availableBlocks * blockSize;
		} else {
			// -1 marks unmounted storage, unlike a real count of 0 bytes.
			return -1;
		}
	}

    /**
     * return directory size
     * @param path path
     * @return folder size
     */
	public static long getFolderSize(File path) {
		long size = 0;
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			// listFiles returns null when the directory can't be read
			if (children == null)
				return size;
			for (File child : children)
				size += getFolderSize(child);
			return size;
		}
		// Plain files add their own length; a directory's total is the sum over its descendants.
		size = path.length();
		return size;
	}
	
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}
	
	public static String readableFileSize(long size) {
	    // The -1 from the external methods also prints as "0", with no unit.
	    if (size <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // This is the whole-number base-1024 logarithm: 1536 gives 1, so 1536/1024 prints as "1.5
	    // kB".
	    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
	    return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
