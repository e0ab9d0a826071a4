/*
 * Connects the calendar module to the host application. onModuleCreated stores the host, the
 * module instance and the calendar app id, and picks the home fragment and title bar resources.
 * When LoginConfiguration reports an O365 login and getO365IsGraphOrFiles returns true, the home
 * fragment is CalendarCenterO365Fragment; otherwise it is CalendarCenterFragment. A notification
 * opens AppointmentDetailActivity for the appointment Guid carried in its extras.
 */
package mimeno.app.calendarcenterui;

import android.common.Guid;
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
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import collaboration.infrastructure.utilities.LoginConfiguration;

import java.util.ArrayList;

public class CalendarCenterApplication extends ModuleApplication {

  /**
   * This is the fixed id of the module, which AppointmentInvitationListActivity passes to
   * AppProfileUtils to check whether the module may be created.
   */
  public static Guid canlendarAppId = Guid.parse("8587ABED-0FDC-4096-BD80-6B2675BA6B8B");

  private static ModuleMainFragmentTitleParams moduleMainFragmentTitleParams = null;

  private static Object sync = new Object();

  public static ModuleApplication moduleApplicationInstance;
  /**
   * The parameters are built on the first call and the same object is returned afterwards, so
   * context only supplies the title string that first time.
   */
  public static ModuleMainFragmentTitleParams getApplicationInstance(Context context){
    if ( moduleMainFragmentTitleParams == null){
      moduleMainFragmentTitleParams = new ModuleMainFragmentTitleParams();
      moduleMainFragmentTitleParams.title = context.getResources().getString(
          R.string.title_calendar_home);
      moduleMainFragmentTitleParams.actionBarResourceId = R.drawable.actionbar_iface_menu_bg;
      moduleMainFragmentTitleParams.actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;
      moduleMainFragmentTitleParams.actionBarIconResourceId = R.drawable.icon_menu_calendar;
    }
    return moduleMainFragmentTitleParams;
  }

  @Override
  public void onModuleCreated(HostApplication application,ModuleApplication moduleApplication) {
    moduleApplicationInstance = moduleApplication;
    hostApplication = application;
    appId = canlendarAppId;
    if(LoginConfiguration.isO365Login(CollaborationHeart.appContext) && DirectoryConfiguration.getO365IsGraphOrFiles(CollaborationHeart.appContext))
    {
      fragment = new CalendarCenterO365Fragment();
    }
    else
    {
      fragment = new CalendarCenterFragment();
    }

    // Here the title comes from the host's resources, whereas getApplicationInstance reads it from
    // the caller's context.
    title = hostApplication.getResources().getString(R.string.title_calendar_home);
    actionBarResourceId = R.drawable.actionbar_iface_menu_bg;

    actionBarBackgroundResourceId = R.drawable.actionbar_iface_bg;

    actionBarIconResourceId = R.drawable.icon_menu_calendar;
  }

  @Override
  public void onEnterForeground() {}

  @Override
  public void onMenuItemSelected(int menuItemId) {}

  @Override
  public ArrayList<ModuleMenuView> getModuleMenuViews() {
    ArrayList<ModuleMenuView> result = new ArrayList<ModuleMenuView>();
    // One top-level drawer entry with the calendar icon and home title, and an empty sub-menu
    // list.
    ModuleMenuView mainMenu = new ModuleMenuView(new ModuleMenuView.DrawerMenu(
        R.drawable.icon_menu_calendar, R.string.title_calendar_home),new ArrayList<ModuleMenuView.DrawerMenu>());
    result.add(mainMenu);
    return result;
  }

  @Override
  public void notificationReceived(String notificationText) {

  }

  @Override
  public void onDrawerMenuSelected(int mainMenuItemId, int subMenuItemId, FragmentActivity activity) {
  }
  @Override
  public ProvideModuleAction provideModuleActionView() {
    return null;
  }
  @Override
  public  void destroyModuleApplication()
  {
    return;
  }
  @Override
  public boolean isWebServerAvailable() {
    // TextUtils.isEmpty treats null and "" alike, so the server counts as available only when a
    // non-empty default service string is configured.
    return !TextUtils.isEmpty(DirectoryConfiguration.getDefaultConchShellService(CollaborationHeart.getAppContext()));
  }

  @Override
  public void onNotify(Context context, Bundle extras)
  {
    super.onNotify(context, extras);
    Intent intent = new Intent(context, AppointmentDetailActivity.class);
    // A missing "appointmentId" extra gives null, which is passed to the detail activity
    // unchanged.
    Guid id = (Guid) extras.getSerializable("appointmentId");
    intent.putExtra("appointmentId", id);
    context.startActivity(intent);
  }
}
