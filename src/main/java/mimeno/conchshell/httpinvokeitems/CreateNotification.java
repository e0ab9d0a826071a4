/*
 * Describes a POST that creates breezes for a corporation. The constructor fixes the URL, method
 * and body. The response text is turned into a Breezes object by BreezesSerializer.parseBreezes,
 * and getOutput returns that object.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import mimeno.conchshell.entity.Breezes;
import mimeno.conchshell.serialization.BreezesSerializer;

public class CreateNotification extends HttpInvokeItem{


    public Breezes getOutput(){
        return (Breezes) getResultObject();
    }


    public CreateNotification(Guid corporationId, JsonWriter postBodyJson){
        String requestUriFormat = "Corporations/{0}/Breezes/Create";
        // The corporation id fills {0}, giving Corporations/<id>/Breezes/Create.
        String requestUri = UrlUtility.format(requestUriFormat, corporationId);
        setRelativeUrl(requestUri);

        String method = "POST";
        setMethod(method);

        // The body text comes from closing the writer, so every field the request needs must be
        // written to it before this constructor runs.
        String body = postBodyJson.close();
        setRequestBody(body);
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        return BreezesSerializer.parseBreezes(responseBody);
    }
}
