/*
 * Changes an appointment's status with a POST that carries both the id and the status in the URL
 * path, so no request body is set.
 */
package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

//修改日程状态（状态直接放在地址中，不需要请求体）
public class UpdateAppointmentStatus extends HttpInvokeItem {

    public UpdateAppointmentStatus(Guid appointmentId, int status){
        String pattern = "Appointments/{0}/UpdateStatus/{1}";
        // For example, status 2 gives Appointments/{id}/UpdateStatus/2.
        String relativeUrl = UrlUtility.format(pattern,appointmentId,status);
        this.setRelativeUrl(relativeUrl);

        this.setMethod("POST");
    }

    public HttpInvokeItemStandardOutput getOutput(){
        return (HttpInvokeItemStandardOutput)this.getResultObject();
    }

}
