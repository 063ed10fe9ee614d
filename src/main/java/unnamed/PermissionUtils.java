package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

/**
 * Runtime permission helpers on the platform API. Requests use code 100, which the screens'
 * onRequestPermissionsResult checks.
 */
public final class PermissionUtils {

    public static int checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission);
        }
        // Before API 23 every permission is granted at install time.
        return PackageManager.PERMISSION_GRANTED;
    }

    /** Android 13 (API 33) or later. */
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 100);
    }

    public static <T> T checkNotNull(T reference, String message) {
        return Objects.requireNonNull(reference, message);
    }
}
