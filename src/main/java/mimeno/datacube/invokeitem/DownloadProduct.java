/*
 * Builds a GET to download a product, with type and product id in the path and corporation and
 * user ids in the query. Its deserializeResult returns null rather than a RequestResult.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;

import org.json.JSONObject;

public class DownloadProduct extends BaseHttpInvokeItem {

	public DownloadProduct(int productType, Guid productId, Guid corporationId, Guid userId) {
		super(GET, "ProductTypes/{0}/Products/{1}/Download?corporationId={2}&userId={3}", productType, productId, corporationId, userId);
	}

	@Override
	protected RequestResult deserializeResult(JSONObject obj,
			RequestResult result) throws Exception {
		return null;
	}

}
