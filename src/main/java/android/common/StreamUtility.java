package android.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading whole streams.
 */
public class StreamUtility {

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		return output.toByteArray();
	}

	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open.
	 */
	public static String readStream(InputStream inputStream) throws IOException {
		return new String(readBytes(inputStream), "UTF-8");
	}

	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more can be done with a stream that fails to close
			}
		}
	}
}
