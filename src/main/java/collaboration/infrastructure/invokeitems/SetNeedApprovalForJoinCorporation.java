/*
 * Posts whether joining a corporation needs approval, with the flag in the query string and an
 * empty body. Only the status code is parsed from the reply.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class SetNeedApprovalForJoinCorporation extends HttpInvokeItem {

    public SetNeedApprovalForJoinCorporation(Guid corporationId, boolean needApprovalForJoinCorporation) {
        String relativeUrl = "Settings/Client/{0}/NeedApprovalForJoinCorporation/Update?needApprovalForJoinCorporation={1}";
        relativeUrl = UrlUtility.format(relativeUrl, corporationId, needApprovalForJoinCorporation);

        setRelativeUrl(relativeUrl);
        setMethod("POST");
        setRequestBody("");
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        Result result = new Result();

        JSONObject jsonObject = JsonUtility.parseJsonObject(content);
        // Only Code is read, so description in the Result keeps its default, and a reply without
        // Code yields 0.
        result.code = jsonObject.optInt("Code");

        return result;
    }
}
