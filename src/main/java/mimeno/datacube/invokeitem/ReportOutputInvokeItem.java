/*
 * Requests an export of a template's reports as a POST whose body is a caller-supplied string, and
 * returns the response text untouched. Unlike the other calls, it extends HttpInvokeItem directly
 * and formats the URL itself. The timestamp is the current time converted to UTC, and the window
 * is fixed at 9999 reports starting at 0.
 */
package mimeno.datacube.invokeitem;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import java.util.Date;

public class ReportOutputInvokeItem extends HttpInvokeItem {
    public ReportOutputInvokeItem(Guid reportTemplateId,String requestStr){
        String relativeUrl = "ReportTemplates/{0}/ExportReports?start=0&count=9999&reportTemplateTimestamp={1}";
        Date nowDate = new Date ();
        Date nowDateUtc = DateTimeUtility.convertLocalToUtc(nowDate);
        setRelativeUrl (UrlUtility.format(relativeUrl,reportTemplateId,DateTimeUtility.getDateTimeString(nowDateUtc)));
        setMethod("POST");
        this.setRequestBody(requestStr);
    }
    /**
     * Casts the stored result to String; since deserializeResult returns the body unchanged, this
     * is the raw reply text.
     */
    public String getOutput() {
        return (String)getResultObject();
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        return responseBody;
    }
}
