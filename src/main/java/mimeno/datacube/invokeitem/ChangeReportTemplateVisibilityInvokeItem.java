/*
 * Posts a visibility change for one report template, with the template id in the path and the
 * visibility number in the query, and keeps only the response Code.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class ChangeReportTemplateVisibilityInvokeItem extends BaseHttpInvokeItem
{
	public ChangeReportTemplateVisibilityInvokeItem(Guid reportTemplateId, int visibilityType)
    {
        super(POST, "ReportTemplates/{0}/ChangeVisibility?visibility={1}", reportTemplateId, visibilityType);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        return result;
    }
}
