/*
 * Builds a GET for one breeze by id and parses the reply with BreezesSerializer.parseBreeze;
 * getOutput casts that result to BreezeInfo.
 */
package mimeno.conchshell.httpinvokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import mimeno.conchshell.entity.BreezeInfo;
import mimeno.conchshell.serialization.BreezesSerializer;

public class GetBreezeDetail extends HttpInvokeItem {

    public BreezeInfo getOutput() {
        return (BreezeInfo) getResultObject();
    }

    public GetBreezeDetail(Guid breezeId, boolean isIncludeUserBreezes) {
        String requestUriFormat = "Breezes/{0}?includeUserBreezes={1}";
        // The breeze id fills {0} and the boolean fills {1}, the includeUserBreezes query value.
        // No request body is set for this GET.
        String requestUri = UrlUtility.format(requestUriFormat,
                breezeId,
                isIncludeUserBreezes
        );

        setRelativeUrl(requestUri);

        String method = "GET";
        setMethod(method);
    }

    @Override
    protected Object deserializeResult(String responseBody) throws Exception {
        return BreezesSerializer.parseBreeze(responseBody);
    }
}
