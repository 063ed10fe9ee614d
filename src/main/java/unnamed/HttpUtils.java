package unnamed;

import android.content.Context;

/**
 * The server's address: the system property "server_url", read on every request; where it is
 * unset, the address the code names.
 */
public final class HttpUtils {

    public static Context context;

    public static String serviceUrl() {
        return serviceUrl("http://signage-host.example/service/");
    }

    public static String serviceUrl(String named) {
        return System.getProperty("server_url", named);
    }
}
