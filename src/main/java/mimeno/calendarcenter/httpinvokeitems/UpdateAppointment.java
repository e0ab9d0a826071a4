/*
 * Posts an appointment update to Appointments/{id}/Update, with a body written entirely by the
 * caller's JsonWriter. The reply is parsed into a Result holding the code, the description and,
 * when present, the updated appointment.
 */
package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.calendarcenter.entity.Appointment;

import org.json.JSONObject;

/**
 * 提交对指定日程的更新，请求体由调用方提供的JsonWriter生成
 */
public class UpdateAppointment extends HttpInvokeItem {

    public UpdateAppointment(Guid appointmentId,JsonWriter jsonWriter) {
        String pattern = "Appointments/{0}/Update";
        String relativeURL = UrlUtility.format(pattern,appointmentId);
        this.setRelativeUrl(relativeURL);

        this.setMethod("POST");
        // The constructor closes the caller's writer, so that writer must already hold the
        // complete JSON object before construction.
        setRequestBody(jsonWriter.close());
    }

    /**
     * Result is a non-static inner class, so every instance is tied to an UpdateAppointment
     * object.
     */
    public class Result{
        public long Code;
        public String Description;
        public Appointment appointment;
    }

    public Result getOutput(){
        return (Result)this.getResultObject();
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        Result resultData = new Result();

        JSONObject rootObject = new JSONObject(result);
        // When the keys are missing, optInt gives 0 and optString gives an empty string.
        resultData.Code = rootObject.optInt("Code");
        resultData.Description = rootObject.optString("Description");
        // appointment stays null when the response has no Appointment key.
        if (rootObject.has("Appointment")){
            JSONObject appointmentObject = rootObject.getJSONObject("Appointment");
            resultData.appointment = Appointment.deserializeObject(appointmentObject);
        }
        return resultData;
    }

}
