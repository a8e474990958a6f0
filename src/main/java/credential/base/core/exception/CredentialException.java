package credential.base.core.exception;

/**
 * A credential failure with its numeric code, such as 1006 for an empty JWS part or 2001 for a
 * failed network init.
 */
public class CredentialException extends Exception {
    private final long errorCode;

    public CredentialException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
