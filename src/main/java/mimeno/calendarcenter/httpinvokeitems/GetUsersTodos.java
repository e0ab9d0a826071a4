package mimeno.calendarcenter.httpinvokeitems;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.calendarcenter.entity.TodosEntity;
import mimeno.calendarcenter.serialization.TodosDeserializer;

import java.util.Date;

public class GetUsersTodos extends HttpInvokeItem {

    public GetUsersTodos(Guid userId, Date beginTime, Date endTime, int todoType, String orientation) {
        String pattern = "/Users/{0}/Todos?beginTime={1}&endTime={2}&todoType={3}&nextToDoOrientationCombination={4}&version=3.9";
        // Both dates use the same DateTimeUtility format as the body fields below, so the URL and
        // the body carry an identical window.
        String url = UrlUtility.format(pattern, userId, DateTimeUtility.getDateTimeString(beginTime), DateTimeUtility.getDateTimeString(endTime), todoType, orientation);
        setRelativeUrl(url);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AppointmentQuery");
        jsonWriter.beginObject();
        // These two combinations are fixed literal strings and do not depend on any constructor
        // argument.
        jsonWriter.name("RoleCombination").value("0|10|20");
        jsonWriter.name("AppointmentResponseStatusCombination").value("0|16|48");
        jsonWriter.name("BeginTime").value(DateTimeUtility.getDateTimeString(beginTime));
        jsonWriter.name("EndTime").value(DateTimeUtility.getDateTimeString(endTime));
        jsonWriter.endObject();
        jsonWriter.endObject();
        // The objects must be ended before close() turns the writer into the finished body text.
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String result) throws Exception {
        return TodosDeserializer.parseTodos(result);
    }

    public TodosEntity getOutput() {
        return (TodosEntity) this.getResultObject();
    }

}
