package com.garmedor.taskforce.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The previews of a task log's attachments: a result code and one Previews per attachment, on the
 * wire {"Code","Previews":[..]}.
 */
public class AttachmentsPreview {
	private int code;
	private List<Previews> previewses = new ArrayList<Previews>();

	public int getCode() {
		return code;
	}

	public List<Previews> getPreviewses() {
		return previewses;
	}

	public static AttachmentsPreview deserialize(JSONObject json) {
		AttachmentsPreview preview = new AttachmentsPreview();
		preview.code = json.optInt("Code");
		JSONArray previews = json.optJSONArray("Previews");
		if (previews != null) {
			for (int i = 0; i < previews.length(); i++) {
				JSONObject item = previews.optJSONObject(i);
				if (item != null) {
					preview.previewses.add(Previews.deserialize(item));
				}
			}
		}
		return preview;
	}
}
