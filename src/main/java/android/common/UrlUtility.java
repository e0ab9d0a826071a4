package android.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Building the urls of the services' calls.
 */
public class UrlUtility {

	/**
	 * Puts the arguments in place of {0}, {1} ... in the pattern, each one url-encoded (a null
	 * argument gives an empty text).
	 */
	public static String format(String pattern, Object... args) {
		StringBuilder url = new StringBuilder(pattern.length() + 32);
		int index = 0;
		while (index < pattern.length()) {
			char c = pattern.charAt(index);
			int close = c == '{' ? pattern.indexOf('}', index) : -1;
			if (close > index + 1) {
				String number = pattern.substring(index + 1, close);
				if (TextUtils.isDigitsOnly(number)) {
					int argument = Integer.parseInt(number);
					if (argument < args.length) {
						url.append(encode(args[argument] == null ? "" : args[argument].toString()));
						index = close + 1;
						continue;
					}
				}
			}
			url.append(c);
			index++;
		}
		return url.toString();
	}

	/**
	 * Joins a root url and a relative url with one '/' between them; a relative url that is
	 * itself absolute is returned as it is.
	 */
	public static String combine(String rootUrl, String relativeUrl) {
		if (TextUtils.isEmpty(rootUrl)) {
			return relativeUrl;
		}
		if (TextUtils.isEmpty(relativeUrl)) {
			return rootUrl;
		}
		if (relativeUrl.contains("://")) {
			return relativeUrl;
		}
		boolean endsWithSlash = rootUrl.endsWith("/");
		boolean startsWithSlash = relativeUrl.startsWith("/");
		if (endsWithSlash && startsWithSlash) {
			return rootUrl + relativeUrl.substring(1);
		}
		if (endsWithSlash || startsWithSlash) {
			return rootUrl + relativeUrl;
		}
		return rootUrl + "/" + relativeUrl;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
