/*
 * Requests a product preview with a GET whose path holds the product type, as the integer from
 * ProductType.toInt, followed by the product id. The response handler records Code and adds
 * nothing to the result map.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import mimeno.datacube.enums.ProductType;

import org.json.JSONObject;

public class PreviewProductInvokeItem extends BaseHttpInvokeItem {
    public PreviewProductInvokeItem(ProductType type, Guid productId){
        super("GET","ProductTypes/{0}/Products/{1}/Preview",ProductType.toInt(type),productId);
    }

    @Override
    protected RequestResult deserializeResult(JSONObject json,RequestResult result) throws Exception {
        result.code = json.optInt("Code");

        if(result.code == 0L){

        }
        return result;
    }
}
