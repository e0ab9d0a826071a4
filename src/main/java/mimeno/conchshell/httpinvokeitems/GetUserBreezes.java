/*
 * Builds a GET for one page of a user's breezes of one type and parses the reply into Breezes
 * through BreezesSerializer.parseBreezes, which getOutput returns.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.conchshell.entity.Breezes;
import mimeno.conchshell.serialization.BreezesSerializer;

public class GetUserBreezes extends HttpInvokeItem {

    public Breezes getOutput() {
        return (Breezes) getResultObject();
    }

    public GetUserBreezes(Guid userId, long breezeType, int start, int count) {
        // All four values go into the query string; start and count page through the list, so with
        // a count of 10 the third page asks for start 20.
        String requestUriFormat = "Users/{0}/Breezes?breezeType={1}&start={2}&count={3}";
        String requestUri = UrlUtility.format(requestUriFormat,
                userId,
                breezeType,
                start,
                count
        );

        setRelativeUrl(requestUri);

        String method = "GET";
        setMethod(method);
    }


    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        return BreezesSerializer.parseBreezes(responseBody);
    }
}
