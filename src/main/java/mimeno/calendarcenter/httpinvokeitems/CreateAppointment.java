package mimeno.calendarcenter.httpinvokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.calendarcenter.entity.Appointment;

import org.json.JSONObject;

/**
 * 创建日程，请求体由调用方提供的JsonWriter生成；成功时返回新建的日程
 */
public class CreateAppointment extends HttpInvokeItem {

    /**
     * The writer must already hold the whole appointment object, ended.
     */
    public CreateAppointment(JsonWriter jsonWriter) {
        this.setRelativeUrl("Appointments/Create");
        this.setMethod("POST");
        setRequestBody(jsonWriter.close());
    }

    public class Result {
        public long Code;
        public String Description;
        public Appointment appointment;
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
        return resultData;
    }
}
