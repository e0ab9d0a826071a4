/*
 * Sends a department's edited details to the organization update endpoint and parses the standard
 * code and description from the reply. The constructor copies six fields of the ModifyDepartment
 * model into a JSON body. The parsed reply is then read back through getOutput.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.ModifyDepartment;

import org.json.JSONObject;

public class ModifyDepartmentContentItem extends HttpInvokeItem {

    public ModifyDepartmentContentItem(Guid organizationId, ModifyDepartment modifyDepartment){

        String relativeUrl = "Organizations/{0}/Update";
        relativeUrl = UrlUtility.format(relativeUrl, organizationId);
        setRelativeUrl(relativeUrl);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        // A null or empty parent id is sent as Guid.empty, so every request carries the ParentId
        // key, even for a department without a parent.
        jsonWriter.name("ParentId").value(Guid.isNullOrEmpty(modifyDepartment.parentId) ? Guid.empty : modifyDepartment.parentId);
        jsonWriter.name("FixedPhone").value(modifyDepartment.fixedPhone);
        jsonWriter.name("Email").value(modifyDepartment.email);
        jsonWriter.name("Address").value(modifyDepartment.address);
        jsonWriter.name("Name").value(modifyDepartment.name);
        jsonWriter.name("Position").value(modifyDepartment.position);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    public class Result extends HttpInvokeItem.HttpInvokeItemStandardOutput {
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {

        Result result = new Result();

        // By the optInt and optString defaults, a missing Code gives 0 and a missing Description
        // gives an empty string.
        JSONObject jsonObject = JsonUtility.parseJsonObject(content);
        result.code = jsonObject.optInt("Code");
        result.description = jsonObject.optString("Description");

        return result;
    }
}
