/*
 * Builds a POST to AppointmentInvitations/{id}/Update whose body holds only ResponseStatus, the
 * same request shape as UpdateAppointmentInvitation. getOutput returns the stored result cast to
 * HttpInvokeItemStandardOutput.
 */
package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

//更新日程参与人的状态
public class UpdateAppointmentInvitationStatus extends HttpInvokeItem {

    public HttpInvokeItemStandardOutput getOutput(){
        return (HttpInvokeItemStandardOutput)this.getResultObject();
    }

    public UpdateAppointmentInvitationStatus(Guid appointmentInvitationsId, int status){
        String pattern = "AppointmentInvitations/{0}/Update";
        String relativeUrl = UrlUtility.format(pattern, appointmentInvitationsId);
        this.setRelativeUrl(relativeUrl);

        this.setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        // The object must be ended before close() produces the body text, or the JSON would be
        // left incomplete.
        jsonWriter.name("ResponseStatus").value(status);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

}
