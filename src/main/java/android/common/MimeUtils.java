package android.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Mime types the program treats as pictures (shown in the image viewers, asked for in the
 * attachment filters).
 */
public class MimeUtils {

	private static final List<String> IMAGE_MIME_TYPES = Collections.unmodifiableList(Arrays.asList(
			"image/jpeg", "image/jpg", "image/png", "image/gif", "image/bmp", "image/webp"));

	public static List<String> getImageMimeTypeList() {
		return IMAGE_MIME_TYPES;
	}
}
