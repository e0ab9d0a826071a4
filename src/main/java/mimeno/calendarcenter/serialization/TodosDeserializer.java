package mimeno.calendarcenter.serialization;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import mimeno.calendarcenter.entity.CalendarCenterType;
import mimeno.calendarcenter.entity.Metadata_TaskForce;
import mimeno.calendarcenter.entity.TodoEntity;
import mimeno.calendarcenter.entity.TodosEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodosDeserializer {

    public static TodosEntity parseTodos(String responseString) throws JSONException {
        TodosEntity todosEntity = new TodosEntity();

        JSONObject jsonObject = new JSONObject(responseString);
        todosEntity.code = jsonObject.optInt("Code");
        todosEntity.description = jsonObject.optString("Description");
        // When these keys are absent, nextToDoTime and previousToDoTime keep the entity's defaults
        // instead of being set to an empty string.
        if (jsonObject.has("NextToDoTime")){
            todosEntity.nextToDoTime = jsonObject.optString("NextToDoTime");
        }
        if (jsonObject.has("PreviousToDoTime")){
            todosEntity.previousToDoTime = jsonObject.optString("PreviousToDoTime");
        }
        if (todosEntity.code == 0){
            JSONArray jsonArrayTodos =  jsonObject.optJSONArray("Todos");
            todosEntity.todoEntityList = parseTodo(jsonArrayTodos);
        }

        return todosEntity;
    }

    /**
     * The array must not be null, because its length is read straight away. Elements are converted
     * in their original order.
     */
    public static List<TodoEntity> parseTodo(JSONArray todosResponse) throws JSONException {

        List<TodoEntity> todosEntityList = new ArrayList<>();
        for (int i = 0, len = todosResponse.length();i < len; i++){
            JSONObject jsonObject = todosResponse.optJSONObject(i);

            TodoEntity todoEntity = new TodoEntity();
            todoEntity.appModuleId = JsonUtility.optGuid(jsonObject, "AppModuleId");
            todoEntity.title = jsonObject.optString("Title");
            todoEntity.subTitle = jsonObject.optString("Subtitle");
            todoEntity.url = jsonObject.optString("Url");
            // Each time string is parsed first and then shifted from UTC to local time, so the
            // stored begin and end times are local.
            todoEntity.beginTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(jsonObject.optString("BeginTime")));
            todoEntity.endTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(jsonObject.optString("EndTime")));

            String metadata  = jsonObject.optString("Metadata");
            if (!TextUtils.isEmpty(metadata)){
                todoEntity.metaData_TaskForce = parseMetadata_TaskForce(metadata);
            }

            // 按所属模块和地址区分待办类型
            if (todoEntity.appModuleId.equals(Guid.parse("29A6A8A4-3884-43F1-B855-106309000B43"))){
                if (todoEntity.url.contains("CheckPoints")){
                    todoEntity.calendarCenterType = CalendarCenterType.ICHECKPOINT;
                }
                else {
                    todoEntity.calendarCenterType = CalendarCenterType.ITASK;
                }
            }
            else {
                todoEntity.calendarCenterType = CalendarCenterType.APPOINTMENT;
            }

            todosEntityList.add(todoEntity);
        }
        return todosEntityList;
    }

    /**
     * TaskStatus reads as 0 when it is missing. The checkpoint assignee, checkpoint status and
     * full-day flag are assigned only when their keys exist, so otherwise they keep the entity's
     * defaults.
     */
    public static Metadata_TaskForce parseMetadata_TaskForce(String metadata) throws JSONException {
        Metadata_TaskForce metadata_taskForce = new Metadata_TaskForce();
        JSONObject jsonObject = new JSONObject(metadata);
        metadata_taskForce.taskStatus = jsonObject.optInt("TaskStatus");
        metadata_taskForce.taskOwnerUserId = JsonUtility.optGuid(jsonObject, "TaskOwnerUserId");
        metadata_taskForce.checkpointOwnerUserId  = JsonUtility.optGuid(jsonObject, "TaskOwnerUserId");
        metadata_taskForce.taskAssigneeUserId = JsonUtility.optGuid(jsonObject, "TaskAssigneeUserId");
        if (jsonObject.has("CheckPointAssigneeUserId")){
            metadata_taskForce.checkpointAssigneeUserId = JsonUtility.optGuid(jsonObject, "CheckPointAssigneeUserId");
        }
        if (jsonObject.has("CheckPointStatus")){
            metadata_taskForce.checkpointStatus = jsonObject.optInt("CheckPointStatus");
        }
        if (jsonObject.has("IsFullDay")){
            // optBoolean reads a present key whose value is not a boolean as false.
            metadata_taskForce.isFullDay = jsonObject.optBoolean("IsFullDay");
        }

        return metadata_taskForce;
    }

}
