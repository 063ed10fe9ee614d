package unnamed;

import android.content.Context;

import com.dorsalor.client.Functions;
import com.dorsalor.client.Log;

/**
 * Records the app start and each playlist entry shown, in the app log.
 */
public final class Tracker {

    /** Entries shown since the app started. */
    private static int shown;

    public static void init(Context context) {
        shown = 0;
        Log.out("App iniciado: " + context.getPackageName());
    }

    public static void track() {
        shown++;
        Log.out(Functions.timestampToDatetime(System.currentTimeMillis()) + " Exibindo item " + shown);
    }
}
