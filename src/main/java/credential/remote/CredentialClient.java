/*
 * Concrete subclass with no members of its own, so it behaves exactly like CredentialClientBase.
 */
package credential.remote;

public class CredentialClient extends CredentialClientBase {
}
