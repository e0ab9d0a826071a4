package collaboration.infrastructure.ui.contacts.entity;

import android.common.Guid;
import android.common.json.JsonUtility;

import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalCorporation;
import collaboration.infrastructure.directory.ExternalUser.DirectoryExternalUser;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The directory service's answer for one uploaded phone contact: how the contact relates to the
 * user, with the account it was matched to. relationship: -1 or 0 no account yet (id is the
 * account to invite), 16 same corporation (directoryUser, directoryCorporation), 32 another
 * corporation (the same two), 48 already an external user (directoryExternalUser,
 * directoryExternalCorporation). extraFieldsJson is the one the contact was sent with.
 */
public class DirectoryContact {
    public Guid id;
    public int relationship;
    public String extraFieldsJson;
    public DirectoryUser directoryUser;
    public DirectoryCorporation directoryCorporation;
    public DirectoryExternalUser directoryExternalUser;
    public DirectoryExternalCorporation directoryExternalCorporation;

    public static DirectoryContact deserialize(JSONObject json) throws Exception {
        DirectoryContact contact = new DirectoryContact();
        contact.id = JsonUtility.optGuid(json, "Id");
        contact.relationship = json.optInt("Relationship", -1);
        contact.extraFieldsJson = json.optString("ExtraFieldsJson");
        JSONObject user = json.optJSONObject("User");
        if (user != null) {
            contact.directoryUser = DirectoryUser.deserialize(user);
        }
        JSONObject corporation = json.optJSONObject("Corporation");
        if (corporation != null) {
            contact.directoryCorporation = DirectoryCorporation.deserialize(corporation);
        }
        JSONObject externalUser = json.optJSONObject("ExternalUser");
        if (externalUser != null) {
            contact.directoryExternalUser = DirectoryExternalUser.deserialize(externalUser);
        }
        JSONObject externalCorporation = json.optJSONObject("ExternalCorporation");
        if (externalCorporation != null) {
            contact.directoryExternalCorporation = DirectoryExternalCorporation.deserialize(externalCorporation);
        }
        return contact;
    }

    public static ArrayList<DirectoryContact> deserializes(JSONArray array) throws Exception {
        ArrayList<DirectoryContact> contacts = new ArrayList<DirectoryContact>();
        for (int i = 0; i < array.length(); i++) {
            contacts.add(deserialize(array.getJSONObject(i)));
        }
        return contacts;
    }
}
