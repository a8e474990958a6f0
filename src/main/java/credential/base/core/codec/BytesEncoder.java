package credential.base.core.codec;

import android.util.Base64;

import credential.base.core.exception.CredentialException;

public final class BytesEncoder {
    private BytesEncoder() {
    }

    /**
     * Base64 with android.util.Base64's flags, e.g. 2 (NO_WRAP) or 10 (URL_SAFE | NO_WRAP).
     */
    public static String encode(byte[] data, int flags) throws CredentialException {
        return Base64.encodeToString(data, flags);
    }
}
