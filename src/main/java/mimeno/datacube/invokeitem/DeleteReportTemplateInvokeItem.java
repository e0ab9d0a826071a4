/*
 * Posts a delete for one report template by id and keeps only the response Code.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class DeleteReportTemplateInvokeItem extends BaseHttpInvokeItem
{
	public DeleteReportTemplateInvokeItem(Guid reportTemplateId)
    {
        super(POST, "ReportTemplates/{0}/Delete", reportTemplateId);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        return result;
    }
}
