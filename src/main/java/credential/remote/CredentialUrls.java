/*
 * Supplies the two kinds of endpoint the remote layer needs: the credentials URL and CDN resource
 * URLs.
 */
package credential.remote;

public interface CredentialUrls {
    String getCredentialsUrl();

    String getCdnUrl(String baseUrl, String type);
}
