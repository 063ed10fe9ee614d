package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a service that must go to the foreground (API 26+).
 */
public final class ServiceStarter {

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
