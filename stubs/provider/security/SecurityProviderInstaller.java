// Plain stand-in for Google Play services' security provider installer, which cannot be had here:
// it installs nothing and reports success to the listener on the main thread.
package security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the provider installer: installAsync always reports onProviderInstalled.
 */
public final class SecurityProviderInstaller {

    public interface Listener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    private SecurityProviderInstaller() {
    }

    public static void installAsync(Context context, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
