/*
 * Registers the task module with the host application and holds static state that the rest of the
 * module reads. onModuleCreated sets the module's title, icons and fragment, and keeps the module
 * instance in a static field for onNotify. Static helpers provide the task server's HttpEngine,
 * the service root URL and the attachment URLs built from it; the engine and the URL are cached in
 * static fields guarded by one lock object and cleared by destroyModuleApplication. An incoming
 * notification either refreshes an open TaskLogActivity showing the same task or posts a system
 * notification that opens one.
 */
package mimeno.taskforce.ui;

import android.app.Activity;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.json.JsonUtility;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import mimeno.common.HostApplication;
import mimeno.common.ModuleApplication;
import mimeno.common.ModuleMainFragmentTitleParams;
import mimeno.common.ModuleMenuView;
import mimeno.common.ProvideModuleAction;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.Initialize;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class TaskForceApplication extends ModuleApplication {
	/**
	 * A fixed module id, used as appId and as the moduleId of the action the module provides.
	 */
	public static Guid taskForceAppId = Guid
			.parse("29A6A8A4-3884-43F1-B855-106309000B43");
	public String subTitle0;
	/**
	 * notificationReceived reads this to decide between refreshing in place and posting a
	 * notification.
	 */
	public static Activity currentActivity;
	public static ModuleApplication moduleApplicationInstance;
	private static Guid userId;
	private static String httpRootUrl;
	private final static Object sync = new Object();

	public static HttpEngine taskEngine;

	@Override
	public void onModuleCreated(HostApplication hostApplication,
			ModuleApplication module) {
		moduleApplicationInstance = module;
		this.hostApplication = hostApplication;
		this.appId = taskForceAppId;
		this.fragment = new TaskFragment();
		this.title = hostApplication.getResources().getString(R.string.task_force_title);
		this.actionBarResourceId = R.drawable.itask_actionbar_select_bg;
        this.actionBarBackgroundResourceId = R.drawable.actionbar_itask_back_bg;
        this.actionBarIconResourceId = R.drawable.icon_menu_task;
		 
		// subTitle0 is an instance field, filled from the host application's strings.
		subTitle0 = hostApplication.getString(R.string.task_force_favor_title);
	}
	
	private	static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams;
	
	/**
	 * Built once from the resources of the first context passed in and reused on later calls; its
	 * values match those set in onModuleCreated.
	 */
	public static ModuleMainFragmentTitleParams getApplicationInstance(Context context) {
		if(moduleMainFragmentTitleParams == null){
			moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
			moduleMainFragmentTitleParams.title = context.getResources().getString(R.string.task_force_title);
			moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.itask_actionbar_select_bg;
			moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_itask_back_bg;
			moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_task;
		}
		
		return moduleMainFragmentTitleParams;
	}

	public static HttpEngine getTaskForceEngine() {
		// The engine is rebuilt when none exists or when the stored access token differs from the
		// one the engine holds, so a new token takes effect on the next call. The check repeats
		// inside the lock so that threads which all saw a stale engine create only one. Returns
		// null when no task service URL is configured.
		if (taskEngine == null
				|| !DirectoryConfiguration
				.getAccessToken(CollaborationHeart.getAppContext())
				.equals(taskEngine.getAccessToken())) {
			synchronized (sync) {
				if (taskEngine == null
						|| !DirectoryConfiguration
						.getAccessToken(CollaborationHeart
								.getAppContext()).equals(
								taskEngine.getAccessToken())) {
					String taskForceUrl = DirectoryConfiguration
							.getDefaultTaskForceService(CollaborationHeart
									.getAppContext());
					if (TextUtils.isEmpty(taskForceUrl)) {
						return null;
					}
					taskEngine = new HttpEngine(
							taskForceUrl, DirectoryConfiguration
							.getAccessToken(CollaborationHeart
									.getAppContext()),
									Initialize.auth);
				}
			}
		}

		return taskEngine;
	}

	public static HttpEngine getDirectoryEngine() {
		return CollaborationHeart.getDirectoryEngineInstance();
	}

	/**
	 * Returns the static userId when it is set, and otherwise falls back to the user id held by
	 * DirectoryConfiguration.
	 */
	public static Guid getUserId(Context context) {
		if (Guid.isNullOrEmpty(userId)) {
			return DirectoryConfiguration.getUserId(context);
		} else {
			return userId;
		}
	}

	public static String getHttpRootUrl() {
		// The URL is cached after the first non-null lookup, and a null result is looked up again
		// on the next call.
		if (null == httpRootUrl) {
			synchronized (sync) {
				httpRootUrl = DirectoryConfiguration.getDefaultTaskForceService(CollaborationHeart.getAppContext());
			}
		}
		return httpRootUrl;
	}

	@Override
	public void onEnterForeground() {

	}

	@Override
	public void onMenuItemSelected(int menuIndex) {

	}

	@Override
	public ArrayList<ModuleMenuView> getModuleMenuViews() {
		// A single top-level drawer entry with an empty child list.
		ArrayList<ModuleMenuView> moduleMenuViews = new ArrayList<ModuleMenuView>();
		ModuleMenuView moduleMenuView = new ModuleMenuView(new ModuleMenuView.DrawerMenu(
				R.drawable.icon_menu_task, R.string.task_force_title),
				new ArrayList<ModuleMenuView.DrawerMenu>());
		moduleMenuViews.add(moduleMenuView);
		return moduleMenuViews;
	}

	@Override
	public void notificationReceived(String notification) {
		JSONObject notificationObject = JsonUtility
				.parseJsonObject(notification);
		// The TaskId field of the notification JSON selects the task.
		Guid taskId = JsonUtility.optGuid(notificationObject, "TaskId");
		// The in-place refresh applies only when TaskLogActivity is in front and already showing
		// this task.
		if (currentActivity != null
				&& currentActivity instanceof TaskLogActivity
				&& taskId.equals(((TaskLogActivity) currentActivity)
						.getCurrentGeneralTaskId())) {
			// The refresh is posted with runOnUiThread so that it runs on the activity's UI
			// thread.
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((TaskLogActivity) TaskForceApplication.currentActivity)
					.refreshWhenReceivedNotification();
				}
			});
		} else {
			Intent intent = new Intent();
			intent.setFlags(0);
			// TaskLogActivity is named by class string, and the taskId extra tells it which task
			// to open. The JSON Text field becomes the notification text.
			intent.setClassName(hostApplication.getBaseContext(),
					"mimeno.taskforce.ui.TaskLogActivity");
			intent.putExtra("taskId", taskId);
			String text = notificationObject.optString("Text");
			showNotification(hostApplication.getBaseContext(), title, title,
					text, System.currentTimeMillis(), intent,
					R.drawable.notification_start);
		}
	}

	@Override
	public void onDrawerMenuSelected(int mainMenuIndex,
			int childrenMenuIndex, FragmentActivity lastActivity) {

	}

	@Override
	public ProvideModuleAction provideModuleActionView() {
		// An action, labelled with the module title, that opens NewTaskActivity.
		ProvideModuleAction item = new ProvideModuleAction();
		item.moduleId = this.appId;
		item.resourceId = R.drawable.ic_task_force_provide_action;
		item.text = this.title;
		item.intent = new Intent(this.hostApplication.getApplicationContext(),
				NewTaskActivity.class);
		return item;
	}

	@Override
	public boolean isProvideModuleActionView(Guid userId) {
		// The action is offered to every user.
		return true;
	}

	public static String getPreviewImageUrl(Guid taskId, Guid attachmentId,
			int width, int height) {
		// The numbered slots take taskId, attachmentId, width and height in call order, so width
		// 200 and height 100 give
		// "Tasks/<taskId>/Logs/Attachments/<attachmentId>/Preview?width=200&height=100", combined
		// with the root URL.
		String urlFormat = "Tasks/{0}/Logs/Attachments/{1}/Preview?width={2}&height={3}";
		urlFormat = UrlUtility.format(urlFormat, taskId, attachmentId,
				String.valueOf(width), String.valueOf(height));
		return UrlUtility.combine(getHttpRootUrl(), urlFormat);
	}

	public static String getAttachmentUrl(Guid taskId, Guid attachmentId) {
		String urlFormat = "Tasks/{0}/Logs/Attachments/{1}";
		urlFormat = UrlUtility.format(urlFormat, taskId, attachmentId);
		return UrlUtility.combine(getHttpRootUrl(), urlFormat);
	}

	public static String getUploadAttachmentUrl(Guid taskId, String mimeType) {
		String urlFormat = "Tasks/{0}/Logs/Attachments/Add?mimeType={1}";
		// The MIME type is placed in the query string of the upload path.
		urlFormat = UrlUtility.format(urlFormat, taskId, mimeType);
		return UrlUtility.combine(getHttpRootUrl(), urlFormat);
	}

	@Override
	public void onNotify(Context context, Bundle bundle) {
		super.onNotify(context, bundle);
		Guid taskId = (Guid) bundle.getSerializable("TaskId");

		// Nothing is started when the bundle's TaskId is missing or empty.
		if (!Guid.isNullOrEmpty(taskId)) {
			Intent intent = new Intent(context, TaskLogActivity.class);
			intent.putExtra("taskId", taskId);
			// When the module fragment is attached, the activity is started through it with
			// request 500 so that the result returns to the fragment; otherwise it is started
			// directly from the given context.
			if(moduleApplicationInstance.fragment.isAdded()){
				moduleApplicationInstance.fragment.startActivityForResult(intent, 500);
			}else{
				context.startActivity(intent);
			}
		}
	}

	@Override
	public boolean isWebServerAvailable() {
		String defaultServer = DirectoryConfiguration.getDefaultTaskForceService(CollaborationHeart.getAppContext());
		// The server counts as available when the task service URL is not empty.
		return !(TextUtils.isEmpty(defaultServer));
	}

	@Override
	public void destroyModuleApplication() {
		// Clearing both caches makes the next getTaskForceEngine or getHttpRootUrl call read the
		// configuration again.
		taskEngine = null;
		httpRootUrl = null;
	}

}
