/*
 * Converts breeze JSON to and from entities. parseBreezes reads a list response and parseBreeze
 * reads a single-breeze detail response. parseJSONString writes a Breezes back out using the same
 * item keys the parsers read. Both parsers read the top-level Code and Description first and fill
 * other fields only when Code is 0, so a nonzero code gives an object that holds just those two
 * values. Keys that are absent fall back to the org.json opt defaults: 0, false, or an empty
 * string.
 */
package mimeno.conchshell.serialization;

import android.common.DateTimeUtility;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.conchshell.entity.Breeze;
import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.entity.BreezeReadUser;
import mimeno.conchshell.entity.BreezeType;
import mimeno.conchshell.entity.Breezes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreezesSerializer {
	public static Breezes parseBreezes(String jsonString) throws JSONException {
		Breezes breezes = new Breezes();
		JSONObject jsonObject = new JSONObject(jsonString);
		breezes.setCode(jsonObject.optInt("Code"));
		breezes.setDescription(jsonObject.optString("Description"));

		// Items and unread counts are read only for a success code. Any other code leaves the
		// breeze list unset.
		if (breezes.getCode() == 0) {
			List<Breeze> breezeList = new ArrayList<Breeze>();
			// When Code is 0 the response is expected to carry a Breezes array, because the loop
			// calls length() on it directly.
			JSONArray jsonArray = jsonObject.optJSONArray("Breezes");
			for (int i = 0; i < jsonArray.length(); i++) {
				Breeze breeze = new Breeze();
				JSONObject breezeJsonObject = jsonArray.optJSONObject(i);
				breeze.setId(JsonUtility.optGuid(breezeJsonObject, "Id"));
				breeze.setCorporationId(JsonUtility.optGuid(breezeJsonObject,
						"CorporationId"));
				breeze.setUserId(JsonUtility.optGuid(breezeJsonObject,
						"CreatorUserId"));
				// Type and Importance default to 0 and HasRead defaults to false when the item
				// lacks them.
				breeze.setType(breezeJsonObject.optInt("Type"));
				breeze.setImportance(breezeJsonObject.optInt("Importance"));
				breeze.setHasRead(breezeJsonObject.optBoolean("HasRead"));
				breeze.setThirdPartyId(JsonUtility.optGuid(breezeJsonObject,
						"ThirdPartyId"));
				breeze.setImageId(JsonUtility.optGuid(breezeJsonObject,
						"ImageId"));
				breeze.setTitle(breezeJsonObject.optString("Title"));
				breeze.setDescription(breezeJsonObject.optString("Description"));
				breeze.setUrl(breezeJsonObject.optString("Url"));
				breeze.setInformationJson(breezeJsonObject
						.optString("InformationJson"));
				// CreatedTime arrives as a string and is turned into a date by DateTimeUtility,
				// after optString has supplied an empty string for a missing key.
				breeze.setCreatedTime(DateTimeUtility
						.covertStringToDate(breezeJsonObject
								.optString("CreatedTime")));
				breezeList.add(breeze);
			}

			// Per-type unread counts are optional. An absent or empty array leaves both counts as
			// the entity holds them.
			JSONArray breezeTypeUnreadCountArray = jsonObject
					.optJSONArray("BreezeTypeUnreadCount");
			if (breezeTypeUnreadCountArray != null
					&& breezeTypeUnreadCountArray.length() > 0) {
				for (int i = 0; i < breezeTypeUnreadCountArray.length(); i++) {
					JSONObject breezeTypeUnreadCountJsonObject = breezeTypeUnreadCountArray
							.optJSONObject(i);
					// Only two types are mapped. User goes to the notification count and MimeNo to
					// the prompt count, and other types are skipped. For example, [{"BreezeType":
					// User, "UnreadCount": 3}] sets the notification count to 3 and leaves the
					// prompt count alone. If a type repeats, the last entry wins.
					if (breezeTypeUnreadCountJsonObject.optInt("BreezeType") == BreezeType.User) {
						breezes.setNotificationUnreadCount(breezeTypeUnreadCountJsonObject
								.optInt("UnreadCount"));
					} else if (breezeTypeUnreadCountJsonObject
							.optInt("BreezeType") == BreezeType.MimeNo) {
						breezes.setPromptUnreadCount(breezeTypeUnreadCountJsonObject
								.optInt("UnreadCount"));
					}
				}
			}
			// An empty Breezes array yields an empty list rather than a null one.
			breezes.setBreezes(breezeList);
		}
		return breezes;
	}

	public static BreezeInfo parseBreeze(String jsonString) throws JSONException {
		BreezeInfo breezeInfo = new BreezeInfo();
		JSONObject breezeinfoJsonObject = new JSONObject(jsonString);
		breezeInfo.setCode(breezeinfoJsonObject.optInt("Code"));
		breezeInfo.setDescription(breezeinfoJsonObject
				.optString("Description"));

		if (breezeInfo.getCode() == 0) {
			// has() guards the two counts, so a missing key leaves the entity's own value instead
			// of writing optInt's 0.
			if (breezeinfoJsonObject.has("ReadUserCount")) {
				breezeInfo
						.setReadUserCount(breezeinfoJsonObject
								.optInt("ReadUserCount"));
			}
			if (breezeinfoJsonObject.has("TotalUserCount")) {
				breezeInfo.setTotalUserCount(breezeinfoJsonObject
						.optInt("TotalUserCount"));
			}
			// A success response must contain a Breeze object. Every field read below calls
			// methods on it.
			JSONObject breezeJsonObject = breezeinfoJsonObject
					.optJSONObject("Breeze");
			Breeze breeze = new Breeze();
			breeze.setId(JsonUtility.optGuid(breezeJsonObject, "Id"));
			breeze.setCorporationId(JsonUtility.optGuid(breezeJsonObject,
					"CorporationId"));
			breeze.setUserId(JsonUtility.optGuid(breezeJsonObject,
					"CreatorUserId"));
			breeze.setType(breezeJsonObject.optInt("Type"));
			breeze.setImportance(breezeJsonObject.optInt("Importance"));
			breeze.setHasRead(breezeJsonObject.optBoolean("HasRead"));
			breeze.setThirdPartyId(JsonUtility.optGuid(breezeJsonObject,
					"ThirdPartyId"));
			breeze.setImageId(JsonUtility.optGuid(breezeJsonObject, "ImageId"));
			breeze.setTitle(breezeJsonObject.optString("Title"));
			breeze.setDescription(breezeJsonObject.optString("Description"));
			breeze.setUrl(breezeJsonObject.optString("Url"));
			breeze.setInformationJson(breezeJsonObject
					.optString("InformationJson"));
			breeze.setCreatedTime(DateTimeUtility
					.covertStringToDate(breezeJsonObject
							.optString("CreatedTime")));

			// The read-user list is set only when UserBreezes is present. Without it, readUsers on
			// the breeze is left untouched.
			if (breezeJsonObject.has("UserBreezes")) {
				JSONArray breezeReadUserJsonArray = breezeJsonObject
						.getJSONArray("UserBreezes");
				if (breezeReadUserJsonArray != null) {
					ArrayList<BreezeReadUser> breezeReadUsers = new ArrayList<BreezeReadUser>();
					for (int i = 0; i < breezeReadUserJsonArray.length(); i++) {
						// getJSONObject throws JSONException for an element that is not an object,
						// and that exception propagates out of parseBreeze.
						JSONObject breezeReadUserJsonObject = breezeReadUserJsonArray
								.getJSONObject(i);
						if (breezeReadUserJsonObject != null) {
							BreezeReadUser breezeReadUser = new BreezeReadUser();
							breezeReadUser.setUserId(JsonUtility.optGuid(
									breezeReadUserJsonObject, "UserId"));
							breezeReadUser.setBreezeId(JsonUtility.optGuid(
									breezeReadUserJsonObject, "BreezeId"));
							breezeReadUser.setHasRead(breezeReadUserJsonObject
									.optBoolean("HasRead"));
							breezeReadUser.setReadTime(DateTimeUtility
									.covertStringToDate(breezeReadUserJsonObject
											.optString("ReadTime")));
							breezeReadUser.setIsDeleted(breezeReadUserJsonObject
									.optBoolean("IsDeleted"));
							breezeReadUser.setDeletedTime(DateTimeUtility
									.covertStringToDate(breezeReadUserJsonObject
											.optString("DeletedTime")));

							breezeReadUsers.add(breezeReadUser);
						}
					}
					breeze.setReadUsers(breezeReadUsers);
				}
			}
			breezeInfo.setBreeze(breeze);
		}
		return breezeInfo;
	}
	
	/**
	 * A null input gives null. Otherwise Code and Description are always written. The Breezes
	 * array is written only for code 0 with a non-null list, and the unread counts are never
	 * written.
	 */
	public static String parseJSONString(Breezes breezes){
		if(breezes == null){
			return null;
		}
		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		{
			jsonWriter.name("Code").value(breezes.getCode());
			jsonWriter.name("Description").value(breezes.getDescription());
			
			if (breezes.getCode() == 0) {
				List<Breeze> breezeList = breezes.getBreezes();
				if (breezeList != null) {
					jsonWriter.name("Breezes"); 
					jsonWriter.beginArray();
					{
						for (Breeze breeze : breezeList) {
							jsonWriter.beginObject();
							{
								jsonWriter.name("Id").value(breeze.getId());
								jsonWriter.name("CorporationId").value(breeze.getCorporationId());
								// The entity's userId goes out under CreatorUserId, which is the
								// key the parsers read it from.
								jsonWriter.name("CreatorUserId").value(breeze.getUserId());
								jsonWriter.name("Type").value(breeze.getType());
								
								jsonWriter.name("Importance").value(breeze.getImportance());
								jsonWriter.name("HasRead").value(breeze.isHasRead());
								jsonWriter.name("ThirdPartyId").value(breeze.getThirdPartyId());
								jsonWriter.name("ImageId").value(breeze.getImageId());
								
								jsonWriter.name("Title").value(breeze.getTitle());
								jsonWriter.name("Description").value(breeze.getDescription());
								jsonWriter.name("Url").value(breeze.getUrl());
								jsonWriter.name("InformationJson").value(breeze.getInformationJson());
								
								// The date is formatted back to a string by DateTimeUtility.
								jsonWriter.name("CreatedTime").value(DateTimeUtility.getDateTimeString(breeze.getCreatedTime()));
							}
							jsonWriter.endObject();
						}
					}
					jsonWriter.endArray();
				}
			}
		}
		jsonWriter.endObject();
		// close() returns the built JSON text.
		return jsonWriter.close();
	}
}
