package com.garmedor.taskforce.serializations;

import android.common.log.Logger;
import android.text.TextUtils;

import com.garmedor.taskforce.entity.GeneralTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;

/**
 * Reads a task handed over as JSON text, in the shape TaskSerializer reads.
 */
public class GeneralTaskSerializer {

	/**
	 * Null for empty text or text that is not a task.
	 */
	public static GeneralTask getGeneralTask(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return TaskSerializer.deserializeGeneralTask(new JSONObject(json));
		} catch (JSONException e) {
			Logger.error("GeneralTaskSerializer", "Not a task: " + json, e);
		} catch (ParseException e) {
			Logger.error("GeneralTaskSerializer", "Not a task: " + json, e);
		}
		return null;
	}
}
