package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 查询参与人在给定整天时段（开始与结束时间）的忙闲状态，以及所有人下一个共同空闲的日子（UTC）。
 */
public class GetUsersAllDayMutualFreeTime extends HttpInvokeItem {

    /**
     * The request's number, so that an answer to an older request can be told apart.
     */
    public int index;

    public GetUsersAllDayMutualFreeTime(JsonWriter jsonWriter, Guid appointmentId, String beginTime) {
        this(jsonWriter, appointmentId, beginTime, 0);
    }

    public GetUsersAllDayMutualFreeTime(JsonWriter jsonWriter, Guid appointmentId, String beginTime, int index) {
        this.index = index;
        String url = "Appointments/AllDayMutualFreeTime?appointmentId={0}&beginTime={1}";
        this.setRelativeUrl(UrlUtility.format(url, appointmentId, beginTime));
        this.setMethod("POST");
        setRequestBody(jsonWriter.close());
    }

    public class Result {
        public long Code;
        public String Description;
        public String NextMutualFreeTime;
        public ArrayList<GetUsersMutualFreeTime.UserFreeTimeListItem> UserFreeTimeList;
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
        resultData.NextMutualFreeTime = rootObject.optString("NextMutualFreeTime");
        resultData.UserFreeTimeList = GetUsersMutualFreeTime.parseUserFreeTimeList(rootObject.optJSONArray("UserFreeTimeList"));
        return resultData;
    }
}
