package android.common;

import android.content.Context;

/**
 * Application wide constants. The global services are found under one server address, read from
 * the system property "mimeno.server"; every service root is that address plus the service name.
 */
public class AppConstants {

	/**
	 * Name of the setting that holds the global server address.
	 */
	public static final String SERVER_PROPERTY = "mimeno.server";

	/**
	 * Address used when the setting is absent: this machine.
	 */
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8380/";

	/**
	 * Set while the task screens are opened from the calendar grid.
	 */
	public static boolean IS_CALENDAR_GRID = false;

	/**
	 * Set while a checkpoint detail screen is open, so the task screens report back to it.
	 */
	public static boolean IS_CHECKPOINT_DETAIL_GRID = false;

	private static String getServer() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		return server.endsWith("/") ? server : server + "/";
	}

	public static String getGlobalDirectoryService(Context context) {
		return getServer() + "globaldirectory/";
	}

	/** Callers append "/UI/..." to this root, so it carries no trailing slash. */
	public static String getGlobalboService(Context context) {
		return getServer() + "globalbo";
	}
}
