package mimeno.calendarcenter.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.calendarcenter.entity.AppointmentInvitation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取用户的日程邀约，按响应状态筛选（如"0|64"为未处理，"16|32|48|80"为已处理），从offset起最多count条
 */
public class GetInvitationList extends HttpInvokeItem {

    public GetInvitationList(Guid userId, int offset, int count, String responseStatusCombination) {
        String url = "Users/{0}/AppointmentInvitations/{1}?offset={2}&count={3}";
        this.setRelativeUrl(UrlUtility.format(url, userId, responseStatusCombination, offset, count));
        this.setMethod("GET");
    }

    public class Result {
        public long Code;
        public String Description;
        public List<AppointmentInvitation> appointmentInvitations;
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
        JSONArray invitations = rootObject.optJSONArray("AppointmentInvitations");
        if (invitations != null) {
            resultData.appointmentInvitations = new ArrayList<AppointmentInvitation>();
            for (int i = 0; i < invitations.length(); i++) {
                resultData.appointmentInvitations.add(AppointmentInvitation.deserializeObject(invitations.optJSONObject(i)));
            }
        }
        return resultData;
    }
}
