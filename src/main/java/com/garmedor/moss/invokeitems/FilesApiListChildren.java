package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.moss.module.MossFile;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists a folder through the Files API: of the signed-in user's drive (the service's own root),
 * or of another user's drive, whose site lies under the service's host by the user's address
 * ("alex.rivera@example.com" gives "alex_rivera_example_com/_api"); or the next page of a listing.
 */
public class FilesApiListChildren extends HttpInvokeItem {

    /** The folder path the listing was asked for, so a late answer can be told apart. */
    public String folderPath = "";

    public class Result {
        /** The next page's address, null on the last page. */
        public String nextLink;
        public List<MossFile> value;
    }

    /** The root folder of the signed-in user's drive. */
    public FilesApiListChildren() {
        this("files", true);
    }

    /** The folder with this id in the signed-in user's drive. */
    public FilesApiListChildren(String fileId) {
        this("files('" + fileId + "')/children", true);
    }

    /** The root folder of another user's drive, from the entry at start on. */
    public FilesApiListChildren(String email, int start) {
        this(personalSite(email) + "/_api/files" + (start > 0 ? "?$skip=" + start : ""), true);
    }

    /** The folder with this id in another user's drive. */
    public FilesApiListChildren(String email, String fileId) {
        this(personalSite(email) + "/_api/files('" + fileId + "')/children", true);
    }

    /** A listing by its address relative to the service, as a next page link gives it. */
    public FilesApiListChildren(String relativeUrl, boolean isRelativeUrl) {
        setRelativeUrl(relativeUrl);
        setMethod("GET");
        setIsO365(true);
    }

    private static String personalSite(String email) {
        return email.replace(".", "_").replace("@", "_");
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        JSONObject json = JsonUtility.parseJsonObject(responseBody);
        Result result = new Result();
        result.nextLink = MossFile.nextLink(json);
        result.value = MossFile.deserializeFilesItems(json.optJSONArray("value"));
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
