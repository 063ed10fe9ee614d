// Part of the stand-in for Google Play services' security provider installer (see
// stubs/provider/security): the client handle its pre-check reads. Nothing here talks to a service.
package unnamed;

/**
 * The type of the provider installer's client handle (ApiHolder.apiClient).
 */
public interface ApiHelper {
}
