/*
 * Looks up one corporation by account name and corporation name and maps the reply into a
 * CorporationInfoEntity. The reply's Code and Description go on the wrapper, and the nested
 * Corporation object is copied field by field into a CorporationEntity.
 */
package mimeno.common.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.common.entity.CorporationEntity;
import mimeno.common.entity.CorporationInfoEntity;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCorporationInfo extends HttpInvokeItem {
	public CorporationInfoEntity getOutput() {
		return (CorporationInfoEntity) this.getResultObject();
	}

	public GetCorporationInfo(String accountName, String corporationName) {
		// Account name fills {0} and corporation name fills {1}, in argument order.
		String pattern = "Corporations/Find?accountName={0}&corporationName={1}";
		String url = UrlUtility.format(pattern, accountName, corporationName);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String body) throws ParseException,JSONException {
		JSONObject json = new JSONObject(body);

		CorporationInfoEntity corporationInfo = new CorporationInfoEntity();
		corporationInfo.code = json.optInt("Code");
		corporationInfo.description=json.optString("Description");

		// The entity is created before the null check, so corporation is never null. A reply
		// without Corporation gives an entity whose fields keep their Java defaults.
		CorporationEntity corporationEntity = new CorporationEntity();

		JSONObject Corporation = json.optJSONObject("Corporation");
		if (Corporation != null) {
			corporationEntity.id = JsonUtility.optGuid(Corporation, "Id");
			corporationEntity.name = Corporation.optString("Name");
			corporationEntity.alias = Corporation.optString("Alias");
			corporationEntity.scope = Corporation.optString("Scope");
			corporationEntity.industry = Corporation.optString("Industry");
			corporationEntity.website = Corporation.optString("Website");
			corporationEntity.contacts = Corporation.optString("Contacts");
			corporationEntity.phoneNumber =	Corporation.optString("PhoneNumber");
			// A missing Status reads as 0, so 0 can't be told apart from an absent value.
			corporationEntity.status =Corporation.optInt("Status");
		}

		// Set on both paths, so callers can read corporation.name without a null check on
		// corporation.
		corporationInfo.corporation= corporationEntity;
		return corporationInfo;
	}
}
