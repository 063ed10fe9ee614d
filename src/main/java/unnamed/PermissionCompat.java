package unnamed;

import android.app.Activity;

/**
 * Whether the system would show a rationale before asking for a permission again (API 23+).
 */
public final class PermissionCompat {

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
