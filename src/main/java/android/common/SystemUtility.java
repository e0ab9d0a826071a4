package android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Intents that hand a job to another app: the browser, the dialer, the mail app.
 */
public class SystemUtility {

	/**
	 * The authority of the program's FileProvider, through which attached files are shared.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "mimeno.app.fileprovider";

	public static Intent createOpenWebIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	public static Intent createDialIntent(String phoneNumber) {
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
	}

	public static Intent createSendEmailIntent(String to) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
	}

	public static Intent createSendEmailIntent(String to, String subject) {
		Intent intent = createSendEmailIntent(to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		return intent;
	}

	public static Intent createSendEmailIntentWithContent(String subject, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		return intent;
	}

	/**
	 * A mail to the address (none when empty) with the file attached.
	 */
	public static Intent createSendEmailIntent(Context context, String to, String subject, String attachmentPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		if (to != null && to.length() > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		attach(context, intent, attachmentPath);
		return intent;
	}

	/**
	 * A mail with a text and a picture attached.
	 */
	public static Intent createSendEmailContainerImageIntent(Context context, String subject, String text, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		attach(context, intent, imagePath);
		return intent;
	}

	private static void attach(Context context, Intent intent, String filePath) {
		Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(filePath));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
