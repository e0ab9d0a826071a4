/*
 * Sends a POST marking a report template's changes as read for one user. The user id and the
 * template id fill the path in that order, and only Code is read back.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class MarkReadUserReportTemplateInvokeItem extends BaseHttpInvokeItem {
    public MarkReadUserReportTemplateInvokeItem(Guid userId,Guid reportTemplateId){
        super("POST","Users/{0}/ReportTemplates/{1}/MarkReadForChange",userId,reportTemplateId);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        return result;
    }
}
