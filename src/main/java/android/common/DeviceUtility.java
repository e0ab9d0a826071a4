package android.common;

import android.common.log.Logger;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What the program tells the services about the device it runs on: model, system, version,
 * distribution channel and network.
 */
public class DeviceUtility {

	/**
	 * The application meta-data that names the distribution channel.
	 */
	public static final String CHANNEL_META_DATA = "UMENG_CHANNEL";

	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("DeviceUtility", "Failed to read the version name.", e);
			return "";
		}
	}

	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceOsInfo() {
		return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * Reads the channel id from the first line of a raw resource; Guid.empty when the line is
	 * empty or the resource can't be read.
	 */
	public static Guid loadChannelId(Context context, int resourceId) {
		StringBuilder text = new StringBuilder();
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resourceId);
			int c;
			while ((c = inputStream.read()) != -1 && c != '\n' && c != '\r') {
				if (c <= 127) {
					text.append((char) c);
				}
			}
		} catch (IOException e) {
			Logger.error("DeviceUtility", "Failed to read the channel id.", e);
			return Guid.empty;
		} finally {
			StreamUtility.closeQuietly(inputStream);
		}
		String guidString = text.toString().trim();
		return TextUtils.isEmpty(guidString) ? Guid.empty : Guid.parse(guidString);
	}

	public static String getChannelName(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object channel = info.metaData.get(CHANNEL_META_DATA);
				if (channel != null) {
					return channel.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("DeviceUtility", "Failed to read the channel name.", e);
		}
		return "";
	}

	public static boolean isNetWorkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The type of the connected network, such as "WIFI" or "MOBILE"; "NONE" when not connected.
	 */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() ? info.getTypeName() : "NONE";
	}

	/**
	 * The hardware address of the Wi-Fi interface, "" where the system does not show it.
	 */
	public static String getMac() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
					continue;
				}
				byte[] address = networkInterface.getHardwareAddress();
				if (address == null) {
					return "";
				}
				StringBuilder mac = new StringBuilder();
				for (byte b : address) {
					if (mac.length() > 0) {
						mac.append(':');
					}
					mac.append(String.format("%02X", b));
				}
				return mac.toString();
			}
		} catch (Exception e) {
			Logger.error("DeviceUtility", "Failed to read the mac address.", e);
		}
		return "";
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
