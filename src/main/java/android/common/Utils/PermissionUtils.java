package android.common.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean haveReadContactsPermission(Context context){

        // The check is made against the fixed package "mimeno.app", not against the package of
        // the given context.
        boolean result = (context.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, "mimeno.app") ==
                PackageManager.PERMISSION_GRANTED);

        if(!result) {
            return false;
        }else {
            return true;
        }
    }
}
