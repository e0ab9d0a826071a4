/*
 * Builds the POST request that registers this app installation under a corporation and app, and
 * parses the reply into a device id and a client-installation id. The constructor fixes the URL,
 * the method and a JSON body gathered from the device. deserializeResult turns the response text
 * into a Result, which getOutput later hands back.
 */
package collaboration.infrastructure.invokeitems;

import android.app.Application;
import android.common.DeviceUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.content.Context;

import org.json.JSONObject;

public class Install extends HttpInvokeItem {

    public static class Result {
        public Guid deviceId;
        public Guid clientInstallationId;
    }

    private Context _context;

    /**
     * Casts the stored result object, so it yields a Result only once the reply has been parsed;
     * any other stored type throws ClassCastException.
     */
    public Result getOutput() {
        return (Result) getResultObject();
    }

    public Install(Application app, Guid corporationId, Guid appId, Guid appClientId,
                   int resVendorId, String deviceId) {
        _context = app.getApplicationContext();

        String relativeUrl = "Corporations/{0}/Apps/{1}/Install";
        relativeUrl = UrlUtility.format(relativeUrl, corporationId, appId);
        setRelativeUrl(relativeUrl);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        // The platform code is a fixed literal sent with every install request, while the
        // hardware, OS, channel and version values are read from the device when the item is
        // constructed.
        jsonWriter.name("Platform").value(9L);
        jsonWriter.name("DeviceNativeId").value(deviceId);
        jsonWriter.name("HardwareInfo").value(DeviceUtility.getDeviceInfo());
        jsonWriter.name("OsInfo").value(DeviceUtility.getDeviceOsInfo());
        jsonWriter.name("AppClientId").value(appClientId);
        jsonWriter.name("ChannelId").value(DeviceUtility.loadChannelId(app.getApplicationContext(), resVendorId));
        jsonWriter.name("ClientVersion").value(DeviceUtility.getVersionName(app));
        jsonWriter.endObject();
        setRequestBody(jsonWriter.close());
    }

    @Override
    protected Object deserializeResult(String content) throws Exception {

        Install.Result result = new Install.Result();

        JSONObject json = new JSONObject(content);
        result.deviceId = JsonUtility.optGuid(json, "DeviceId");
        result.clientInstallationId = JsonUtility.optGuid(json, "ClientInstallationId");

        return result;
    }
}
