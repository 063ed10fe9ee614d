package logging;

import com.dorsalor.client.Log;

/**
 * Logs a caught exception after the prefix the midiaindoor classes build; the one class behind
 * the names they use (log, logError, logException).
 */
public final class ErrorLogger {

    public static void log(Throwable e, StringBuilder prefix) {
        Log.out(prefix + e.getMessage());
    }

    public static void logError(Throwable e, StringBuilder prefix) {
        log(e, prefix);
    }

    public static void logException(Throwable e, StringBuilder prefix) {
        log(e, prefix);
    }
}
