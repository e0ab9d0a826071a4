/*
 * Static helpers that act on the signed-in user's data through MossApplication's shared engine or
 * a direct upload task. Each helper does nothing when the application context is missing or the
 * getO365IsGraphOrFiles setting is false. getMossContacts looks up an existing contact record: if
 * one exists, its id goes to UpdateMossContactTask; if not, it calls createContacts.
 * createContacts creates the record, starts UpdateMossContactHeadTask, stores the new id in user
 * preferences and posts those preferences to the directory service. createOrUpdateLogFile uploads
 * a short timestamped text file to the user's drive; every request is asynchronous and the failure
 * callbacks do nothing.
 */
package mimeno.app.mossui;

import android.common.DateTimeUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.text.TextUtils;

import mimeno.app.R;
import mimeno.common.entity.PreferencesMap;
import mimeno.common.invokeitems.PostUserPreferencesExtendInvokeItem;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import com.garmedor.moss.invokeitems.CreateMossContacts;
import com.garmedor.moss.invokeitems.GetMossContacts;
import com.garmedor.moss.invokeitems.UpdateMossContacts;
import com.garmedor.moss.listener.FileUploadStatusListenenr;
import com.garmedor.moss.module.MossFile;
import com.garmedor.moss.uploadtask.MossFileUploadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MossUtil {
    /**
     * Used both in the upload path and as the name recorded on the file object.
     */
    private static final String LOG_NAME = "workdiff_log.txt";
    public static void createOrUpdateLogFile() throws UnsupportedEncodingException {
        Context context= CollaborationHeart.appContext;
        // Service root, then "/users/", then the account name, as in "<root>/users/<account>"; the
        // drive path below is appended to this.
        String rootUrl = DirectoryConfiguration.getDefaultMossService(context) + "/users/" + LoginConfiguration.getAccountName(CollaborationHeart.getAppContext());
        if (context == null || TextUtils.isEmpty(rootUrl)) {
            return;
        }
        boolean isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(context);
        if(isGraphOrFiles){
            // URLEncoder form-encodes spaces as "+", so they are swapped for "%20" to fit a URL
            // path; this name has only letters, an underscore and a dot, so it passes through
            // unchanged.
            String name = URLEncoder.encode(LOG_NAME, "UTF-8").replace("+", "%20");
            // Addresses the file by name under the drive root, with ":/content" selecting its
            // body, so the bytes are uploaded as that file's content.
            String extendPartUrl = "/drive/root://" + name + ":/content";
            String uploadUrl = rootUrl+extendPartUrl;
            final MossFile mossFile = new MossFile();
            // The current local time, formatted "yyyy-MM-dd HH:mm:ss", is substituted into the
            // log_content string resource.
            String logContent = context.getString(R.string.log_content, DateTimeUtility.getDateTimeString(new Date(), "yyyy-MM-dd HH:mm:ss"));
            if(!TextUtils.isEmpty(logContent)) {
                // Size is counted in UTF-8 bytes to match what is uploaded, so each non-ASCII
                // character adds more than one.
                byte[] bytes = logContent.getBytes("UTF-8");
                mossFile.size = bytes.length;
                mossFile.name = LOG_NAME;

                // The listener only reports the end of the upload: completed logs the success flag
                // and dismisses the shared loading view.
                MossFileUploadTask mossFileUploadTask = new MossFileUploadTask( new MossFile(), uploadUrl, bytes, DirectoryConfiguration.getO365AccessToken(context),new FileUploadStatusListenenr() {
                    @Override
                    public void onPublishProgress(int progress, MossFile mossfile) {

                    }

                    @Override
                    public void completed(MossFile mossFile, boolean isSucceeded, int statusCode) {
                        Logger.error("TAG", isSucceeded + "------>");
                        LoadingView.dismiss();
                    }
                });
                // Starts the upload in the background; its outcome arrives only through completed.
                mossFileUploadTask.execute();
            }
        }
    }



    /**
     * Only entry point of the contact flow shown here; it decides between update and create from
     * the lookup result.
     */
    public static void getMossContacts() throws UnsupportedEncodingException {
        GetMossContacts getMossContactFolders = new GetMossContacts();
        Context context = CollaborationHeart.appContext;
        if(context == null) {
            return;
        }

        boolean isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(context);
        if(isGraphOrFiles) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // The token is read at call time and the headers are set on the shared engine just
            // before each request, so a refreshed token reaches the request.
            headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));

            HttpEngine httpEngine = MossApplication.getMossEngine();
            if(httpEngine != null) {
                httpEngine.setHeaders(headers);
                httpEngine.invokeAsync(getMossContactFolders, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem baseInvokeItem, boolean isCache) {
                        GetMossContacts.Result rs = ((GetMossContacts) baseInvokeItem).getOutput();
                        // A null output means no contact record exists yet, so one is created;
                        // otherwise the existing record's id is passed to the update task.
                        if (rs == null) {
                            createContacts();
                        } else {
                            new UpdateMossContactTask().execute(rs.id);
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem baseInvokeItem, boolean isCache) {
                    }
                });
            }
        }
    }

    /**
     * Called from getMossContacts when the lookup returns nothing; repeats the same context,
     * setting and engine checks before sending the create request.
     */
    public static void createContacts() {
        CreateMossContacts createMossContacts = new CreateMossContacts();
        Context context = CollaborationHeart.appContext;
        if(context == null) {
            return;
        }

        boolean isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(context);
        if(isGraphOrFiles) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));

            HttpEngine httpEngine = MossApplication.getMossEngine();
            if(httpEngine != null) {
                httpEngine.setHeaders(headers);
                httpEngine.invokeAsync(createMossContacts, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        CreateMossContacts.Result rs = ((CreateMossContacts) httpInvokeItem).getOutput();
                        if (rs != null) {
                            // The follow-up task gets the id of the record just created; it starts
                            // before the preference work below, so an exception there does not
                            // stop it.
                            new UpdateMossContactHeadTask().execute(rs.id);
                            PreferencesMap preferencesMap = CollaborationHeart.getUserPreferencesMap(context);
                            if(preferencesMap != null) {
                                // The new id is written into the user's preference map and saved
                                // back locally before the same map is posted to the server.
                                preferencesMap.putString("mossUserXiaofeiId", rs.id);
                                CollaborationHeart.setUserPreferencesMap(context, preferencesMap);
                            }
                            try {
                                // Posts the whole saved preference map, wrapped under
                                // "Preferences", to the directory service for this user, and skips
                                // the post when the map or the directory engine is missing.
                                // Exceptions from building the JSON are printed and swallowed.
                                if(CollaborationHeart.getUserPreferencesMap(context) != null && CollaborationHeart.getDirectoryEngineInstance() != null){
                                    JSONObject _params = new JSONObject();
                                    _params.putOpt("Preferences", new JSONObject(CollaborationHeart.getUserPreferencesMap(context)));
                                    PostUserPreferencesExtendInvokeItem preferencesExtendInvokeItem = new PostUserPreferencesExtendInvokeItem(DirectoryConfiguration.getUserId(context), _params);
                                    CollaborationHeart.getDirectoryEngineInstance().invokeAsync(preferencesExtendInvokeItem, 3, true, null);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                    }
                });
            }
        }
    }

    /**
     * Sends an update request for the given contact id; the success callback reads the output but
     * does nothing with it.
     */
    public static void updateContacts(String contactId) {
        UpdateMossContacts updateMossContacts = new UpdateMossContacts(contactId);
        Context context = CollaborationHeart.appContext;
        if(context == null) {
            return;
        }

        boolean isGraphOrFiles = DirectoryConfiguration.getO365IsGraphOrFiles(context);
        if(isGraphOrFiles) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + DirectoryConfiguration.getO365AccessToken(context));

            HttpEngine httpEngine = MossApplication.getMossEngine();
            if(httpEngine != null) {
                httpEngine.setHeaders(headers);
                httpEngine.invokeAsync(updateMossContacts, 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isCache) {
                        ((UpdateMossContacts) httpInvokeItem).getOutput();
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isCache) {

                    }
                });
            }
        }
    }
}
