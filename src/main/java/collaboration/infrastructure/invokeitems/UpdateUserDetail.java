/*
 * Posts a directory user's profile to the user's Update endpoint, serializing only the fields
 * switched on in a shared static format.
 */
package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.DirectoryUser;

public class UpdateUserDetail extends HttpInvokeItem {
    /**
     * Public and static, so every instance shares it; setting a flag here changes the body of
     * every later update request in the process.
     */
    public static DirectoryUser.Format _userFormat;

    static {
        _userFormat = new DirectoryUser.Format();
        _userFormat.id = true;
        _userFormat.name = true;
        _userFormat.englishName = true;
        _userFormat.portraitId = true;
        _userFormat.gender = true;
        _userFormat.title = true;
        _userFormat.position = true;
        _userFormat.email = true;
        _userFormat.mobile = true;
        _userFormat.emotionSignature = true;
        _userFormat.techLevel = true;
        _userFormat.emotionImagesJson = true;
        _userFormat.officeTel = true;
        _userFormat.homeTel = true;
        _userFormat.officeAddress = true;
        _userFormat.citizenIdNumber = true;
    }

    public UpdateUserDetail(DirectoryUser user) {

        String relativeUrl = "Users/{0}/Update";
        relativeUrl = UrlUtility.format(relativeUrl, user.id);
        setRelativeUrl(relativeUrl);

        JsonWriter jsonWriter = new JsonWriter();
        DirectoryUser.serialize(jsonWriter, user, _userFormat);
        setRequestBody(jsonWriter.close());
        setMethod("POST");
    }

}
