package collaboration.infrastructure.ui.at;

import android.common.json.JsonWriter;

import java.util.ArrayList;

/**
 * The mentions of a message, sent in its metadata as
 * {"MimeType":..,"Type":..,"TargetUsers":[{"UserId","UserName","StartIndex","EndIndex"}]}.
 */
public class AtInformationEntity {

    public String MimeType;
    public int Type;
    public ArrayList<AtUsersEntity> TargetUsers;

    public static void serialize(JsonWriter writer, AtInformationEntity entity) {
        writer.beginObject();
        writer.name("MimeType").value(entity.MimeType);
        writer.name("Type").value(entity.Type);
        writer.name("TargetUsers").beginArray();
        if (entity.TargetUsers != null) {
            for (AtUsersEntity user : entity.TargetUsers) {
                writer.beginObject();
                writer.name("UserId").value(user.userId);
                writer.name("UserName").value(user.userName);
                writer.name("StartIndex").value(user.startIndex);
                writer.name("EndIndex").value(user.endIndex);
                writer.endObject();
            }
        }
        writer.endArray();
        writer.endObject();
    }
}
