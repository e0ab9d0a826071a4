/*
 * Persists per-install settings such as user and corporation identifiers, access tokens, service
 * root addresses, prompt flags, notification switches and read-marker timestamps, all through
 * static get/set pairs that keep no state of their own. Each key lives in one of two stores: the
 * app-wide configuration object returned by CollaborationHeart.getAppConfigration(), or the
 * private SharedPreferences file named "config" opened from the passed Context. Each key is read
 * and written through the same store. Most getters fall back to a fixed default (empty string,
 * Guid.empty, false, true or the epoch), so callers may read before anything is written. Two
 * helpers stand apart: one reads a Guid from the first line of a raw resource, the other packs a
 * dotted version name into a single comparable long.
 */
package collaboration.infrastructure.utilities;

import android.common.Guid;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Has no fields and every method is static, so each call fetches its store afresh and nothing is
 * cached between calls.
 */
public class DirectoryConfiguration
{
	/**
	 * The value comes from the app-wide configuration object, not from context; Guid.empty is
	 * returned until setUserId has stored an id.
	 */
	public static Guid getUserId(Context context)
	{
		return CollaborationHeart.getAppConfigration().getGuid("userId",Guid.empty);
	}
	
	public static void setUserId(Context context, Guid userId)
	{
		CollaborationHeart.getAppConfigration().setGuid("userId", userId);
	}
	
	/**
	 * Yields an empty string rather than null when no token is stored, so callers test for
	 * emptiness.
	 */
	public static String getAccessToken(Context context)
	{
		return CollaborationHeart.getAppConfigration().getString("accessToken","");
	}
	
	public static void setAccessToken(Context context, String accessToken)
	{
		CollaborationHeart.getAppConfigration().setString("accessToken", accessToken);
	}
	
	public static String getO365AccessToken(Context context)
	{
		// The "config" file is opened on every call; Android keeps one SharedPreferences instance
		// per name in the process, so the repeated lookup does not reread the file each time.
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("O365accessToken", "");
	}
	
