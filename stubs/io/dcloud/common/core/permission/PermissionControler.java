// Stand-in for the uni-app runtime: asks Android for permissions; the result reaches the module's
// onRequestPermissionsResult through the runtime.
package io.dcloud.common.core.permission;

import android.app.Activity;

public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
