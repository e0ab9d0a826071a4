/*
 * Acts as the module entry point that the host application drives. onModuleCreated fills in the
 * module id, fragment, title and action bar resources, and the other overrides supply the menu,
 * action view, unread count and notification handling. Static members hold process-wide state
 * shared by the talk screens: a cached HttpEngine rebuilt whenever the stored access token
 * changes, a cached service root URL, and lazily built title parameters. The URL helpers format
 * talk and attachment paths onto that root. The two destroy methods clear the cached engine and
 * root URL and reset the database helper, so the next use rebuilds them from current
 * configuration.
 */
package mimeno.app.talktime;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.app.R;
import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.garmedor.talktime.database.MessageDB;
import com.garmedor.talktime.database.TalkDB;
import com.garmedor.talktime.database.TalkTimeDatabaseHelper;
import com.garmedor.talktime.entity.MessageEntity;
import com.garmedor.talktime.entity.TalkEntity;
import com.microsoft.office.sfb.appsdk.Conversation;

import java.util.ArrayList;

public class TalkTimeApplication extends ModuleApplication {
    public static ModuleApplication moduleApplicationInstance;
    public static Guid talkTimeAppId = Guid.parse("4C553C91-C6FF-4195-A392-0A475C4764FB");
    public static HttpEngine talkEngine = null;
    private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
    private static Guid userId;
    private static String httpRootUrl = null;
    /**
     * Lock shared by getTalkTimeEngine and getHttpRootUrl.
     */
    private static Object sync = new Object();
    /**
     * Held per module instance and reached only through the accessors at the end of the class.
     */
    private Conversation anonymousConversation = null;

    @Override
    public void onModuleCreated(final HostApplication hostApplication, ModuleApplication moduleApplication) {
        moduleApplicationInstance = moduleApplication;
        this.hostApplication = hostApplication;
        this.appId = talkTimeAppId;
        this.fragment = new TalkFragment();
        this.title = hostApplication.getResources().getString(R.string.talk_time_title);
        this.actionBarResourceId = R.drawable.menu_ichat_selector;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_ichat_backg;
        this.actionBarIconResourceId = R.drawable.icon_menu_ichat;
    }

