/*
 * Builds a POST request to /Wishes/Add whose JSON body is written from a Wish, then turns the
 * server's reply into an AddWishResult. The constructor sets the URL, method and body at once.
 * getJsonString writes the wish fields, a Participants array through getWishParticipants, and an
 * Extension value through RefUtil. After the base class runs the request, deserializeResult
 * produces the object that getOutput casts back.
 */
package mimeno.wishingwell.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import mimeno.wishingwell.entity.FileEntity;
import mimeno.wishingwell.model.Wish;
import mimeno.wishingwell.model.WishParticipant;
import mimeno.wishingwell.util.RefUtil;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.json.JSONObject;

public class AddWishInvokeItem extends HttpInvokeItem {

    public class AddWishResult {
        /**
         * Taken from the response's "Code" field. wish stays null unless code is 0.
         */
        public int code;

        public Wish wish;
    }

    // 添加
    public AddWishInvokeItem(Wish item, List<FileEntity> fileEntities) {
        setRelativeUrl("/Wishes/Add");
        setMethod("POST");
        setRequestBody(getJsonString(item, fileEntities));
    }

    public AddWishResult getOutput() {
        return (AddWishResult) getResultObject();
    }

    @Override
    protected AddWishResult deserializeResult(String responseBody)
            throws Exception {
        JSONObject jo = JsonUtility.parseJsonObject(responseBody);

        AddWishResult outputObject = new AddWishResult();
        outputObject.code = jo.optInt("Code");
        if (outputObject.code == 0) {
            // The whole response body, not a nested field, is parsed as a Wish with fastjson.
            outputObject.wish = JSON.parseObject(responseBody, Wish.class);


        }

        return outputObject;
    }

    private String getJsonString(Wish item, List<FileEntity> fileEntityList) {
        JsonWriter writer = new JsonWriter();

        writer.beginObject();
        writer.name("TemplateId").value(item.getTemplateId());
        writer.name("Subject").value(item.getSubject());
        writer.name("Content").value(item.getContent());
        writer.name("BriefInformationJson").value(
                item.getBriefInformationJson());
        writer.name("MaterialsJson").value(
                item.getMaterialsJson());
        // The Participants key must be followed by exactly one value, which getWishParticipants
        // supplies as an array.
        writer.name("Participants");
        getWishParticipants(writer, item);

        //extension
        writer.name("Extension");
        RefUtil.getWishExtension(item, writer);


        writer.endObject();


        // close yields the finished JSON text that becomes the request body.
        return writer.close();
    }



    private void getWishParticipants(JsonWriter writer, Wish item) {
        // The array is opened and closed in all cases, so a null or empty participant list is
        // written as an empty array.
        writer.beginArray();

        List<WishParticipant> participants = item.getParticipants();
        if (participants != null && participants.size() > 0) {

            int size = participants.size();
            for (int i = 0; i < size; i++) {
                WishParticipant participant = participants.get(i);

                writer.beginObject();
                writer.name("UserId").value(participant.getUserId());
                // The role is sent as its integer code, not as a name.
                writer.name("Role").value(participant.getRole().toInt());
                writer.name("Position").value(participant.getPosition());
                writer.endObject();
            }

        }


        writer.endArray();
    }

}
