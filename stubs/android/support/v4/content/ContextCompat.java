// Stand-in for the Android support library's ContextCompat (not served by any registry here).
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * 0 (PackageManager.PERMISSION_GRANTED) when this process holds the permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
