// Part of the stand-in for Google Play services' security provider installer (see
// stubs/provider/security): holds the client handle, which the stand-in never sets.
package unnamed;

/**
 * Holder of the provider installer's client handle; null here, as there is no such service.
 */
public final class ApiHolder {
    public static ApiHelper apiClient;

    private ApiHolder() {
    }
}
