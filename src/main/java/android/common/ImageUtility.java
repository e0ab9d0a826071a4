package android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reading images from files without loading more pixels than the screen needs.
 */
public class ImageUtility {

	/**
	 * Fills options with the size and type of the image in the file, without decoding its pixels.
	 */
	public static void getBitmapOptions(String filePath, BitmapFactory.Options options) {
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inJustDecodeBounds = false;
	}

	/**
	 * Decodes the image in the file, sampled down by a power of two so that it is no more than
	 * about twice the given width and height; null when the file is not an image.
	 */
	public static Bitmap getImageWithFilePathAndSize(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		getBitmapOptions(filePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
