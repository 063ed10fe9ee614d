package unnamed;

import com.dorsalor.client.Log;

/**
 * Default handler for uncaught exceptions: writes the throwable to the app log, then hands it on
 * to the handler that was in place before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.out("ERROR (" + thread.getName() + "): " + android.util.Log.getStackTraceString(throwable));
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
