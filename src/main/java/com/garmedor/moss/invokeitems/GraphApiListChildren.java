package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.moss.module.MossFile;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists a folder of a user's drive through the Graph API: the drive's root, a folder by its id,
 * or the next page of an earlier listing.
 */
public class GraphApiListChildren extends HttpInvokeItem {

    /** The folder path the listing was asked for, so a late answer can be told apart. */
    public String folderPath = "";

    public class Result {
        /** The next page's address, null on the last page. */
        public String nextLink;
        public List<MossFile> value;
    }

    /** The root folder of the drive of the user with this account. */
    public GraphApiListChildren(String accountName) {
        this("users/" + accountName + "/drive/root/children", true);
    }

    /** The folder with this id in the drive of the user with this account. */
    public GraphApiListChildren(String accountName, String fileId) {
        this("users/" + accountName + "/drive/items/" + fileId + "/children", true);
    }

    /** A listing by its address relative to the service, as a next page link gives it. */
    public GraphApiListChildren(String relativeUrl, boolean isRelativeUrl) {
        setRelativeUrl(relativeUrl);
        setMethod("GET");
        setIsO365(true);
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        Result result = new Result();
        result.nextLink = MossFile.nextLink(json);
        result.value = MossFile.deserializeGraphItems(json.optJSONArray("value"));
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
