package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.garmedor.moss.module.MossFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Searches the drive of the user with this account, through the Graph API, for the entries whose
 * name or content holds the words; or fetches the next page of such a search.
 */
public class SearchFile extends HttpInvokeItem {

    /** The folder path the search was made from, so a late answer can be told apart. */
    public String folderPath = "";

    public class Result {
        /** The next page's address, null on the last page. */
        public String nextLink;
        public List<MossFile> value;
    }

    public SearchFile(String accountName, String keyWord) {
        this("users/" + accountName + "/drive/root/search(q='" + encode(keyWord) + "')");
    }

    /** The next page of a search, by its address relative to the service. */
    public SearchFile(String relativeUrl) {
        setRelativeUrl(relativeUrl);
        setMethod("GET");
        setIsO365(true);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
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
