package android.common;

import android.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacking zip files.
 */
public class ZipFileUtils {

	/**
	 * Unpacks every entry of the zip file into the directory; false when the file can't be read or
	 * an entry would land outside the directory.
	 */
	public static boolean unzip(File zipFile, File directory) {
		ZipInputStream input = null;
		try {
			String root = directory.getCanonicalPath() + File.separator;
			input = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				File target = new File(directory, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					Logger.error("ZipFileUtils", "Entry outside the directory: " + entry.getName());
					return false;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream output = new FileOutputStream(target);
				try {
					int count;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
				} finally {
					output.close();
				}
			}
			return true;
		} catch (IOException e) {
			Logger.error("ZipFileUtils", "Failed to unzip " + zipFile, e);
			return false;
		} finally {
			StreamUtility.closeQuietly(input);
		}
	}
}
