package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

/**
 * One user awards a badge to another for a task log; the answer is the standard code and
 * description.
 */
public class AwardBadge extends HttpInvokeItem {

	public AwardBadge(Guid presenterUserId, Guid userId, Guid badgeId, Guid taskLogId, String title) {
		String pattern = "Users/{0}/Badges/{1}/Award";
		setRelativeUrl(UrlUtility.format(pattern, userId, badgeId));
		setMethod("POST");

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("PresenterUserId").value(presenterUserId);
		jsonWriter.name("TaskLogId").value(taskLogId);
		jsonWriter.name("Title").value(title);
		jsonWriter.endObject();
		setRequestBody(jsonWriter.close());
	}
}
