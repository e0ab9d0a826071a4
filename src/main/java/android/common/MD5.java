package android.common;

import android.common.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5 {

	public static String calculateMD5(String text) {
		MessageDigest digest = newDigest();
		return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The digest of the file's content; null when the file can't be read.
	 */
	public static String getMd5ByFile(File file) {
		MessageDigest digest = newDigest();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			Logger.error("MD5", "Failed to read " + file, e);
			return null;
		} finally {
			StreamUtility.closeQuietly(inputStream);
		}
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16));
			hex.append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
