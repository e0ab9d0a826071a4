/*
 * Queries the status of a sign-up account by account type and name. Four constructors choose
 * between a GET with an empty body and a POST whose body carries OpenId and AppId, and two of them
 * can add a QR code corporation id to the query. deserializeResult always reads Code, Description
 * and SignUpAccountId, then reads further fields chosen by the code, plus an optional domain flag
 * and corporation name.
 */
package mimeno.app.login;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CheckAccountStatus extends HttpInvokeItem
{
	public CheckAccountStatusResult getOutput()
	{
		return (CheckAccountStatusResult) getResultObject();
	}

	public CheckAccountStatus(int accountType, String accountName,
			boolean needCorrectMailAddress,Guid corporationId)
	{
		// format puts the type in {0} and the url-encoded accountName in {1}. For example, type 2
		// with name "a" and false gives
		// "/SignUpApi/AccountTypes/2/AccountStatus?accountName=a&needCorrectMailAddress=false".
		String url = "/SignUpApi/AccountTypes/{0}/AccountStatus?accountName={1}&needCorrectMailAddress="
				+ String.valueOf(needCorrectMailAddress);
		// A null or empty id adds nothing. A set id is appended through its string form before
		// format runs, so it becomes part of the template.
		if(!Guid.isNullOrEmpty(corporationId)){
			url +="&QRCodeCorporationId="+corporationId;
		}
		setRelativeUrl(UrlUtility.format(url, accountType, accountName));
		setMethod("GET");
		// Even the GET sets a body, taken from a writer with nothing written to it.
		JsonWriter writer = new JsonWriter();
		setRequestBody(writer.close());
	}
	
	/**
	 * Same URL as the first constructor, but sent as a POST with the body
	 * {"OpenId":openid,"AppId":appid}.
	 */
	public CheckAccountStatus(int accountType, String accountName,
			boolean needCorrectMailAddress,Guid corporationId , String openid ,String appid)
	{
		String url = "/SignUpApi/AccountTypes/{0}/AccountStatus?accountName={1}&needCorrectMailAddress="
				+ String.valueOf(needCorrectMailAddress);
		if(!Guid.isNullOrEmpty(corporationId)){
			url +="&QRCodeCorporationId="+corporationId;
		}
		setRelativeUrl(UrlUtility.format(url, accountType, accountName));
		setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("OpenId").value(openid);
		writer.name("AppId").value(appid);
		writer.endObject();
		setRequestBody(writer.close());
	}

	/**
	 * Same as the first constructor without the QR code corporation parameter.
	 */
	public CheckAccountStatus(int accountType, String accountName,
			boolean needCorrectMailAddress)
	{
		String url = "/SignUpApi/AccountTypes/{0}/AccountStatus?accountName={1}&needCorrectMailAddress="
				+ String.valueOf(needCorrectMailAddress);
		setRelativeUrl(UrlUtility.format(url, accountType, accountName));
		setMethod("GET");
		JsonWriter writer = new JsonWriter();
		setRequestBody(writer.close());
	}
	
	/**
	 * POST with the OpenId and AppId body, but no corporation parameter.
	 */
	public CheckAccountStatus(int accountType, String accountName,
			boolean needCorrectMailAddress ,String openid ,String appid)
	{
		String url = "/SignUpApi/AccountTypes/{0}/AccountStatus?accountName={1}&needCorrectMailAddress="
				+ String.valueOf(needCorrectMailAddress);
		setRelativeUrl(UrlUtility.format(url, accountType, accountName));
		setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("OpenId").value(openid);
		writer.name("AppId").value(appid);
		writer.endObject();
		setRequestBody(writer.close());
	}

	@Override
	protected Object deserializeResult(String data) throws Exception
	{
		JSONObject json = new JSONObject(data);
		CheckAccountStatusResult result = new CheckAccountStatusResult();
		result.code = json.optInt("Code");
		result.Description = json.optString("Description");
		result.SignUpAccountId = json.optString("SignUpAccountId");
		// Code 0 maps SignUpAccountStatus through valueOf(int) and reads IsSharedDomain; a missing
		// status passes 0. Code -1 reads only CorrectedMailAddress. Any other code leaves these
		// fields null or false.
		if (result.code == 0)
		{
			result.SignUpAccountStatus = SignUpAccountStatus.valueOf(json.optInt("SignUpAccountStatus"));
			result.IsSharedDomain = json.optBoolean("IsSharedDomain");
		}
		else if (-1 == result.code)
		{
			result.CorrectedMailAddress = json.optString("CorrectedMailAddress");
		}
		// Read only when the key is present; otherwise the field stays false.
		if (json.has("EmailDomainBelongToCorporation"))
		{
			result.EmailDomainBelongToCorporation = json.optBoolean("EmailDomainBelongToCorporation");
		}
		if(json.has("Corporation")){
			// getJSONObject throws when Corporation is not an object, and the exception leaves
			// deserializeResult. CorporationName stays null when the object has no Name.
			JSONObject corporationJson = json.getJSONObject("Corporation");
			if(corporationJson!=null&&corporationJson.has("Name")){
				result.CorporationName = corporationJson.getString("Name");
			}
		}
		return result;
	}

	public class CheckAccountStatusResult
	{
		public int code;
		public String Description;
		public String SignUpAccountId;
		public SignUpAccountStatus SignUpAccountStatus;
		public boolean IsSharedDomain;
		public String CorrectedMailAddress;
		public boolean EmailDomainBelongToCorporation;
		public String CorporationName;
	}
}
