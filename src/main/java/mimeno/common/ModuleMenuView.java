/*
 * Describes a drawer menu entry as one main DrawerMenu plus a list of sub-entries, both stored as
 * passed. A DrawerMenu gets its icon from one of four sources: a resource id, a Drawable, a
 * resource name with a package, or a URL. It gets its label from text or from a string resource
 * id.
 */
package mimeno.common;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ModuleMenuView {

    public static class DrawerMenu {

        public int resId;
        public String menuText;
        public int appNameResId;
        public String iconUrl;
        public Drawable icon;
        public String resName;
        public String packageName;

        public DrawerMenu(int resId, String menuText) {
            this.appNameResId = 0;
            this.resId = resId;
            this.menuText = menuText;
        }

        public DrawerMenu(Drawable icon, String menuText) {
            this.appNameResId = 0;
            this.icon = icon;
            this.menuText = menuText;
        }

        /**
         * Leaves menuText null; the label comes from appNameResId instead.
         */
        public DrawerMenu(int resId, int appNameResId) {
            this.resId = resId;
            this.appNameResId = appNameResId;
        }

        public DrawerMenu(String resName, String menuText, String packageName){
            this.resName = resName;
            this.menuText = menuText;
            this.packageName = packageName;
        }
        
        public DrawerMenu(String iconUrl, String menuText) {
            this.appNameResId = 0;
            this.iconUrl = iconUrl;
            this.menuText = menuText;
        }
    }

    public DrawerMenu mainMenu;
    public ArrayList<DrawerMenu> subMenus;

    /**
     * The list is stored by reference, so later changes the caller makes to it show up in this
     * object.
     */
    public ModuleMenuView(DrawerMenu mainMenu, ArrayList<DrawerMenu> subMenus) {
        this.mainMenu = mainMenu;
        this.subMenus = subMenus;
    }
}
