package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 查询参与人在给定时段（开始时间加时长）的忙闲状态，以及所有人下一个共同空闲的开始时间（UTC）。
 * The appointment being edited is named so that its own time does not count as busy; a new one
 * sends Guid.empty.
 */
public class GetUsersMutualFreeTime extends HttpInvokeItem {

    /**
     * The request's number, so that an answer to an older request can be told apart.
     */
    public int index;

    public GetUsersMutualFreeTime(JsonWriter jsonWriter, Guid appointmentId, String beginTime) {
        this(jsonWriter, appointmentId, beginTime, 0);
    }

    public GetUsersMutualFreeTime(JsonWriter jsonWriter, Guid appointmentId, String beginTime, int index) {
        this.index = index;
        String url = "Appointments/MutualFreeTime?appointmentId={0}&beginTime={1}";
        this.setRelativeUrl(UrlUtility.format(url, appointmentId, beginTime));
        this.setMethod("POST");
        setRequestBody(jsonWriter.close());
    }

    public static class UserFreeTimeListItem {
        public Guid UserId;
        public int Status;
    }

    public class Result {
        public long Code;
        public String Description;
        public String NextMutualFreeTime;
        public ArrayList<UserFreeTimeListItem> UserFreeTimeList;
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
        resultData.UserFreeTimeList = parseUserFreeTimeList(rootObject.optJSONArray("UserFreeTimeList"));
        return resultData;
    }

    /**
     * Each user's id and UserFreeStatus value; null when the answer holds no list.
     */
    static ArrayList<UserFreeTimeListItem> parseUserFreeTimeList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<UserFreeTimeListItem> list = new ArrayList<UserFreeTimeListItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemObject = array.optJSONObject(i);
            UserFreeTimeListItem item = new UserFreeTimeListItem();
            item.UserId = JsonUtility.optGuid(itemObject, "UserId");
            item.Status = itemObject.optInt("Status");
            list.add(item);
        }
        return list;
    }
}
