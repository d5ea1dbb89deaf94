package com.zenvetia.bcr.worldcard.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: existence checks, copy, delete, listing and zip archives.
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Deletes a file, or a folder with everything in it. True when nothing is left at the path.
	 */
	public static boolean deleteFile(String path) {
		return path != null && deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isFileExists(File file) {
		return file != null && file.exists();
	}

	/**
	 * True for an existing plain file that can be read.
	 */
	public static boolean isReadableFile(String path) {
		return path != null && isReadableFile(new File(path));
	}

	public static boolean isReadableFile(File file) {
		return file != null && file.isFile() && file.canRead();
	}

	/**
	 * Copies source over target, creating the target's folder. A failed copy leaves no target.
	 */
	public static boolean copyFile(String sourcePath, String targetPath) {
		File target = new File(targetPath);
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			target.delete();
			return false;
		}
	}

	/**
	 * Copies an image, shrinking it first when it is large: when it can be sampled down for 1600
	 * by 1200 or holds more than 2,000,000 pixels, it is decoded within 1200 by 1600 and saved as
	 * JPEG; otherwise the bytes are copied as they are.
	 */
	public static boolean copyFileForResize(String sourcePath, String targetPath) {
		BitmapFactory.Options options = BitmapUtil.getSizeOptions(sourcePath);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		int sampleSize = BitmapUtil.computeSampleSize(options.outWidth, options.outHeight, 1600, 1200);
		if (sampleSize > 1 || options.outWidth * options.outHeight > 2000000) {
			Bitmap bitmap = BitmapUtil.loadBitmapAndSizeLimitByResizing(sourcePath, 1200f, 1600f);
			if (bitmap == null) {
				return false;
			}
			boolean saved = BitmapUtil.saveBitmapToJPG(bitmap, targetPath);
			bitmap.recycle();
			return saved;
		}
		return copyFile(sourcePath, targetPath);
	}

	/**
	 * Moves source to target, replacing an existing target.
	 */
	public static boolean renameFile(String sourcePath, String targetPath) {
		File source = new File(sourcePath);
		if (!source.exists()) {
			return false;
		}
		File target = new File(targetPath);
		if (source.equals(target)) {
			return true;
		}
		deleteFile(target);
		return source.renameTo(target);
	}

	/**
	 * Size in bytes; 0 for a missing file.
	 */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * Free bytes on the storage that holds path (or its nearest existing parent folder).
	 */
	public static long getAvailableStorageSpace(String path) {
		File file = new File(path);
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return file == null ? 0 : file.getUsableSpace();
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] readBytesFromFile(String path) {
		if (!isReadableFile(path)) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The files in the given folders whose names end with one of the suffixes (any case), newest
	 * first. Never null.
	 */
	public static File[] listFilesByLastModifiedTime(String[] dirs, String[] suffixes) {
		ArrayList<File> result = new ArrayList<File>();
		for (String dir : dirs) {
			File[] files = new File(dir).listFiles();
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String name = file.getName().toLowerCase();
				for (String suffix : suffixes) {
					if (file.isFile() && name.endsWith(suffix.toLowerCase())) {
						result.add(file);
						break;
					}
				}
			}
		}
		File[] array = result.toArray(new File[0]);
		Arrays.sort(array, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return Long.compare(file2.lastModified(), file1.lastModified());
			}
		});
		return array;
	}

	/**
	 * Writes destDir + zipName holding the given files and folders: a file goes in by its name, a
	 * folder by its own name with everything under it ("images/1Front.jpg"). Missing paths are
	 * skipped. progress (may be null) gets arg1 = percent of the files written.
	 */
	public static boolean zipFiles(ArrayList<String> paths, String destDir, String zipName, Handler progress) {
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();
		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				collect(file, file.getName(), files, names);
			}
		}
		new File(destDir).mkdirs();
		File zip = new File(destDir, zipName);
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				if (file.isDirectory()) {
					out.putNextEntry(new ZipEntry(names.get(i) + "/"));
				} else {
					out.putNextEntry(new ZipEntry(names.get(i)));
					try (InputStream in = new FileInputStream(file)) {
						copy(in, out);
					}
				}
				out.closeEntry();
				if (progress != null) {
					progress.obtainMessage(0, (i + 1) * 100 / files.size(), 0).sendToTarget();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void collect(File file, String name, ArrayList<File> files, ArrayList<String> names) {
		files.add(file);
		names.add(name);
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					collect(child, name + "/" + child.getName(), files, names);
				}
			}
		}
	}

	/**
	 * Extracts the archive into destDir, keeping its folders. Entries that would land outside
	 * destDir are skipped.
	 */
	public static boolean unzipFile(String zipPath, String destDir) {
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
			String root = new File(destDir).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					copy(in, out);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
