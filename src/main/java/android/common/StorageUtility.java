package android.common;

import android.common.log.Logger;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths and files on the device's storage.
 */
public class StorageUtility {

	/**
	 * Joins two path parts with exactly one separator between them.
	 */
	public static String combinePath(String path1, String path2) {
		if (TextUtils.isEmpty(path1)) {
			return path2;
		}
		if (TextUtils.isEmpty(path2)) {
			return path1;
		}
		boolean endsWithSeparator = path1.endsWith("/");
		boolean startsWithSeparator = path2.startsWith("/");
		if (endsWithSeparator && startsWithSeparator) {
			return path1 + path2.substring(1);
		}
		if (endsWithSeparator || startsWithSeparator) {
			return path1 + path2;
		}
		return path1 + "/" + path2;
	}

	/**
	 * Copies the file, making the target's folder when it is missing and replacing the target.
	 */
	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream input = new FileInputStream(source);
		try {
			OutputStream output = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	/**
	 * The whole content of the file; null when it can't be read.
	 */
	public static byte[] getFileBytes(String filePath) {
		InputStream input = null;
		try {
			input = new FileInputStream(filePath);
			return StreamUtility.readBytes(input);
		} catch (IOException e) {
			Logger.error("StorageUtility", "Failed to read " + filePath, e);
			return null;
		} finally {
			StreamUtility.closeQuietly(input);
		}
	}

	public static String convertInputStreamToString(InputStream inputStream) throws IOException {
		try {
			return StreamUtility.readStream(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Deletes the file when there is one; IOException when it stays.
	 */
	public static void deleteFile(String filePath) throws IOException {
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (file.isFile() && !file.delete()) {
			throw new IOException("Failed to delete " + filePath);
		}
	}

	/**
	 * Deletes the file, or the folder with everything in it; IOException when something stays.
	 */
	public static void deleteFileOrDirectory(String path) throws IOException {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		deleteRecursively(new File(path));
	}

	private static void deleteRecursively(File file) throws IOException {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("Failed to delete " + file);
		}
	}
}
