package credential.remote;

/**
 * The base type of credential clients.
 */
public class CredentialClientBase {
}
