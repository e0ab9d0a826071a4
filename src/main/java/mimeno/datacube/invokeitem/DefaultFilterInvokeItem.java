/*
 * Reads or saves a user's preference for one report template at
 * Users/{userId}/ReportTemplate/{templateId}/Preference. A given JsonWriter turns the call into a
 * POST with that body. On GET, the preference and its embedded PreferenceJson are unpacked into a
 * UserReportTemplatePreference. getOutput casts the stored result to Result.
 */
package mimeno.datacube.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import org.json.JSONObject;

public class DefaultFilterInvokeItem extends HttpInvokeItem {

	/**
	 * The fields mirror the response's "UserReportTemplatePreference" object. The last four come
	 * from parsing the PreferenceJson string inside it.
	 */
	public class UserReportTemplatePreference
	{
		public UserReportTemplatePreference()
		{
			isAsc = false;
			getDefaultIsSuccess = false;
		}
		
        public Guid UserId;

        public Guid ReportTemplateId;

        public String CreatedTime;

        public String LastUpdatedTime;

        public String PreferenceJson;

        public Guid mainPropertyId;

        public Guid secondPropertyId;

        public Guid sortPromptyId;

        public boolean isAsc;

        public boolean getDefaultIsSuccess;
}
	
	/**
	 * The defaults of -1000 and "" hold only until deserializeResult overwrites them from the
	 * response.
	 */
	public class Result {
		public Result()
		{
			this.code = -1000;
			this.description = "";
		}
		
		public long code;
		public String description;		
		
		public UserReportTemplatePreference userReportTemplatePreference;
	}
	
	public DefaultFilterInvokeItem(Guid userId, Guid reportTemplateId, JsonWriter jsonWriter) {
		String url = "Users/{0}/ReportTemplate/{1}/Preference";
		url = UrlUtility.format(url, userId, reportTemplateId);
		setRelativeUrl(url);
		
		// The method and body are set only when a writer is supplied; otherwise the method is left
		// as the base class sets it.
		if (jsonWriter != null) {
			setMethod("POST");
			setRequestBody(jsonWriter.close());
		}
	}

	@Override
	protected Object deserializeResult(String data) throws Exception {
		JSONObject obj = new JSONObject(data);
        
        Result result = new Result();
        
        result.code = obj.optInt("Code");
        result.description = obj.optString("Description");
        
        // The preference is read only for a GET response that has the key, so a POST result
        // carries just code and description.
        if (this.getMethod().equalsIgnoreCase("GET") && obj.has("UserReportTemplatePreference")) {
	        JSONObject userReportTemplatePreference = obj.optJSONObject("UserReportTemplatePreference");
	        if (userReportTemplatePreference != null) {
				UserReportTemplatePreference classObj = new UserReportTemplatePreference();
				
	        	classObj.UserId = JsonUtility.optGuid(userReportTemplatePreference, "UserId");
	        	classObj.ReportTemplateId = JsonUtility.optGuid(userReportTemplatePreference, "ReportTemplateId");			
	        	classObj.CreatedTime = userReportTemplatePreference.optString("CreatedTime");
	        	classObj.LastUpdatedTime = userReportTemplatePreference.optString("LastUpdatedTime");
	        	classObj.PreferenceJson = userReportTemplatePreference.optString("PreferenceJson");
				
				// If PreferenceJson fails to parse, the exception is swallowed and
				// getDefaultIsSuccess stays false. Any ids read before the failure keep their
				// values.
				if (!TextUtils.isEmpty(classObj.PreferenceJson)) {
					try {
						JSONObject PreferenceJsonObj = new JSONObject(classObj.PreferenceJson);
						classObj.mainPropertyId = JsonUtility.optGuid(PreferenceJsonObj, "mainPropertyId");
						classObj.secondPropertyId = JsonUtility.optGuid(PreferenceJsonObj, "secondPropertyId");
						classObj.sortPromptyId = JsonUtility.optGuid(PreferenceJsonObj, "sortPromptyId");
						classObj.isAsc = PreferenceJsonObj.optBoolean("isAsc");
						
						// Set last, so true means every field above was read from the preference
						// JSON without an exception.
						classObj.getDefaultIsSuccess = true;
					}  catch(Exception e) {
						
					}					
				}
				
				result.userReportTemplatePreference = classObj;
	        }
        }
        
        return result;
	}
	
	public Result getOutput() {
		return (Result)this.getResultObject();
	}
}
