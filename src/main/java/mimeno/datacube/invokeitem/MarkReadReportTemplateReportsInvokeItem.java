/*
 * Marks a template's reports as read with a POST that carries its two flags in the query string;
 * the cleanAll argument fills the clearAll parameter. Only the reply's Code is kept.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class MarkReadReportTemplateReportsInvokeItem extends BaseHttpInvokeItem {
    public MarkReadReportTemplateReportsInvokeItem(Guid templateId,Boolean reportsCreatedByMe,Boolean cleanAll){
        super("POST","ReportTemplates/{0}/MarkReadReports?reportsCreatedByMe={1}&clearAll={2}",templateId, reportsCreatedByMe, cleanAll);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");
        return result;
    }
}
