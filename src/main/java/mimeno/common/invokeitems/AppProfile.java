/*
 * Requests the app profile for one client and corporation and turns the JSON reply into a Result
 * with version and admin flags, menu reminder settings and a list of ModuleApplicationData
 * entries. The constructor only sets the relative URL. getOutput casts the inherited result object
 * to Result, which is the type deserializeResult builds. deserializeResult passes each AppModules
 * element to deserializeModuleApplicationData, which reads tags through deserializeTags. The
 * static deserializeWelcomeDialog is a separate helper that this class does not call.
 */
package mimeno.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import mimeno.common.entity.ButtonText;
import mimeno.common.entity.WelcomeDialogText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProfile extends HttpInvokeItem {
    public Result getOutput() {
        return (Result) this.getResultObject();
    }

    public AppProfile(Guid appClientsId, Guid corporationId) {
        // UrlUtility.format fills {0} with the client id and {1} with the corporation id, in
        // argument order.
        String url = "AppClients/{0}/Corporations/{1}/AppProfile";
        url = UrlUtility.format(url, appClientsId, corporationId);
        this.setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        Result result = new Result();
        // If MenuSettings is missing, showFeatureRenewal and showReminder stay false and the
        // reminder strings stay null, not empty.
        JSONObject menuSettings = json.optJSONObject("MenuSettings");
        result.versionName = json.optString("VersionName");
        result.hasAdministrators = json.optBoolean("HasAdministrators");
        result.isAdmin = json.optBoolean("IsAdmin");
        if (menuSettings != null) {
            result.showFeatureRenewal = menuSettings.optBoolean("IsShowFeatureRenewal");
            JSONObject reminder =  menuSettings.optJSONObject("Reminder");
            if (reminder != null) {
                result.showReminder = reminder.optBoolean("IsShow");
                result.clickAction = reminder.optString("ClickAction");
                result.content = reminder.optString("Content");
                result.webUrl = reminder.optString("WebUrl");
            }
        }
        // applications is set even when AppModules is absent, so a deserialized Result always has
        // a list, possibly empty.
        result.applications = new ArrayList<>();

        JSONArray jsonArray = json.optJSONArray("AppModules");
        // The null check in the loop condition lets a missing AppModules array skip the loop
        // instead of throwing.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            ModuleApplicationData moduleApplicationData = deserializeModuleApplicationData(jsonObject);
            result.applications.add(moduleApplicationData);
        }
        return result;
    }

    /**
     * Maps one module object onto ModuleApplicationData. Fields read through a has() guard keep
     * their declared defaults when the key is absent. A missing Features object gets a fixed
     * attachment size instead.
     */
    public ModuleApplicationData deserializeModuleApplicationData(JSONObject o) {
        ModuleApplicationData moduleApplicationData = new ModuleApplicationData();
        moduleApplicationData.id = JsonUtility.optGuid(o, "Id");
        moduleApplicationData._name = o.optString("Name");
        moduleApplicationData.isTrial = o.optBoolean("IsTrial");
        moduleApplicationData.tags = deserializeTags(o.optJSONArray("Tags"));
        JSONObject features = o.optJSONObject("Features");
        if (features != null) {
            // AttachmentMaxSize is given in kilobytes and stored in bytes: 2048 becomes 2,097,152.
            // A missing key gives 0.
            moduleApplicationData.attachementMaxSize = features.optInt("AttachmentMaxSize") * 1024;
            // The has() check keeps skypeEnable at its default false when the key is missing;
            // optBoolean alone would also give false here.
            if (features.has("SkypeEnabled"))
                moduleApplicationData.skypeEnable = features.optBoolean("SkypeEnabled");
            moduleApplicationData._url = features.optString("Url");
            moduleApplicationData._color = features.optString("Color");
            moduleApplicationData.iconUrl = features.optString("IconUrl");
            moduleApplicationData.showWebPageTitle = features.optBoolean("ShowWebPageTitle");
            moduleApplicationData.allowShare = features.optBoolean("AllowShare");
            moduleApplicationData.allowOpenInSystemBrowser = features.optBoolean("AllowOpenInSystemBrowser");
            moduleApplicationData.allowBackward = features.optBoolean("AllowBackward");
            moduleApplicationData.allowForward = features.optBoolean("AllowForward");
            moduleApplicationData.allowRefresh = features.optBoolean("AllowRefresh");
            // The guard matters here: without it a missing AllowCreating would turn the default
            // true into false.
            if (features.has("AllowCreating"))
                moduleApplicationData.allowCreating = features.optBoolean("AllowCreating");
            if (features.has("FacePerception"))
                moduleApplicationData.facePerception = features.optBoolean("FacePerception");
            if (features.has("SpeechRecognition"))
                moduleApplicationData.speechRecognition = features.optBoolean("SpeechRecognition");
        } else {
            // Without Features the limit is 10,485,760 bytes (10 MB). All other feature fields
            // keep their declared defaults, and the strings stay null.
            moduleApplicationData.attachementMaxSize = 10 * 1024 * 1024L;
        }
        if (o.has("RemainDays")) {
            moduleApplicationData.remainDays = o.optInt("RemainDays");
        } else {
            // -1 marks that the server sent no RemainDays, as distinct from a real 0.
            moduleApplicationData.remainDays = -1;
        }
        return moduleApplicationData;
    }

    /**
     * Returns null for a null input or a missing WelcomeDialog; a present dialog without a Button
     * object comes back without a button.
     */
    public static WelcomeDialogText deserializeWelcomeDialog(JSONObject json) {
        WelcomeDialogText welcomeDialogText = null;
        if (json == null) {
            welcomeDialogText = null;
        } else {
            JSONObject welcomeDialogJsonObject = json.optJSONObject("WelcomeDialog");
            welcomeDialogText = new WelcomeDialogText();
            if (welcomeDialogJsonObject != null) {
                welcomeDialogText.title = welcomeDialogJsonObject.optString("Title");
                welcomeDialogText.text = welcomeDialogJsonObject.optString("Text");
                JSONObject buttonTextJsonObject = welcomeDialogJsonObject.optJSONObject("Button");
                if (buttonTextJsonObject != null) {
                    ButtonText bt = new ButtonText();
                    bt.text = buttonTextJsonObject.optString("Text");
                    bt.action = buttonTextJsonObject.optString("Action");
                    welcomeDialogText.buttonText = bt;
                }
            } else {
                welcomeDialogText = null;
            }
        }
        return welcomeDialogText;
    }

    /**
     * Deserializes the tag list; a missing array yields an empty list.
     */
    public static List<String> deserializeTags(JSONArray array) {
        // A new list is returned on each call, so callers may change it. Array elements keep their
        // server order.
        List<String> tags = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String tag = array.optString(i);
                tags.add(tag);
            }
        }

        return tags;
    }

    /**
     * Inner, non-static class, so each instance is tied to an AppProfile;
     * deserializeModuleApplicationData creates them.
     */
    public class ModuleApplicationData {
        public Guid id;
        public String _name;
        public boolean isTrial;
        public int remainDays;
        public boolean allowShare;
        public boolean allowOpenInSystemBrowser;
        public long attachementMaxSize;
        public boolean showWebPageTitle;
        public boolean skypeEnable = false;
        public String _url;
        public String _color;
        public String iconUrl;
        public List<String> tags;
        public boolean allowBackward;
        public boolean allowForward;
        public boolean allowRefresh;
        /**
         * The defaults for allowCreating, facePerception and speechRecognition apply whenever the
         * matching key is absent from Features.
         */
        public boolean allowCreating = true;
        public boolean facePerception = false;
        public boolean speechRecognition = false;
    }

    public class Result {
        public String versionName;
        public boolean hasAdministrators;
        public boolean isAdmin;
        public boolean showFeatureRenewal;
        public boolean showReminder;
        public String clickAction;
        public String content;
        public String webUrl;
        public List<String> textList = new ArrayList<>();
        /**
         * Null until deserializeResult assigns it.
         */
        public ArrayList<ModuleApplicationData> applications;
    }
}