    /**
     * Builds the title parameters once, from the first context passed in, and returns that same
     * object afterwards; later contexts are never read.
     */
    public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
        if (moduleMainFragmentTitleParams == null) {
            moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
            moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.talk_time_title);
            moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.menu_ichat_selector;
            moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_ichat_backg;
            moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_ichat;
        }
        return moduleMainFragmentTitleParams;
    }

    @Override
    public void onEnterForeground() {

    }

    /**
     * Reuses the cached engine while its access token equals the stored one, and rebuilds it with
     * the new token when they differ. The check is repeated inside the lock so that threads which
     * all saw a stale engine build only one replacement. Returns null, leaving the cache
     * unchanged, when a rebuild is needed but no service URL is configured.
     */
    public static HttpEngine getTalkTimeEngine() {
        if (talkEngine == null
                || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(talkEngine.getAccessToken())) {
            synchronized (sync) {
                if (talkEngine == null || !DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()).equals(talkEngine.getAccessToken())) {
                    String talkTimeUrl = DirectoryConfiguration.getDefaultTalkTimeService(CollaborationHeart.getAppContext());
                    if (TextUtils.isEmpty(talkTimeUrl)) {
                        return null;
                    }
                    talkEngine = new HttpEngine(talkTimeUrl, DirectoryConfiguration.getAccessToken(CollaborationHeart.getAppContext()), Initialize.auth);
                }
            }
        }
        return talkEngine;
    }

    public static HttpEngine getDirectoryEngine() {
        return CollaborationHeart.getDirectoryEngineInstance();
    }

    public static void resetTalkTimeApplicationModuleDB() {
        TalkTimeDatabaseHelper.resetHelper(CollaborationHeart.getAppContext());
    }

    public static Guid getUserId(Context context) {
        // Falls back to the stored user id when none is cached
        return Guid.isNullOrEmpty(TalkTimeApplication.userId) ? DirectoryConfiguration.getUserId(context) : TalkTimeApplication.userId;
    }

    /**
     * Caches the service URL on first use, and keeps it until a destroy method sets it back to
     * null. An empty configured URL is cached as well, because only null triggers a reload.
     */
    public static String getHttpRootUrl() {
        if (httpRootUrl == null) {
            synchronized (sync) {
                httpRootUrl = DirectoryConfiguration.getDefaultTalkTimeService(CollaborationHeart.getAppContext());
            }
        }
        return httpRootUrl;
    }

    @Override
    public void onMenuItemSelected(int menuId) {

    }

    @Override
    public ArrayList<ModuleMenuView> getModuleMenuViews() {
        ArrayList<ModuleMenuView> ret = new ArrayList<ModuleMenuView>();
        ModuleMenuView item = new ModuleMenuView(new ModuleMenuView.DrawerMenu(R.drawable.icon_menu_ichat, R.string.talk_time_title), new ArrayList<>());
        ret.add(item);
        return ret;
    }

    @Override
    public void notificationReceived(String data) {

    }

    @Override
    public void onDrawerMenuSelected(int mainMenuId, int subMenuId, FragmentActivity fragmentActivity) {

    }

    @Override
    public ProvideModuleAction provideModuleActionView() {
        ProvideModuleAction action = new ProvideModuleAction();
        action.moduleId = appId;
        action.resourceId = R.drawable.ic_talk_time_provide_action;
        action.text = title;
        Intent intent = new Intent(CollaborationHeart.getAppContext(), MessageListActivity.class);
        action.intent = intent;
        return action;
    }

    private void showMessageNotification(TalkEntity talk, ArrayList<MessageEntity> messages) {
    }

    @Override
    public boolean isProvideModuleActionView(Guid userId) {
        // Returns true for any user other than the one cached in the static userId.
        return !userId.equals(TalkTimeApplication.userId);
    }

    /**
     * Sums the unread messages over every talk in the local database; the result is 0 when there
     * are no talks.
     */
    @Override
    public int getUnreadNotificationCount() {
        int ret = 0;
        for (TalkEntity talk : TalkDB.getTalks(CollaborationHeart.getAppContext())) {
            ret += MessageDB.getUnreadCount(CollaborationHeart.getAppContext(), talk.Id);
        }
        return ret;
    }

    //    /Talks/{talkId}/Messages/Attachments/{attachmentId}
    public static String getAttachmentUrl(Guid talkId, Guid attachmentId) {
        // UrlUtility.format fills the placeholders in order with the talk id and the attachment
        // id, and the resulting path is joined onto the root from getHttpRootUrl.
        String pattern = "Talks/{0}/Messages/Attachments/{1}";
        String url = UrlUtility.format(pattern, talkId, attachmentId);
        return UrlUtility.combine(getHttpRootUrl(), url);
    }

    public static String getPreviewImageUrl(Guid talkId, Guid attachmentId, int width, int height) {
        String pattern = "Talks/{0}/Messages/Attachments/{1}/Preview?width={2}&height={3}";
        // Width and height are passed as strings. Example: talk T, attachment A, width 200 and
        // height 100 give Talks/T/Messages/Attachments/A/Preview?width=200&height=100 joined onto
        // the root.
        String url = UrlUtility.format(pattern, talkId, attachmentId, String.valueOf(width), String.valueOf(height));
        return UrlUtility.combine(getHttpRootUrl(), url);
    }

    public static String getUploadAttachmentUrl(Guid talkId, String mimeType) {
        String pattern = "Talks/{0}/Messages/Attachments/Add?mimeType={1}";
        String url = UrlUtility.format(pattern, talkId, mimeType);
        return UrlUtility.combine(getHttpRootUrl(), url);
    }

    @Override
    public void onNotify(final Context context, final Bundle bundle) {

        super.onNotify(context, bundle);

        // Only a non-empty talkId opens MessageListActivity, passing the id and the
        // openInNotification flag, which defaults to false. Other bundles reach only the base
        // class handler.
        Guid conversationId = (Guid) bundle.getSerializable("talkId");
        boolean openInNotification = bundle.getBoolean("openInNotification", false);

        if (!Guid.isNullOrEmpty(conversationId)) {
            Intent intent = new Intent(context, MessageListActivity.class);
            intent.putExtra("talkId", conversationId);
            intent.putExtra("openInNotification", openInNotification);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean isWebServerAvailable() {
        // Uses the same emptiness test that getTalkTimeEngine applies before building an engine.
        return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultTalkTimeService(CollaborationHeart.getAppContext()));
    }

    @Override
    public void destroyModuleApplication() {
        // Clearing both caches makes getTalkTimeEngine and getHttpRootUrl reread the configuration
        // on their next call.
        talkEngine = null;
        httpRootUrl = null;
        resetTalkTimeApplicationModuleDB();
    }

    public static void destroyModuleApplicationForService() {
        // Performs the same reset as destroyModuleApplication, but statically, so it can be called
        // without an instance.
        talkEngine = null;
        httpRootUrl = null;
        resetTalkTimeApplicationModuleDB();
    }

    public void setAnonymousConversation(Conversation conversation) {
        this.anonymousConversation = conversation;
    }

    public Conversation getAnonymousConversation() {
        return this.anonymousConversation;
    }
}
