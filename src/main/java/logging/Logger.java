package logging;

import com.dorsalor.client.Log;
import com.dorsalor.client.MimeType;

import cz.msebera.android.httpclient.Header;

/**
 * The log and content-type names the midiaindoor classes call; each hands on to the program's
 * Log and MimeType.
 */
public final class Logger {

    public static void log(String msg) {
        Log.out(msg);
    }

    public static void info(String msg) {
        Log.out(msg);
    }

    /** The file name with the extension of the downloaded content type, or null when unsupported. */
    public static String getFileType(String file, Header[] headers) {
        return MimeType.getFileExtensao(file, headers);
    }

    public static String getMimeType(Header[] headers) {
        return MimeType.getMime(headers);
    }
}