	/**
	 * The task id's text form is the key, giving one flag per task inside the same "config" file
	 * that also holds the fixed-name keys; a null taskId throws NullPointerException on toString.
	 */
	public static void setShowGroupMemberNickName(Context context, Guid taskId, boolean isShow) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean(taskId.toString(), isShow);
		// commit writes synchronously before returning, so a getter called right afterwards sees
		// the new value.
		editor.commit();
	}
	
	public static boolean isShowGroupMemberNickName(Context context, Guid taskId){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// A task that was never set reads as false, so nicknames are hidden by default.
		return config.getBoolean(taskId.toString(), false);
	}
	
	/**
	 * Kept under "O365accessToken", separate from the root-site token, so setting one never
	 * overwrites the other.
	 */
	public static void setO365AccessToken(Context context, String accessToken)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("O365accessToken", accessToken);
		editor.commit();
	}
	
	/**
	 * Written under its own key, independent of the O365 access token written by
	 * setO365AccessToken.
	 */
	public static void setO365RootSiteAccessToken(Context context, String accessToken)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("O365RootSiteAccessToken", accessToken);
		editor.commit();
	}

	public static String getO365RootSiteAccessToken(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no root-site token has been stored.
		return config.getString("O365RootSiteAccessToken", "");
	}
	
	/**
	 * This flag is read back by getDefaultMossService and changes the address it returns.
	 */
	public static void setO365IsGraphOrFiles(Context context, boolean isGraphOrFiles)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean("O365IsGraphOrFiles", isGraphOrFiles);
		editor.commit();
	}

	/**
	 * Defaults to true, so with nothing stored getDefaultMossService still appends the version
	 * segment.
	 */
	public static boolean getO365IsGraphOrFiles(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getBoolean("O365IsGraphOrFiles", true);
	}
	
	public static void setLocusGuidIsShowed(Context context, boolean isShowed)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putBoolean("LocusGuidIsShowed", isShowed);
		editor.commit();
	}

	/**
	 * False until setLocusGuidIsShowed(context, true) has run.
	 */
	public static boolean getLocusGuidIsShowed(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getBoolean("LocusGuidIsShowed", false);
	}
	
	public static String getDefaultDirectoryService(Context context)
	{
		// Read from the app-wide configuration, so context plays no part in the result.
		return CollaborationHeart.getAppConfigration().getString("defaultDirectoryService","");
	}
	
	public static void setDefaultDirectoryService(Context context, String defaultDirectoryService)
	{
		CollaborationHeart.getAppConfigration().setString("defaultDirectoryService", defaultDirectoryService);
	}
	
	public static boolean isShowedBatteryPrompt(Context context) {
		// Getter and setter share the literal key "isShowedBatteyPrompt"; both must keep it
		// identical or the stored flag is no longer found.
		return CollaborationHeart.getAppConfigration().getBoolean("isShowedBatteyPrompt",false);
	}
	
	public static void setIsShowedBatteryPrompt(Context context, boolean isShowedBatteryPrompt) {
		CollaborationHeart.getAppConfigration().setBoolean("isShowedBatteyPrompt",isShowedBatteryPrompt);
	
	}
	
	/**
	 * False until the prompt has been recorded as shown through setIsShowedDataPrompt.
	 */
	public static boolean isShowedDataPrompt(Context context) {
		return CollaborationHeart.getAppConfigration().getBoolean("isShowedDataPrompt",false);
	}
	
	public static void setIsShowedDataPrompt(Context context, boolean isShowedDataPrompt) {
		CollaborationHeart.getAppConfigration().setBoolean("isShowedDataPrompt",isShowedDataPrompt);
	}
	
	public static String getDefaultMomentService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no moment service address has been stored.
		return config.getString("defaultMomentService", "");
	}
	
	public static void setDefaultMomentService(Context context, String defaultMomentService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultMomentService", defaultMomentService);
		editor.commit();
	}
	
	/**
	 * Paired with setDefaultMindRadarService further down, which writes the same
	 * "defaultMindRadarService" key.
	 */
	public static String getDefaultMindRadarService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultMindRadarService", "");
	}
	
	/**
	 * Stores the address exactly as given, without the version suffix that getDefaultMossService
	 * may add on read.
	 */
	public static void setDefaultMossService(Context context, String defaultMossService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultMossService", defaultMossService);
		editor.commit();
	}
	
	/**
	 * The returned address can differ from what was stored: passing it straight back to
	 * setDefaultMossService would store the suffix and a later read would append it a second time.
	 */
	public static String getDefaultMossService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String serverRootUrl = config.getString("defaultMossService", "");
		// Example: stored "X" with the flag true (its default) returns "X/v1.0"; with the flag
		// false it returns "X". An empty stored value with the flag true gives just "/v1.0".
		if(getO365IsGraphOrFiles(context)){
			serverRootUrl = serverRootUrl + "/v1.0";
		}
		return serverRootUrl;
	}
	
	public static void setDefaultMossCollectorService(Context context, String defaultMossCollectorService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultMossCollectorService", defaultMossCollectorService);
		editor.commit();
	}
	
	/**
	 * Returned as stored; unlike getDefaultMossService, no version segment is ever appended here.
	 */
	public static String getDefaultMossCollectorService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultMossCollectorService", "");
	}
	
	public static void setOtherMossService(Context context, String otherMossService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("otherMossService", otherMossService);
		editor.commit();
	}
	
	/**
	 * Also returned unchanged, independent of the O365IsGraphOrFiles flag.
	 */
	public static String getOtherMossService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("otherMossService", "");
	}
	
	public static void setYammerAccessToken(Context context, String yammerAccessToken)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("yammerAccessToken", yammerAccessToken);
		editor.commit();
	}
	
	/**
	 * Empty string when no token has been stored.
	 */
	public static String getYammerAccessToken(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("yammerAccessToken", "");
	}
	
	public static void setDefaultMossResultId(Context context, String defaultMossResultId)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultMossResultId", defaultMossResultId);
		editor.commit();
	}
	
	/**
	 * Kept as a plain string; no parsing into Guid takes place here, unlike the corporation and
	 * device ids.
	 */
	public static String getDefaultMossResultId(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultMossResultId", "");
	}
	
	public static void setDefaultMindRadarService(Context context, String defaultMindRadarService){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultMindRadarService", defaultMindRadarService);
		editor.commit();
	}
	
	/**
	 * Uses the app-wide configuration, while most neighbouring service addresses use the "config"
	 * file.
	 */
	public static String getDefaultTalkTimeService(Context context)
	{
		return CollaborationHeart.getAppConfigration().getString("DefaultTalkTimeService", "");
	}
	
	public static void setDefaultTalkTimeService(Context context, String defaultTalkTimeService)
	{
		CollaborationHeart.getAppConfigration().setString("DefaultTalkTimeService", defaultTalkTimeService);
	}

	/**
	 * Falls back to 0 milliseconds, so a timestamp that was never set reads as the epoch.
	 */
	public static Date getTalkTimeSettingsTimestamp(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return new Date(config.getLong("TalkTimeSettingsTimestamp", 0));
	}

	public static void setTalkTimeSettingsTimestamp(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Saved as milliseconds since the epoch via getTime; a null date throws
		// NullPointerException.
		editor.putLong("TalkTimeSettingsTimestamp", date.getTime());
		editor.commit();
	}
	
	/**
	 * Empty string when no news board service has been stored.
	 */
	public static String getDefaultNewsBoardService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultNewsBoardService", "");
	}
	
	public static void setDefaultNewsBoardService(Context context, String defaultNewsBoardService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultNewsBoardService", defaultNewsBoardService);
		editor.commit();
	}
	
	/**
	 * Empty string when no data cube service has been stored.
	 */
	public static String getDefaultDataCubeService(Context context) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultDataCubeService", "");
	}

	public static void setDefaultDataCubeService(Context context, String defaultDataCubeService) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultDataCubeService", defaultDataCubeService);
		editor.commit();
	}
	
	/**
	 * Empty string when no task force service has been stored.
	 */
	public static String getDefaultTaskForceService(Context context) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultTaskForceService", "");
	}

	public static void setDefaultTaskForceService(Context context, String defaultTaskForceService) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultTaskForceService", defaultTaskForceService);
		editor.commit();
	}
	
	public static void setDefaultConchShellService(Context context, String defaultConchShellService){
		
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultConchShellService", defaultConchShellService);
		editor.commit();
	}
	
	/**
	 * Empty string when no conch shell service has been stored.
	 */
	public static String getDefaultConchShellService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultConchShellService", "");
	}
	
	public static void setDefaultCalendarGridService(Context context, String defaultCalendarGridService){
		
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultCalendarGridService", defaultCalendarGridService);
		editor.commit();
	}
	
	/**
	 * Empty string when no calendar grid service has been stored.
	 */
	public static String getDefaultCalendarGridService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultCalendarGridService", "");
	}
	
	public static void setDefaultFootprintGraphService(Context context, String defaultFootprintGraphService){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultFootprintGraphService", defaultFootprintGraphService);
		editor.commit();
	}
	
	/**
	 * Empty string when no footprint graph service has been stored.
	 */
	public static String getDefaultFootprintGraphService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("DefaultFootprintGraphService", "");
	}
	
	/**
	 * Stored in the app-wide configuration, not in the "config" file like the surrounding service
	 * addresses.
	 */
	public static String getDefaultAggregatedNotificationService(Context context)
	{
		return CollaborationHeart.getAppConfigration().getString("DefaultAggregatedNotificationService", "");
	}
	
	public static void setDefaultAggregatedNotificationService(Context context, String defaultAggregatedNotificationService)
	{
		CollaborationHeart.getAppConfigration().setString("DefaultAggregatedNotificationService", defaultAggregatedNotificationService);
	}
	
	/**
	 * Also stored in the app-wide configuration; context plays no part in the result.
	 */
	public static String getDefaultMimeNoService(Context context) {
		return CollaborationHeart.getAppConfigration().getString("DefaultMimeNoService", "");
	}

	public static void setDefaultMimeNoService(Context context, String defaultMimeNoService) {
		CollaborationHeart.getAppConfigration().setString("DefaultMimeNoService", defaultMimeNoService);
	}
	
	/**
	 * Empty string when no image service has been stored.
	 */
	public static String getDefaultImageService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultImageService", "");
	}
	
	public static void setDefaultImageService(Context context, String defaultImageService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultImageService", defaultImageService);
		editor.commit();
	}
	
	/**
	 * Empty string when no audio service has been stored.
	 */
	public static String getDefaultAudioService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultAudioService", "");
	}
	
	public static void setDefaultAudioService(Context context, String defaultAudioService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultAudioService", defaultAudioService);
		editor.commit();
	}
	
	/**
	 * Empty string when no notification hub service has been stored.
	 */
	public static String getDefaultNotificationHubService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultNotificationHubService", "");
	}
	
	public static void setDefaultNotificationHubService(Context context, String defaultNotificationHubService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultNotificationHubService", defaultNotificationHubService);
		editor.commit();
	}
	
	/**
	 * Empty string when no APN service has been stored.
	 */
	public static String getDefaultAndroidApnService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getString("defaultAndroidApnService", "");
	}
	
	public static void setDefaultAndroidApnService(Context context, String defaultAndroidApnService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("defaultAndroidApnService", defaultAndroidApnService);
		editor.commit();
	}

	/**
	 * Stored as text and turned back into a Guid on each read.
	 */
	public static Guid getCorporationId(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String corporationIdString = config.getString("corporationId", "");
		// TextUtils.isEmpty is true for both null and "", so a missing key yields Guid.empty
		// instead of handing an empty string to Guid.parse.
		return TextUtils.isEmpty(corporationIdString) ? Guid.empty : Guid.parse(corporationIdString);
	}

	public static void setCorporationId(Context context, Guid corporationId)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Written in text form; a null corporationId throws NullPointerException before anything
		// is saved.
		editor.putString("corporationId", corporationId.toString());
		editor.commit();
	}
	
	public static Guid getClientInstallationId(Context context)
	{
		// Guid.empty until setClientInstallationId has stored a value in the app-wide
		// configuration.
		return CollaborationHeart.getAppConfigration().getGuid("clientInstallationId", Guid.empty);
	}
	
	public static void setClientInstallationId(Context context, Guid clientInstallation)
	{
		CollaborationHeart.getAppConfigration().setGuid("clientInstallationId", clientInstallation);
	}

	public static String getAddressTypeDefaultValue(Context context)
	{
		// With nothing stored, the default is a single string of three '|'-separated entries, so
		// callers presumably split on '|' to get the list.
		return CollaborationHeart.getAppConfigration().getString("AddressTypeDefaultValue", "商务住宅|公司企业|政府机构及社会团体");
	}
	
	public static void setAddressTypeDefaultValue(Context context, String addressTypeDefaultValue)
	{
		CollaborationHeart.getAppConfigration().setString("AddressTypeDefaultValue", addressTypeDefaultValue);
	}

	public static boolean getSyncTalkTimeDateIsEnd(Context context)
	{
		// Defaults to true, so a sync end marker that was never written reads as finished.
		return CollaborationHeart.getAppConfigration().getBoolean("SyncTalkTimeDateIsEnd", true);
	}

	public static void setSyncTalkTimeDateIsEnd(Context context, boolean isEnd)
	{
		CollaborationHeart.getAppConfigration().setBoolean("SyncTalkTimeDateIsEnd", isEnd);
	}

	/**
	 * Same text-to-Guid round trip as getCorporationId: an empty or missing value gives
	 * Guid.empty, anything else goes through Guid.parse.
	 */
	public static Guid getPlanetDeviceId(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String planetDeviceId = config.getString("planetDeviceId", "");
		return TextUtils.isEmpty(planetDeviceId) ? Guid.empty : Guid.parse(planetDeviceId);
	}

	public static void setPlanetDeviceId(Context context, Guid planetDeviceId)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// A null planetDeviceId throws NullPointerException on toString.
		editor.putString("planetDeviceId", planetDeviceId.toString());
		editor.commit();
	}
	
	/**
	 * Reads only the first line of the raw resource and turns it into a Guid; the resource must
	 * exist, since openRawResource throws Resources.NotFoundException for an unknown id.
	 */
	public final static Guid loadChannelId(Context context, int resourceId) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		for (;;)
		{
			int c;
			c = inputStream.read();
			// Stops at end of stream or at the first line break, so anything after the first line
			// is ignored.
			if (c == -1 || c == '\n' || c == '\r')
			{
				break;
			}
			// read returns one byte from 0 to 255, so this keeps ASCII bytes and drops every byte
			// of a multi-byte character.
			if (c <= 127)
			{
				sb.append((char) c);
			}
		}
		inputStream.close();
		
		// Trimming removes surrounding spaces; for example bytes " ab \r\n" stop at '\r', collect
		// " ab " and trim to "ab".
		String guidString = sb.toString().trim();
		// An empty first line, or an empty resource, gives Guid.empty; any other text goes to
		// Guid.parse.
		return !TextUtils.isEmpty(guidString) ? Guid.parse(sb.toString().trim()) : Guid.empty;
	}

	// Packs the dot-separated version parts into 16-bit fields, most significant first.
	public final static long loadClientVersion(String versionName)
	{
		// A null or empty name yields 0, which sorts below any version with a nonzero part.
		long ret = 0;
		if (TextUtils.isEmpty(versionName))
		{
			return ret;
		}
		// The dot is escaped because split takes a regular expression; a non-numeric part makes
		// Long.parseLong throw NumberFormatException.
		String[] numbers = versionName.split("\\.");
		for (int i = 0; i < numbers.length; i++)
		{
			// Each part should fit in 16 bits, because a larger part spills into the next field:
			// "0.65536" packs to 1 << 48, the same as "1.0".
			long v = Long.parseLong(numbers[i]);
			// Example: "1.2.3" gives (1 << 48) + (2 << 32) + (3 << 16) = 281483566841856, and a
			// missing fourth part leaves the lowest field at 0.
			ret += (v << ((3 - i) * 16));
		}
		return ret;
	}
	
	public static String getDefaultLiveVoteService(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no live vote service has been stored.
		return config.getString("DefaultLiveVoteService", "");
	}
	
	public static void setDefaultLiveVoteService(Context context, String defaultLiveVoteService)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultLiveVoteService", defaultLiveVoteService);
		editor.commit();
	}
	
	public static String getDefaultMacId(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no value has been stored under "DefaultMacId".
		return config.getString("DefaultMacId", "");
	}
	
	public static void setDefaultMacId(Context context, String defaultMacId)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultMacId", defaultMacId);
		editor.commit();
	}

	public static String getCorporationInfoName(Context context) {

		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no corporation name has been stored.
		return config.getString("CorporationInfoName","");
	}

	public static void setCorporationInfoName(Context context,String corporationInfoName) {

		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("CorporationInfoName", corporationInfoName);
		editor.commit();
	}

	public static String getUserInfoName(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no user name has been stored.
		return config.getString("UserInfoName","");
	}

	public static void setUserInfoName(Context context, String userInfoName) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("UserInfoName", userInfoName);
		editor.commit();
	}

	/**
	 * Returned boxed as Long from the primitive getLong; 0 when nothing is stored.
	 */
	public static Long getCorporationInfoReadableId(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return config.getLong("CorporationInfoReadableId",0l);
	}

	public static void setCorporationInfoReadableId(Context context,long corporationInfoReadableId) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("CorporationInfoReadableId", corporationInfoReadableId);
		editor.commit();
	}

	/**
	 * Raw long written under "LastFrequentUserTime"; the matching reader is
	 * getLastFrequentUserTime further down.
	 */
	public static void setLastFrequentUserTime(Context context,long lastFrequentUserTime) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("LastFrequentUserTime", lastFrequentUserTime);
		editor.commit();
	}

	/**
	 * Stored under the key "LastModuleId"; a null id throws NullPointerException on toString.
	 */
	public static void setLastModuleApplicationId(Context context, Guid moduleApplicationId) {
		SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LastModuleId", moduleApplicationId.toString());
		editor.commit();
	}

	public static Guid getLastModuleApplicationId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// A missing key falls back to the text form of Guid.empty, which is then parsed exactly
		// like a stored value.
		String lastModuleId = settings.getString("LastModuleId", Guid.empty.toString());
		return Guid.parse(lastModuleId);
	}

	public static void setAppUserCount(Context context,int checkCount) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// The key is just "Count", shared by this setter and getAppUserCount.
		editor.putInt("Count", checkCount);
		editor.commit();
	}

	public static int getAppUserCount(Context context) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Reads 5 when no count has ever been stored.
		return config.getInt("Count",5);
	}

	public static long getLastFrequentUserTime(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 0 when no time has been stored.
		return config.getLong("LastFrequentUserTime",0);
	}

	public static void setDefaultWishingWellService(Context context,String defaultWishingWellService) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultWishingWellService", defaultWishingWellService);
		editor.commit();
	}

	public static String getDefaultWishingWellService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no wishing well service has been stored.
		return config.getString("DefaultWishingWellService","");
	}

	public static void setDefaultOnlineService(Context context,String defaultOnlineService) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultOnlineService", defaultOnlineService);
		editor.commit();
	}

	public static String getDefaultOnlineService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no online service has been stored.
		return config.getString("DefaultOnlineService","");
	}

	public static void setDefaultWebAppService(Context context,String defaultWebAppService) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putString("DefaultWebAppService", defaultWebAppService);
		editor.commit();
	}

	public static String getDefaultWebAppService(Context context){
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no web app service has been stored.
		return config.getString("DefaultWebAppService","");
	}

	/**
	 * All three notification switches live in the app-wide configuration and default to true, so
	 * notifications, sound and vibration are all on until turned off.
	 */
	public static void setSettingNotificationCenter(Context context, boolean enable)
	{
		CollaborationHeart.getAppConfigration().setBoolean("SettingNotificationCenter", enable);
	}
	public static boolean getSettingNotificationCenter(Context context)
	{
		return CollaborationHeart.getAppConfigration().getBoolean("SettingNotificationCenter",true);
	}

	public static void setSettingNotificationSound(Context context, boolean enable)
	{
		CollaborationHeart.getAppConfigration().setBoolean("SettingNotificationSound", enable);
	}
	public static boolean getSettingNotificationSound(Context context)
	{
		return CollaborationHeart.getAppConfigration().getBoolean("SettingNotificationSound",true);
	}

	public static void setSettingNotificationVibrate(Context context, boolean enable)
	{
		CollaborationHeart.getAppConfigration().setBoolean("SettingNotificationVibrate", enable);
	}
	public static boolean getSettingNotificationVibrate(Context context)
	{
		return CollaborationHeart.getAppConfigration().getBoolean("SettingNotificationVibrate",true);
	}

	/**
	 * The caller supplies the whole key and no Context is used; this, setNotificationDraft and the
	 * network-state setters all write to the same app-wide store, so their callers must pick
	 * distinct keys.
	 */
	public static void setWWApprovalPeopleIdToLocal(String keyCode, String value){
		CollaborationHeart.getAppConfigration().setString(keyCode,value);
	}
	public static String getWWApprovalPeopleIdFromLocal(String keyCode){
		// Returns null when the key is absent, unlike the fixed-key string getters here, which
		// return an empty string.
		return CollaborationHeart.getAppConfigration().getString(keyCode,null);
	}
	public static void setNotificationDraft(String keyCode, String value){
		CollaborationHeart.getAppConfigration().setString(keyCode,value);
	}
	public static String getNotificationDraft(String keyCode){
		// Null when no draft is stored under keyCode.
		return CollaborationHeart.getAppConfigration().getString(keyCode,null);
	}
	/**
	 * A long under a caller-chosen key; the reader supplies its own default at read time.
	 */
	public static void setNetworkLostTime(String keyCode, long date){
		CollaborationHeart.getAppConfigration().setLong(keyCode, date);
	}
	public static long getNetworkLostTime(String keyCode, long defaultValue){
		// Returns defaultValue when nothing has been stored under keyCode.
		return CollaborationHeart.getAppConfigration().getLong(keyCode, defaultValue);
	}
	public static void setNetWorkIsBlocked(String keyCode, boolean isBlocked){
		CollaborationHeart.getAppConfigration().setBoolean(keyCode, isBlocked);
	}
	public static boolean getNetWorkIsBlocked(String keyCode, boolean defaultValue){
		// Returns defaultValue when nothing has been stored under keyCode.
		return CollaborationHeart.getAppConfigration().getBoolean(keyCode, defaultValue);
	}
	
	/**
	 * Paired with getApplicantArchiveLastUnreadTime; a null date throws NullPointerException on
	 * getTime.
	 */
	public static void setApplicantArchiveLastUnreadTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Stored under its own key, separate from the completed-task times.
		editor.putLong("ApplicantArchiveLastUnreadTime", date.getTime());
		editor.commit();
	}
	
	public static Date getApplicantArchiveLastUnreadTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Reads the key written by setApplicantArchiveLastUnreadTime.
		return new Date(config.getLong("ApplicantArchiveLastUnreadTime", 0));
	}
	
	public static void setApproverArchiveLastUnreadTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Stored under its own key, separate from the completed-task times.
		editor.putLong("ApproverArchiveLastUnreadTime", date.getTime());
		editor.commit();
	}
	
	public static Date getApproverArchiveLastUnreadTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The epoch when nothing has been stored.
		return new Date(config.getLong("ApproverArchiveLastUnreadTime", 0));
	}
	
	/**
	 * Paired with getObserverArchiveLastUnreadTime; a null date throws NullPointerException on
	 * getTime.
	 */
	public static void setObserverArchiveLastUnreadTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		// Stored under its own key, separate from the completed-task times.
		editor.putLong("ObserverArchiveLastUnreadTime", date.getTime());
		editor.commit();
	}
	
	public static Date getObserverArchiveLastUnreadTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The epoch when nothing has been stored.
		return new Date(config.getLong("ObserverArchiveLastUnreadTime", 0));
	}
	
	/**
	 * One of three per-role markers (assignee, owner, observer), each under its own key, so
	 * updating one role leaves the others unchanged.
	 */
	public static void setAssigneeCompletedTaskLastUnreadLogCreatedTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("AssigneeCompletedTaskLastUnreadLogCreatedTime", date.getTime());
		editor.commit();
	}

	public static Date getAssigneeCompletedTaskLastUnreadLogCreatedTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The epoch when nothing has been stored, which places every entry after the marker.
		return new Date(config.getLong("AssigneeCompletedTaskLastUnreadLogCreatedTime", 0));
	}
	
	public static void setOwnerCompletedTaskLastUnreadLogCreatedTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("OwnerCompletedTaskLastUnreadLogCreatedTime", date.getTime());
		editor.commit();
	}
	
	/**
	 * The epoch when nothing has been stored.
	 */
	public static Date getOwnerCompletedTaskLastUnreadLogCreatedTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return new Date(config.getLong("OwnerCompletedTaskLastUnreadLogCreatedTime", 0));
	}
	
	public static void setObserverCompletedTaskLastUnreadLogCreatedTime(Context context, Date date)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("ObserverCompletedTaskLastUnreadLogCreatedTime", date.getTime());
		editor.commit();
	}
	
	/**
	 * The epoch when nothing has been stored.
	 */
	public static Date getObserverCompletedTaskLastUnreadLogCreatedTime(Context context)
	{
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		return new Date(config.getLong("ObserverCompletedTaskLastUnreadLogCreatedTime", 0));
	}
	
	/**
	 * Stored as text under "KPISessionId"; a null sessionId throws NullPointerException.
	 */
	public static void setKPISessionId(Context context, Guid sessionId)
	{
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("KPISessionId", sessionId.toString());
		editor.commit();
	}

	public static Guid getKPISessionId(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Like getLastModuleApplicationId, a missing key parses the text form of Guid.empty.
		String sessionId = setting.getString("KPISessionId", Guid.empty.toString());
		return Guid.parse(sessionId);
	}
	
	/**
	 * Written under "CreateContactTime", the same key getLastCreateContactTime reads.
	 */
	public static void setLastCreateContactTime(Context context, long time) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.putLong("CreateContactTime", time);
		editor.commit();
	}

	public static long getLastCreateContactTime(Context context) {
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// 0 when no time has been stored.
		return config.getLong("CreateContactTime", 0);
	}

	public static boolean getSyncedAddressBook(Context context) {
		// Kept in the app-wide configuration; false until setSyncedAddressBook(context, true) has
		// been called.
		return CollaborationHeart.getAppConfigration().getBoolean("SyncedAddressBook", false);
	}

	public static void setSyncedAddressBook(Context context, boolean synced) {
		CollaborationHeart.getAppConfigration().setBoolean("SyncedAddressBook", synced);
	}
}
