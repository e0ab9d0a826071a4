/*
 * Static helpers that put a fragment into a container view by replacing whatever it holds, plus
 * static fields holding fragment state shared across the app. Both show methods build, replace and
 * commit a transaction on the FragmentManager passed to them, not on the stored static one.
 */
package collaboration.infrastructure.ui;

import android.common.log.Logger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BOFragmentManager {
    public static String selectedFragmentKey;
    public static String selectedLoginFragmentKey;
    public static FragmentManager fragmentManager;
    public static Fragment selectedLoginFragment;
    public static ArrayList<BOFragmentManageObject> moduleFragments = new ArrayList<>();
    public static HashMap<String, Fragment> loginFragments = new HashMap<>();

    public static void setFragmentManager(FragmentManager fragmentManager) {
        BOFragmentManager.fragmentManager = fragmentManager;
    }

    public static BOFragmentManageObject getFragmentObjectForTag(String tag) {
        if (TextUtils.isEmpty(tag)) {

        }
        return null;
    }

    public static void removeFragmentObjectForTag(String tag) {

    }


    public static int showFragment(FragmentManager fragmentManager, int containerViewId,
                                   String tag, Fragment object, boolean showInLast) {

        try {
            FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
            // replace removes the fragments currently in containerViewId and adds object under
            // tag; commit schedules the transaction rather than running it at once.
            mFragmentTransaction.replace(containerViewId, object, tag);
            mFragmentTransaction.commit();
        } catch (Exception e) {
            Logger.warning("Change Fragment", "transaction show operation is commited failed.");
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Record pairing a tag with a fragment; the tag defaults to empty, reused to true and
     * isOutOfUse to false.
     */
    public static class BOFragmentManageObject {
        public String _tag = "";
        public Fragment _fragment;
        public boolean reused = true;
        public boolean isOutOfUse = false;
    }

    public static void attachFragment(String tag, Fragment object, boolean showInLast) {
        if (TextUtils.isEmpty(tag)) {

        }
    }

    public static int showLoginFragment(FragmentManager fragmentManager, int containerViewId,
                                        String tag, Fragment object, boolean showInLast) {
        try {
            // Same replace-and-commit path as showFragment, used for login screens.
            FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
            mFragmentTransaction.replace(containerViewId, object, tag);
            mFragmentTransaction.commit();

        } catch (Exception e) {
            Logger.warning("Change Fragment", "transaction show operation is commited failed.");
            e.printStackTrace();
        }

        return 0;
    }

    public static void removeLoginFragment(FragmentManager fragmentManager, String removeLoginFragmentKey) {


    }

    public static void removeLoginFragments() {
    }

}
