/*
 * Marks one report as read with a body-less POST. The reply is reduced to its Code, so callers
 * learn only whether the call succeeded.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class MarkReadReportInvokeItem extends BaseHttpInvokeItem {
    public MarkReadReportInvokeItem(Guid reportId){
        super("POST","Reports/{0}/MarkRead",reportId);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        return result;
    }
}
