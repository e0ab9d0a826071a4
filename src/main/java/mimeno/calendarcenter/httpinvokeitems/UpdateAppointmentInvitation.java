/*
 * Posts a new response status for an appointment invitation, sent as the only field of a JSON
 * body. getOutput reads the stored result as HttpInvokeItemStandardOutput.
 */
package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

//更新日程参与者的响应状态
public class UpdateAppointmentInvitation extends HttpInvokeItem {

    public UpdateAppointmentInvitation(Guid appointmentId, int status){
        String pattern = "AppointmentInvitations/{0}/Update";
        String relativeUrl = UrlUtility.format(pattern,appointmentId);
        this.setRelativeUrl(relativeUrl);
        this.setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        // The status is written unchanged as a JSON number.
        jsonWriter.name("ResponseStatus").value(status);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    public HttpInvokeItemStandardOutput getOutput(){
        return (HttpInvokeItemStandardOutput)this.getResultObject();
    }

}
