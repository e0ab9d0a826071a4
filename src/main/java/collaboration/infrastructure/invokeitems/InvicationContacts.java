/*
 * Sends a caller-built JSON body to the corporation's contact-invite endpoint and returns the raw
 * response text unparsed.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

public class InvicationContacts extends HttpInvokeItem {

    public String getOutput() {
        return (String) getResultObject();
    }

    public InvicationContacts(Guid corporationId, int sendType, JsonWriter jsonWriter, String userName) {

        String relativeUrl = "Corporations/{0}/Contacts/Invite?sendType={1}&userName={2}";
        relativeUrl = UrlUtility.format(relativeUrl, corporationId, sendType, userName);
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        // The text returned by close() becomes the body, so the caller must finish writing the
        // JSON before it constructs this item.
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String body) throws Exception {
        return body;
    }
};
