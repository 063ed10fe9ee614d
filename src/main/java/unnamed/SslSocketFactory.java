package unnamed;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * TLS for the app's HTTP client, on the platform's default SSL context: the system's trusted
 * certificates and the usual host-name check apply.
 */
public final class SslSocketFactory extends SSLSocketFactory {

    public SslSocketFactory() throws NoSuchAlgorithmException {
        super(SSLContext.getDefault(), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }
}
