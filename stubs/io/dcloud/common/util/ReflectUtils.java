// Stand-in for the uni-app runtime: finds the running application through the framework.
package io.dcloud.common.util;

import android.content.Context;

public class ReflectUtils {
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
