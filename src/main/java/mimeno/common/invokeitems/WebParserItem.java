package mimeno.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.common.entity.ExternalContent;

import org.json.JSONObject;

public class WebParserItem extends HttpInvokeItem{
    public ExternalContent getOutput() {
        return (ExternalContent) this.getResultObject();
    }
    /**
     * 60 * 1000 = 60,000, passed to setTimeout for this request only.
     */
    private static final int RESPONSE_TIMEOUT = 60 * 1000;

    /**
     * Requests parsing of a shared web page: the URL goes in the query string and the app module
     * id goes in a JSON body. ExternalContent.deserialize builds the result from the reply.
     */
    public WebParserItem(Guid appModuleId, String shareUrl) {
        String pattern = "WebParser/ParseWeb?url={0}";
        String url = UrlUtility.format(pattern, shareUrl);
        this.setRelativeUrl(url);
        this.setMethod("POST");

        this.setTimeout(RESPONSE_TIMEOUT);
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AppModuleId").value(appModuleId);
        jsonWriter.endObject();
        // jsonWriter.close() returns the finished JSON text, which becomes the request body.
        this.setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        // Field mapping is left entirely to ExternalContent, which is the type getOutput casts to.
        return ExternalContent.deserialize(json);
    }
}
