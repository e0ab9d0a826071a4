/*
 * Fetches one page of store products of a given type, with start, count and language code in the
 * query. On a zero Code, the "Products" array becomes a list of Product entities.
 */
package mimeno.datacube.invokeitem;

import mimeno.datacube.entity.Product;
import mimeno.datacube.enums.ProductType;

import com.alibaba.fastjson.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProductsInvokeItem extends BaseHttpInvokeItem {

	public GetProductsInvokeItem(ProductType productType, int startIndex, int count, String languageCode)
    {
        super(GET, "ProductTypes/{0}/Products?start={1}&count={2}&lcid={3}", ProductType.toInt(productType), startIndex, count, languageCode);
    }
    
    @Override
    protected RequestResult deserializeResult(JSONObject obj, RequestResult result) throws Exception
    {
    	result.code = obj.optInt("Code");
        if(result.code == 0) {
            JSONArray output = obj.optJSONArray("Products");
            result.result.put("Products", JSON.parseArray(output.toString(), Product.class));
        }
    	
        return result;
    }

}
