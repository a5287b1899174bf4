/*
 * A single static check of the fine location grant, made through any context without needing an
 * activity.
 */
package notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

    /** True when fine location is granted; false for a null context. */
    public static boolean checkPermission(Context context) {
        return context != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
