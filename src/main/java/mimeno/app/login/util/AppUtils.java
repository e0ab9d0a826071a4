/*
 * Reports whether this app, or a home-screen app, is currently in front by querying
 * ActivityManager's running tasks or running processes, and posts the app's status-bar
 * notification. The foreground checks are independent of each other. updateNotification calls
 * getAppIsRunning to choose the launch flags for the notification's intent. isAppForeground runs
 * ForegroundCheckTask and then waits on get() for its Boolean result.
 */
package mimeno.app.login.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.common.threads.BOAsyncTask;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import mimeno.app.MainActivity;
import mimeno.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AppUtils {
 
	
	/**
	 * chekc is app background or start
	 * @param context
	 * @return
	 */
	public static boolean getAppIsRunning(Context context) {
		// Returns true as soon as any of up to 100 running tasks has both its top and its base
		// activity from this package. A task that was started by another app and only shows this
		// app on top does not count.
		final String packName = context.getApplicationContext().getPackageName();
		final ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> taskInfos = activityManager
				.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
			if (taskInfo.topActivity.getPackageName().equals(packName) && taskInfo.baseActivity.getPackageName().equals(packName)) {
				return true;
			}
		}
		return false;

	}
	
	

	// 根据进程的信息判断该进程是否正在运行，返回true已经启动
		private boolean isLauncherRunning(Context context) {
			// Once set, flag is never cleared. The inner break only ends the launcher-name loop,
			// and the remaining processes are still scanned.
			boolean flag = false;
			List<String> list_launcherPackage = getAllTheLauncher(context); // 得到启动器的所有进程包名
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo ra : appList) {
				// Only foreground processes are compared against launcher package names.
				if (ra.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { // 表示该进程运行在前台
					for (int i = 0; i < list_launcherPackage.size(); i++) {
						if (list_launcherPackage.get(i).equals(ra.processName)) {
							flag = true;
							break;
						}
					}
				}
			}
			return flag;
		}

		// 得到所有的启动器的进程包名
		private List<String> getAllTheLauncher(Context context) {
			// Collects the packages whose activities resolve a MAIN intent with the HOME category,
			// which are the home-screen apps. The list is created only when at least one activity
			// matches, so with no match the method returns null rather than an empty list.
			PackageManager pkgMgt = context.getPackageManager();
			Intent it = new Intent(Intent.ACTION_MAIN);
			it.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> ra = pkgMgt.queryIntentActivities(it, 0);
			List<String> names = null;
			if (ra.size() != 0)
				names = new ArrayList<String>();
			for (int i = 0; i < ra.size(); i++) {
				String packageName = ra.get(i).activityInfo.packageName;
				names.add(packageName);
			}
			return names;
		}
		
		/**
		 * Compares the label of the top task's app with this app's app_name string, ignoring case.
		 * Any app whose label matches that string therefore passes, whatever its package.
		 */
		public static boolean isActivityForeground(Context context) {
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager mPackageManager = context.getPackageManager();
			
			List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
			if (tasks.isEmpty()) return false;
			String packageName = tasks.get(0).topActivity.getPackageName();
			ApplicationInfo mApplicationInfo = null;
			try {
			    mApplicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// When the package lookup fails, the label becomes "(unknown)", which matches only if
			// app_name has that exact text.
			String appName = (String) ((mApplicationInfo != null) ? mPackageManager
			        .getApplicationLabel(mApplicationInfo) : "(unknown)");
			return appName.equalsIgnoreCase(context.getResources().getString(R.string.app_name));
		}
		
		  /**
		   * Checks only the single most recent task, and only the package of its top activity.
		   * Unlike getAppIsRunning, it does not look at the base activity.
		   */
		  public static boolean isRunningInForeground(Context context) {
		        String packageName = context.getApplicationContext().getPackageName();
		        
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
		        if (tasksInfo.size() > 0) {
		            if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
		                return true;
		            } else {
		                return false;
		            }
		        }
		        return false;
		    }
	
	public static boolean isAppForeground(Context context) {
		// The flag stays false when the wait is interrupted or the task fails; the stack trace is
		// printed first.
		Boolean flag = false;
		try {
			flag = new ForegroundCheckTask().execute(context).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return flag;
	}

	static class ForegroundCheckTask extends BOAsyncTask<Context, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Context... params) {
			// Only the first argument is used, and it must be present. Its application context is
			// used for the lookup.
			final Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);

		}

		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			// A null process list is treated as not in the foreground.
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// The process must have foreground importance, and its name must equal the package
				// name exactly. A process named with a suffix such as "pkg:remote" never matches.
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * update notification
	 * @param context   app
	 * @param notifyID   notificationID
	 * @param title      notificaion title
	 * @param text       notification text
	 * @param count      notification top right numer
	 * @param bundle     notification bundle
	 */
	public static void updateNotification(Context context, int notifyID, String title, String text, int count, Bundle bundle, String ticker) {
		 NotificationManager mNotificationManager =
        	        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 // Any notification already posted with this id is removed before the new one is built and
		 // posted under the same id.
		 mNotificationManager.cancel(notifyID);
		 
		 // setAutoCancel is called twice, and the later true wins, so a tap dismisses the
		 // notification.
		 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
         .setContentTitle(title)
         .setContentText(text)
         .setAutoCancel(false).setTicker(ticker)
         .setWhen(System.currentTimeMillis())
         .setAutoCancel(true)
         .setLights(Color.BLUE, 500, 500);
	  
		// API 21 and later get the white icon variant; older versions get the other drawable.
		if (Build.VERSION.SDK_INT >= 21) {
			mBuilder.setSmallIcon(R.drawable.notification_start_white);

		} else {
			mBuilder.setSmallIcon(R.drawable.notification_start);
		}
		// Vibration pattern in milliseconds: wait 500, vibrate 500, wait 500, vibrate 500.
		long [] pattern = {500, 500, 500,500};
		mBuilder.setVibrate(pattern);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		//number
		if (count >1)
		  mBuilder.setNumber(count);
		
		// Creates an explicit intent for an Activity in your app
		  Intent resultIntent = new Intent(context, MainActivity.class);
		  resultIntent.putExtra("StartFromNotification", true);
		  // While getAppIsRunning is true, CLEAR_TOP with SINGLE_TOP reuses an existing
		  // MainActivity and drops the activities above it. Otherwise NEW_TASK with CLEAR_TOP
		  // starts it from the notification's context.
		  if (AppUtils.getAppIsRunning(context)) {
			  resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		  }else {
			  resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
	 	  }
	
		// The bundle is merged after StartFromNotification, so a bundle key with that same name
		// overrides the flag.
		if (bundle !=null)
			resultIntent.putExtras(bundle);
		
		// The notification id is the request code, so each notification keeps its own extras;
		// FLAG_UPDATE_CURRENT refreshes them when the same id is reposted, and ONE_SHOT lets the intent fire only once.
		PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(context, notifyID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|  PendingIntent.FLAG_ONE_SHOT);
		 
		mBuilder.setContentIntent(resultPendingIntent);
		// notifyID allows you to update the notification later on.
     	mNotificationManager.notify(notifyID, mBuilder.build());
	}
  
	
	
	
	
}
