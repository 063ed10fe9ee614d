/*
 * Checked exception with a fixed message that carries the numeric error code supplied by whoever
 * throws it.
 */
package unnamed;

public final class GooglePlayServicesUnavailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesUnavailableException(int errorCode) {
        super("Google Play Services not available");
        this.errorCode = errorCode;
    }
}
