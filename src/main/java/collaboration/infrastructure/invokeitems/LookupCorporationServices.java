/*
 * Asks the server which service endpoints serve a given account, in one of three ways. It can send
 * a GET by account name and type, a POST with an OpenId and an AppId, or a POST that carries an
 * O365 auth code. Each variant parses the same reply into a Result. That Result holds the
 * corporation id, the account name, a status code and one address string per named service.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class LookupCorporationServices extends HttpInvokeItem {
    /**
     * Holds one string per service endpoint. Each is read with optString, so a service missing
     * from the reply is left as an empty string rather than null.
     */
    public static class Result {
        public String AccountName;
        public Guid CorporationId;
        public String DefaultDirectoryService;
        public String DefaultTaskForceService;
        public String DefaultTalkTimeService;
        public String DefaultNewsBoardService;
        public String DefaultMomentGardenService;
        public String DefaultDataCubeService;
        public String DefaultImageService;
        public String DefaultAudioService;
        public String DefaultNotificationHubService;
        public String DefaultAndroidApnService;
        public String DefaultAggregatedNotificationService;
        public String DefaultMimeNoService;
        public String DefaultMindRadarService;
        public String DefaultLiveVoteService;
        public String DefaultConchShellService;
        public String DefaultCalendarGridService;
        public String DefaultFootprintGraphService;
        public String DefaultWishingWellService;
        public String DefaultOnlineService;
        public String DefaultWebAppService;
        /**
         * Read with optInt, so a reply without Code leaves it at 0.
         */
        public int code;
    }
    public Result getOutput() {
        return (Result) getResultObject();
    }
    /**
     * GET variant: both inputs travel in the query string, and the body is set to an empty string.
     */
    public LookupCorporationServices(int accountType, String accountName) {

        String relativeUrl = "CorporationServices/Lookup?accountName={0}&accountType={1}";
        relativeUrl = UrlUtility.format(relativeUrl, accountName, accountType);
        setRelativeUrl(relativeUrl);
        setMethod("GET");
        setRequestBody("");
    }

    /**
     * POST variant: only the account name stays in the query, while the account type, OpenId and
     * AppId move into the JSON body.
     */
    public LookupCorporationServices(int accountType, String accountName, String openId, String appId) {

        String relativeUrl = "CorporationServices/Lookup?accountName={0}";
        relativeUrl = UrlUtility.format(relativeUrl, accountName);
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AccountType").value(accountType);
        jsonWriter.name("OpenId").value(openId);
        jsonWriter.name("AppId").value(appId);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    /**
     * O365 variant: the URL has no query at all, and the whole body is made of the account type,
     * the auth code and a client-id string chosen by isGlobal.
     */
    public LookupCorporationServices(int accountType, String authCode, boolean isGlobal) {

        String relativeUrl = "CorporationServices/Lookup";
        setRelativeUrl(relativeUrl);
        setMethod("POST");
        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AccountType").value(accountType);
        jsonWriter.name("O365AuthCode").value(authCode);
        String clientIdString;
        // Uses the same two fixed client-id strings as the code-based Login constructor, and
        // isGlobal picks which one is sent.
        if (isGlobal) {
            clientIdString = "YOUR_O365_GLOBAL_CLIENT_ID";
        }
        else {
            clientIdString = "YOUR_O365_CHINA_CLIENT_ID";
        }
        jsonWriter.name("ClientId").value(clientIdString);
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {
        JSONObject jsonObject = new JSONObject(content);
        LookupCorporationServices.Result result = new LookupCorporationServices.Result();
        result.code = jsonObject.optInt("Code");
        // CorporationId goes through JsonUtility.optGuid rather than optString, so it arrives as a
        // Guid.
        result.CorporationId = JsonUtility.optGuid(jsonObject, "CorporationId");
        result.DefaultDirectoryService = jsonObject.optString("DefaultDirectoryService");
        result.DefaultTaskForceService = jsonObject.optString("DefaultTaskForceService");
        result.DefaultTalkTimeService = jsonObject.optString("DefaultTalkTimeService");
        result.DefaultNewsBoardService = jsonObject.optString("DefaultNewsBoardService");
        result.DefaultMomentGardenService = jsonObject.optString("DefaultMomentGardenService");
        result.DefaultDataCubeService = jsonObject.optString("DefaultDataCubeService");
        // Field and key names differ here. DefaultImageService is read from DefaultImageHubService
        // and DefaultAudioService from DefaultAudioHubService, so renaming either side needs care.
        result.DefaultImageService = jsonObject.optString("DefaultImageHubService");
        result.DefaultAudioService = jsonObject.optString("DefaultAudioHubService");
        result.DefaultNotificationHubService = jsonObject.optString("DefaultNotificationHubService");
        result.DefaultAndroidApnService = jsonObject.optString("DefaultAndroidApnService");
        result.DefaultAggregatedNotificationService = jsonObject.optString("DefaultAggregatedNotificationService");
        result.DefaultMimeNoService = jsonObject.optString("DefaultMimeNoService");
        result.DefaultMindRadarService = jsonObject.optString("DefaultMindRadarService");
        result.DefaultLiveVoteService = jsonObject.optString("DefaultLiveVoteService");
        result.DefaultConchShellService = jsonObject.optString("DefaultConchShellService");
        result.DefaultCalendarGridService = jsonObject.optString("DefaultCalendarGridService");
        result.DefaultFootprintGraphService = jsonObject.optString("DefaultFootprintGraphService");
        result.DefaultWishingWellService = jsonObject.optString("DefaultWishingWellService");
        result.DefaultOnlineService = jsonObject.optString("DefaultOnlineService");
        result.DefaultWebAppService = jsonObject.optString("DefaultWebAppService");
        // AccountName is taken from the reply, not from the constructor argument, and an absent
        // key gives an empty string.
        result.AccountName = jsonObject.optString("AccountName");
        return result;
    }
}
