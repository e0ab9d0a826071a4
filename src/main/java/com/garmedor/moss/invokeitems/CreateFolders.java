package com.garmedor.moss.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes a folder in the signed-in user's drive. Through the Graph API the folder is named inside
 * its parent (the root when parentId is empty), a taken name getting a new one; through the Files
 * API the name is the folder's whole path from the root.
 */
public class CreateFolders extends HttpInvokeItem {

    public class Result {
        /** The HTTP status the service answered: 200 or 201 when the folder was made. */
        public int code;
    }

    public CreateFolders(String folder, String parentId) {
        setMethod("POST");
        setIsO365(true);
        if (DirectoryConfiguration.getO365IsGraphOrFiles(CollaborationHeart.getAppContext())) {
            String drive = "users/" + LoginConfiguration.getAccountName(CollaborationHeart.getAppContext()) + "/drive/";
            setRelativeUrl(drive + (TextUtils.isEmpty(parentId) ? "root" : "items/" + parentId) + "/children");
            JsonWriter writer = new JsonWriter();
            writer.beginObject();
            writer.name("name").value(folder);
            writer.name("folder").beginObject().endObject();
            writer.name("@microsoft.graph.conflictBehavior").value("rename");
            writer.endObject();
            setRequestBody(writer.close());
        } else {
            setRelativeUrl("folders/Add(name='" + encode(folder) + "')");
        }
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
        Result result = new Result();
        result.code = getStatusCode();
        return result;
    }

    public Result getOutput() {
        return (Result) getResultObject();
    }
}
