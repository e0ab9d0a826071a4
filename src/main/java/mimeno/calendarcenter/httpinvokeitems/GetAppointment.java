package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.calendarcenter.entity.Appointment;
import mimeno.calendarcenter.entity.AppointmentInvitation;

import org.json.JSONObject;

/**
 * 获取日程详情，以及当前用户对该日程的邀约（自己不是参与人时没有邀约）。
 * Code -2 means the appointment was cancelled.
 */
public class GetAppointment extends HttpInvokeItem {

    public GetAppointment(Guid appointmentId) {
        this.setRelativeUrl(UrlUtility.format("Appointments/{0}", appointmentId));
        this.setMethod("GET");
    }

    public class Result {
        public long Code;
        public String Description;
        public Appointment appointment;
        public AppointmentInvitation appointmentInvitation;
    }

    public Result getOutput() {
        return (Result) this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        Result resultData = new Result();
        JSONObject rootObject = new JSONObject(result);
        resultData.Code = rootObject.optInt("Code");
        resultData.Description = rootObject.optString("Description");
        JSONObject appointmentObject = rootObject.optJSONObject("Appointment");
        if (appointmentObject != null) {
            resultData.appointment = Appointment.deserializeObject(appointmentObject);
        }
        JSONObject invitationObject = rootObject.optJSONObject("AppointmentInvitation");
        if (invitationObject != null) {
            resultData.appointmentInvitation = AppointmentInvitation.deserializeObject(invitationObject);
        }
        return resultData;
    }
}
