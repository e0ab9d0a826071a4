package com.garmedor.taskforce.entity;

import android.common.Guid;
import android.common.json.JsonUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The preview of one attachment of a task log: how far its conversion is and, once converted, one
 * image per page. On the wire {"Status":0..3,"ImageIds":[..]}, as the other modules' previews.
 */
public class Previews {
	private AttachmentsPreviewStatus status = AttachmentsPreviewStatus.AttachmentsPreviewStatus_BeingConverted;
	private Guid[] imageIds = new Guid[0];

	public AttachmentsPreviewStatus getStatus() {
		return status;
	}

	public Guid[] getImageIds() {
		return imageIds;
	}

	public static Previews deserialize(JSONObject json) {
		Previews previews = new Previews();
		previews.status = AttachmentsPreviewStatus.fromValue(json.optInt("Status"));
		JSONArray images = json.optJSONArray("ImageIds");
		if (images != null) {
			previews.imageIds = new Guid[images.length()];
			for (int i = 0; i < images.length(); i++) {
				previews.imageIds[i] = JsonUtility.optGuid(images.optString(i));
			}
		}
		return previews;
	}
}
