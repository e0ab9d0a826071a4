package mimeno.common;

import android.common.Guid;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public interface IAppModule {

    /*
    * 初始化模块
    * */
    void onModuleCreated(HostApplication hostApplication, ModuleApplication moduleApplication);

    /*
    * 以下为模块右侧滑动窗口的方法
    * 返回右侧菜单的入口样式
    * {DrawerMenu} Views 可以返回多个,也可以只返回一个.
    * */
    ArrayList<ModuleMenuView> getModuleMenuViews();

    /**
     * Positions index the list from getModuleMenuViews: the main menu, then an entry in its
     * subMenus.
     */
    void onDrawerMenuSelected(int mainMenuPosition, int subMenuPosition, FragmentActivity activity);

    /*
    * 菜单的点击事件方法
    * */
    void onMenuItemSelected(int menuId);

    /*
     * 该模块是否可以通过Action方式出入口
     * */
    boolean isProvideModuleActionView(Guid moduleId);

    /*
     * 对应与isProvideModuleActionView，方法会给值
     * */
    ProvideModuleAction provideModuleActionView();

    /*
     * 程序进入前台
     * */
    void onEnterForeground();

    /*
     * Push 的接收器
     * */
    void notificationReceived(String data);

    /*
     * 消息通知
     * context: 调用方的上下文实例
     * bundle: 传递消息的 Bundle 对象
     * 注: 接收者接收到消息后, 需自行取出数据
     * */
    void onNotify(Context context, Bundle bundle);

}
