/*
 * Posts a user's new organization placement to the user's UpdateOrganization endpoint and reads
 * back the standard code and description.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.MoveUser;

import org.json.JSONObject;

public class MoveUserItem extends HttpInvokeItem {

    public MoveUserItem(Guid userId, MoveUser user) {

        String relativeUrl = "Users/{0}/UpdateOrganization";
        relativeUrl = UrlUtility.format(relativeUrl, userId);
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        JsonWriter jsonWriter = new JsonWriter();
        // MoveUser.serialize alone decides the body layout; this item only supplies the writer and
        // takes its closed text as the body.
        MoveUser.serialize(jsonWriter, user);
        setRequestBody(jsonWriter.close());
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        MoveUserItem.Result result = new MoveUserItem.Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(content);
        // When the reply lacks these keys, optInt and optString leave the code at 0 and the
        // description empty.
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        return result;
    }
}
