/*
 * Searches corporations by name or alias and maps the JSON reply into a CorporationsInfoEntity.
 * deserializeResult copies Code and Description and then builds one CorporationEntity per element
 * of the Corporations array through deserializeCorporations. The per-element mapping copies the
 * same nine fields that GetCorporationInfo reads for a single corporation.
 */
package mimeno.common.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.common.entity.CorporationEntity;
import mimeno.common.entity.CorporationsInfoEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCorporationsInfo extends HttpInvokeItem {

	public CorporationsInfoEntity getOutput() {
		return (CorporationsInfoEntity) this.getResultObject();
	}

	public GetCorporationsInfo(String nameOrAlias) {
		String pattern = "Corporations/Search?nameOrAlias={0}";
		// The single search term fills {0} in the query string.
		String url = UrlUtility.format(pattern, nameOrAlias);
		this.setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String body) throws ParseException,
			JSONException {
		JSONObject json = new JSONObject(body);
		CorporationsInfoEntity corporationsInfo = new CorporationsInfoEntity();

		// Missing Code or Description becomes 0 or "".
		corporationsInfo.code = json.optInt("Code");
		corporationsInfo.description = json.optString("Description");

		// A response without a Corporations array yields an empty list.
		JSONArray Corporations = json.optJSONArray("Corporations");

		List<CorporationEntity> corporationlist=new ArrayList<CorporationEntity>();
		// The null test sits in the loop condition, so an absent array gives zero iterations and
		// an empty list, not an exception.
		for (int i = 0; Corporations != null && i < Corporations.length(); i++) {
			JSONObject Corporation= Corporations.optJSONObject(i);
			// Elements are added in array order, so the list keeps the server's ordering.
			corporationlist.add(deserializeCorporations(Corporation));
		}
       // Always a non-null list after deserialization, possibly empty.
       corporationsInfo.corporations=corporationlist;
		return corporationsInfo;
	}
	/**
	 * Reads one corporation object into a new entity. It calls methods on Corporation directly, so
	 * it needs a non-null JSONObject.
	 */
	private CorporationEntity deserializeCorporations(JSONObject Corporation) {
		CorporationEntity corporationEntity = new CorporationEntity();
		corporationEntity.id = JsonUtility.optGuid(Corporation, "Id");
		corporationEntity.name =Corporation.optString("Name");
		corporationEntity.alias =Corporation.optString("Alias");
		corporationEntity.scope = Corporation.optString("Scope");
		corporationEntity.industry = Corporation.optString("Industry");
		corporationEntity.website = Corporation.optString("Website");
		corporationEntity.contacts = Corporation.optString("Contacts");
		corporationEntity.phoneNumber = Corporation.optString("PhoneNumber");
		corporationEntity.status = Corporation.optInt("Status");
		return corporationEntity;
	}

}
