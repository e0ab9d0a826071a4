/*
 * Fetches a summary of one user account within a corporation, identified by corporation id,
 * account type and account name, and turns the reply into a GetUserCorporationSummaryResult.
 * deserializeResult reads Code first. Only when Code is 0 and a UserCorporationSummary key exists
 * does it copy the admin flag, the two user counts, the administrators group id and the
 * shared-domain flag into a UserCorporationSummary.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class GetUserCorporationSummary extends HttpInvokeItem {
	public GetUserCorporationSummaryResult getOutput() {
		return (GetUserCorporationSummaryResult) getResultObject();
	}

	public GetUserCorporationSummary(Guid corporationId,int accountType, String accountName) {

		String url = "/Corporations/{0}/Accounts/{1}/UserCorporationSummary?accountName={2}";
		// The three arguments fill {0}, {1} and {2} in order, so accountName ends up in the query
		// string.
		setRelativeUrl(UrlUtility.format(url, corporationId, accountType, accountName));

		setMethod("GET");
		JsonWriter jsonWriter = new JsonWriter();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		JSONObject json = new JSONObject(responseBody);

		GetUserCorporationSummaryResult result = new GetUserCorporationSummaryResult();
		result.code = json.optInt("Code");
		// With a non-zero Code or no summary key, userCorporationSummary stays null, so callers
		// need both checks.
		if (result.code == 0) {
			if (json.has("UserCorporationSummary")) {
				// getJSONObject throws if the key holds something other than an object, which ends
				// the whole parse with an exception.
				JSONObject summaryJson = json.getJSONObject("UserCorporationSummary");
				UserCorporationSummary item = new UserCorporationSummary();
				item.IsAdmin = summaryJson.optBoolean("IsAdmin");
				// Through the opt getters, missing numeric fields read as 0 and missing flags read
				// as false.
				item.AdminUserCount = summaryJson.optInt("AdminUserCount");
				item.AvailableUserCount = summaryJson.optInt("AvailableUserCount");
				item.AdministratorsGroupId = JsonUtility.optGuid(summaryJson, "AdministratorsGroupId");
				item.IsSharedDomain = summaryJson.optBoolean("IsSharedDomain");
				result.userCorporationSummary = item;
			}
		}
		return result;
	}

	public class GetUserCorporationSummaryResult {
		public int code;
		public UserCorporationSummary userCorporationSummary;
	}

	public class UserCorporationSummary {
		public boolean IsAdmin;
		public int AdminUserCount;
		public int AvailableUserCount;
		public Guid AdministratorsGroupId;
		public boolean IsSharedDomain;
	}
}
